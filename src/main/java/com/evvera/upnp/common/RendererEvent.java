package com.evvera.upnp.common;

/**
 * An event of a renderer that has no state of its own to cache; AbstractRenderer passes it on to
 * its listeners as it is.
 */
public class RendererEvent {
    private final String message;

    public RendererEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // The message itself, null if the event was built with null.
        return message;
    }
}
