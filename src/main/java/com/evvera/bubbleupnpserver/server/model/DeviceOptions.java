/*
 * Base for per-device options. It holds the device, a change counter and a PropertyChangeSupport
 * that subclasses fire through when a setting changes. persist() bumps the counter and saves the
 * whole options store through Main.
 */
package com.evvera.bubbleupnpserver.server.model;

import com.evvera.bubbleupnpserver.server.Main;

import java.beans.PropertyChangeSupport;
import java.util.logging.Logger;

import org.jupnp.model.meta.Device;

public class DeviceOptions {
    protected static final Logger log = Logger.getLogger(DeviceOptions.class.getName());
    protected final PropertyChangeSupport _propertyChangeSupport;
    protected Device _device;
    protected int _version = 0;

    public DeviceOptions(Device device) {
        this();

        setDevice(device);
    }

    /**
     * Leaves _device null until setDevice is called; getId throws until then.
     */
    public DeviceOptions() {
        _propertyChangeSupport = new PropertyChangeSupport(this);
    }

    public String getId() {
        return _device.getIdentity().getUdn().getIdentifierString();
    }

    public Integer getVersion() {
        return _version;
    }

    public void persist() {
        _version += 1;
        Main.getInstance().getOptions().save();
    }

    public void setDevice(Device device) {
        _device = device;
    }

    public PropertyChangeSupport getPropertyChangeSupport() {
        return _propertyChangeSupport;
    }

    /**
     * The old value is always null, so an event fires on every call, even when the value did not
     * change.
     */
    protected void firePropertyChange(String propertyName, Object value) {
        log.fine(String.format("%s: %s", propertyName, value));
        _propertyChangeSupport.firePropertyChange(propertyName, null, value);
    }

}
