package com.evvera.upnp.common;

import org.jupnp.model.meta.Device;

/**
 * A failure that concerns one UPnP device; the device's friendly name is part of the text.
 */
public class DeviceException extends Exception {

    protected final Device device;

    public DeviceException(Device device, Exception cause, String message) {
        super(message, cause);
        this.device = device;
    }

    public Device getDevice() {
        return device;
    }

    @Override
    public String toString() {
        // A null device prints as "null" in place of the name.
        String name = device == null ? null : device.getDetails().getFriendlyName();
        // For example, "Kitchen: play failed: java.io.IOException: …"; a missing cause prints as
        // "null".
        return String.format("%s: %s: %s", name, getMessage(), getCause());
    }
}
