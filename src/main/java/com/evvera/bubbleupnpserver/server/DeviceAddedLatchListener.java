/*
 * Waits for a UPnP internet gateway to appear in the registry and keeps its WAN connection
 * service. On each added device, discoverConnectionService accepts any gateway that implements the
 * version-1 type, takes its first connection subdevice and prefers the IP connection service over
 * PPP. On a match the service is stored and the shared latch is counted down, so a thread waiting
 * on the latch can then read getService(). No port mappings are handed to the base class.
 */
package com.evvera.bubbleupnpserver.server;

import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;

import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.registry.Registry;
import org.jupnp.support.igd.PortMappingListener;
import org.jupnp.support.model.PortMapping;

/**
 * Latch listener that waits for any Router presence.
 */
public class DeviceAddedLatchListener extends PortMappingListener {
    private static final Logger log = Logger.getLogger(DeviceAddedLatchListener.class.getName());

    CountDownLatch latch;
    Service service;

    public DeviceAddedLatchListener(CountDownLatch latch) {
        super(new PortMapping[0]);
        this.latch = latch;
    }

    @Override
    public synchronized void deviceAdded(Registry registry, Device device) {
        Service service;
        // Devices that are not gateways, or that have no connection service, are ignored and leave
        // the latch untouched.
        if ((service = discoverConnectionService(device)) == null) {
            return;
        }

        // The field is set before countDown, so a thread returning from the latch's await sees it.
        this.service = service;

        latch.countDown();
    }

    /**
     * Any router will do: the base class takes only an InternetGatewayDevice:1, while an IGD:2
     * (with WANIPConnection:2 or WANPPPConnection:1) implements version 1 as well.
     */
    @Override
    protected Service discoverConnectionService(Device device) {
        if (device.getType() == null || !device.getType().implementsVersion(IGD_DEVICE_TYPE))
            return null;

        Device[] connectionDevices = device.findDevices(CONNECTION_DEVICE_TYPE);
        if (connectionDevices.length == 0)
            return null;

        // Only the first connection subdevice is consulted; it yields null when it offers neither
        // service.
        Service service = connectionDevices[0].findService(IP_SERVICE_TYPE);
        return service != null ? service : connectionDevices[0].findService(PPP_SERVICE_TYPE);
    }

    public Service getService() {
        return service;
    }
}
