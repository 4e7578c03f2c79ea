package com.evvera.upnp.common;

import org.fourthline.cling.c.d.h;

/**
 * Calls g() once on construction; many single-letter members are inherited, so keep the call in
 * the constructor.
 */
public class GuardedActionCallback<T> extends org.fourthline.cling.c.c_2<T> {
    protected GuardedActionCallback(h<T> service) {
        super(service);
        g();
    }
}
