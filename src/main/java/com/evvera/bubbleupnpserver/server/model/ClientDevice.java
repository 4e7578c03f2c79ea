/*
 * Wraps a jUPnP Device, adding an icon URL and its own PropertyChangeSupport. Any
 * PropertyChangeEvent it receives as a listener is re-fired to its own listeners, and equality and
 * hash code come from the wrapped device.
 */
package com.evvera.bubbleupnpserver.server.model;

import com.evvera.upnp.utils.DeviceUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.logging.Logger;

import org.jupnp.model.meta.Device;

public class ClientDevice implements PropertyChangeListener {
    private static final Logger log = Logger.getLogger(ClientDevice.class.getName());

    protected final Device _device;
    final protected java.beans.PropertyChangeSupport _propertyChangeSupport;
    protected String _iconURL;

    /**
     * Leaves _device null, so getId, getUDN, getFriendlyName, hashCode and equals against another
     * object throw NullPointerException.
     */
    public ClientDevice() {
        _device = null;
        _propertyChangeSupport = new PropertyChangeSupport(this);
    }

    public ClientDevice(Device device) {
        _device = device;
        _propertyChangeSupport = new PropertyChangeSupport(this);

        _iconURL = DeviceUtils.getIconURL(device);
        if (_iconURL == null) // in case we can't find an icon, fall back to our own!
            _iconURL = "bubbleupnp.png";
    }

    public String getId() {
        return _device.getIdentity().getUdn().getIdentifierString();
    }

    /**
     * Returns 0 regardless of state.
     */
    public Integer getVersion() {
        return 0;
    }

    public Device getDevice() {
        return _device;
    }

    public String getIconURL() {
        return _iconURL;
    }

    public String getFriendlyName() {
        return _device.getDetails().getFriendlyName();
    }

    public PropertyChangeSupport getPropertyChangeSupport() {
        return _propertyChangeSupport;
    }

    /**
     * Keeps the same property name, old and new values; PropertyChangeSupport skips the re-fire
     * when both values are non-null and equal.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        log.fine(String.format("%s got property change name: %s, newValue: %s", this.getClass().getName(), evt.getPropertyName(), evt.getNewValue()));
        _propertyChangeSupport.firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
    }

    /**
     * Objects of different runtime classes are never equal, even when they wrap equal devices.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        ClientDevice that = (ClientDevice) o;

        return _device.equals(that.getDevice());
    }

    @Override
    public int hashCode() {
        return _device.hashCode();
    }

    /**
     * Same value as getId: the UDN identifier string.
     */
    public String getUDN() {
        return getId();
    }

}
