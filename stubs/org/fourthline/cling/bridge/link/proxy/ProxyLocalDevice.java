/*
 * Replacement for Cling's bridge module (not served anywhere): a local device standing for a device of the registry
 * (or of a linked bridge): same type, details and services under its own UDN; its actions run on the original
 * device (ProxyLocalService).
 */
package org.fourthline.cling.bridge.link.proxy;

import org.fourthline.cling.bridge.link.Endpoint;
import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.types.UDN;

public class ProxyLocalDevice extends LocalDevice {

    private final UDN originalUdn;
    private final Endpoint endpoint;

    public ProxyLocalDevice(UDN udn, UDN originalUdn, Endpoint endpoint, RemoteDevice original, LocalService[] services)
            throws ValidationException {
        super(new DeviceIdentity(udn), original.getType(), original.getDetails(), services);
        this.originalUdn = originalUdn;
        this.endpoint = endpoint;
    }

    public UDN getOriginalUdn() {
        return originalUdn;
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }
}
