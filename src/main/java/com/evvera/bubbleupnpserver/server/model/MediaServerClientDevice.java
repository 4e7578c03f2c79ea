/*
 * Client-side view of a remote media server: pairs the device with its MediaServerDeviceOptions
 * from the global options store and an optional local proxy device. Option changes reach this
 * object's listeners through the inherited propertyChange relay.
 */
package com.evvera.bubbleupnpserver.server.model;

import com.evvera.bubbleupnpserver.server.Main;

import java.beans.PropertyChangeEvent;
import java.util.logging.Logger;

import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;

public class MediaServerClientDevice extends ClientDevice {
    private static final Logger log = Logger.getLogger(MediaServerClientDevice.class.getName());

    MediaServerDeviceOptions _options;
    /**
     * Null until setLocalProxyDevice is called.
     */
    LocalDevice _localProxyDevice;

    public static MediaServerClientDevice findMediaServerClientDevice(String id) {
        return Main.getInstance().getBridge().getDeviceDiscovery().getMediaServerById(id);
    }

    /**
     * Options come from Main's options store, keyed by the device; every option event then
     * re-fires from this object.
     */
    public MediaServerClientDevice(RemoteDevice device) {
        super(device);
        _options = Main.getInstance().getOptions().getMediaServerDeviceOptions(device);

        // propagate back options changes

        _options.getPropertyChangeSupport().addPropertyChangeListener(this);
    }

    public MediaServerDeviceOptions getOptions() {
        return _options;
    }

    public LocalDevice getLocalProxyDevice() {
        return _localProxyDevice;
    }

    public void setLocalProxyDevice(LocalDevice localProxyDevice) {
        _localProxyDevice = localProxyDevice;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        super.propertyChange(evt);
    }


}
