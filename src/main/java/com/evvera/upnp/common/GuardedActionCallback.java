package com.evvera.upnp.common;

import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.LocalService;

/**
 * Calls init() once on construction; many single-letter members are inherited, so keep the call in
 * the constructor.
 */
public class GuardedActionCallback<T> extends DefaultServiceManager<T> {
    protected GuardedActionCallback(LocalService<T> service) {
        super(service);
        init();
    }

    /**
     * The service implementation if it was created already, without creating it.
     */
    public T peekImplementation() {
        return serviceImpl;
    }
}
