package com.evvera.bubbleupnpserver.server;

import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;

import org.fourthline.cling.c.d.c_2;
import org.fourthline.cling.c.d.o;
import org.fourthline.cling.support.model.PortMapping;

/**
 * Latch listener that waits for any Router presence.
 */
public class DeviceAddedLatchListener extends org.fourthline.cling.support.b.a_2 {
    private static final Logger log = Logger.getLogger(DeviceAddedLatchListener.class.getName());

    CountDownLatch latch;
    o service;

    public DeviceAddedLatchListener(CountDownLatch latch) {
        // No mappings are passed, so this listener is used only to find a router service.
        super(new PortMapping[0]);
        this.latch = latch;
    }

    /**
     * Each matching device overwrites the stored service and counts down. Extra countDown calls
     * after the latch reaches zero have no effect.
     */
    @Override
    public synchronized void deviceAdded(org.fourthline.cling.e.d registry, c_2 device) {
        o service;
        if ((service = a(device)) == null) {
            return;
        }

        this.service = service;

        latch.countDown();
    }

    public o getService() {
        return service;
    }
}
