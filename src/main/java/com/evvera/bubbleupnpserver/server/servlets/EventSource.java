package com.evvera.bubbleupnpserver.server.servlets;

import java.io.IOException;

/**
 * A source of server-sent events for one client connection; the servlet hands it the emitter that
 * writes to the connection.
 */
public interface EventSource {

    /**
     * Called once the connection is open; the emitter can send until onClose is called.
     */
    void onOpen(Emitter emitter);

    /** The connection is closed: nothing can be sent any more. */
    void onClose();

    interface Emitter {

        /** Sends one event with its data (one "data:" line per line of it). */
        void sendEvent(String event, String data) throws IOException;
    }
}
