/*
 * Per-media-server options serialized with Simple XML as a "device" element with a udn attribute
 * and optional exported and proxified elements; absent elements keep the defaults true and false.
 * Setters fire MediaServerExported or MediaServerProxyfied before storing the value, so a listener
 * reading the getter during the event still sees the old value.
 */
package com.evvera.bubbleupnpserver.server.model;

import com.evvera.bubbleupnpserver.server.Main;

import org.jupnp.model.meta.Device;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "device")
public class MediaServerDeviceOptions extends DeviceOptions {

    @Attribute
    private String udn;

    @Element(name = "exported", required = false)
    private boolean _isExported = true;

    @Element(name = "proxified", required = false)
    private boolean _isProxyfied = false;

    public static MediaServerDeviceOptions findMediaServerDeviceOptions(String id) {
        return Main.getInstance().getOptions().getMediaServerDeviceOptions(id);
    }

    public MediaServerDeviceOptions() {
    }

    /**
     * udn is taken from the device identity and is what gets written as the XML attribute.
     */
    public MediaServerDeviceOptions(Device device) {
        super(device);
        udn = device.getIdentity().getUdn().getIdentifierString();
    }

    public String getUdn() {
        return udn;
    }

    public boolean getIsExported() {
        return _isExported;
    }

    public void setIsExported(boolean b) {
        firePropertyChange("MediaServerExported", b);
        _isExported = b;
    }

    public boolean getIsProxyfied() {
        return _isProxyfied;
    }

    public void setIsProxyfied(boolean b) {
        firePropertyChange("MediaServerProxyfied", b);
        _isProxyfied = b;
    }
}
