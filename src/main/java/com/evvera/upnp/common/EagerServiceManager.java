package com.evvera.upnp.common;

import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.LocalService;

/**
 * Calls init() once on construction, so the service implementation exists at once; keep the call in
 * the constructor.
 */
public class EagerServiceManager<T> extends DefaultServiceManager<T> {
    /**
     * After init() the implementation exists, so peekImplementation never returns null for a
     * constructed manager.
     */
    protected EagerServiceManager(LocalService<T> service) {
        super(service);
        init();
    }

    /**
     * The service implementation if it was created already, without creating it.
     */
    public T peekImplementation() {
        // Reads the inherited field directly, taking no lock and creating nothing.
        return serviceImpl;
    }
}
