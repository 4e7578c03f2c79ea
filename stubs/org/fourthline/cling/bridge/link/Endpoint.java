/*
 * Replacement for Cling's bridge module (not served anywhere): the other end of a bridge link, where the actions of
 * the proxies it links are to be executed.
 */
package org.fourthline.cling.bridge.link;

import java.net.URL;

public class Endpoint {

    private final String id;
    private final URL callback;

    /**
     * @param id          identifies the link
     * @param callback    base URL of the linked bridge
     * @param credentials credentials of the linked bridge; none is checked, the program passes null
     */
    public Endpoint(String id, URL callback, String credentials) {
        this.id = id;
        this.callback = callback;
    }

    public String getId() {
        return id;
    }

    public URL getCallback() {
        return callback;
    }

    @Override
    public String toString() {
        return "Endpoint " + id + " " + callback;
    }
}
