/*
 * Stands for one connected event-stream client. On open it keeps the emitter and registers with
 * the broadcasting servlet, which then pushes each broadcast string through it until close
 * unregisters it.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import java.io.IOException;

public class BroadcastEventSource implements EventSource {
    private EventSource.Emitter sink;
    private final BroadcastEventSourceServlet hub;

    public BroadcastEventSource(BroadcastEventSourceServlet hub) {
        this.hub = hub;
    }

    @Override
    public void onOpen(EventSource.Emitter emitter) {
        // The emitter must be stored before registering, because broadcast() may call sendEvent as
        // soon as this source is in the list.
        this.sink = emitter;
        hub.addEventSource(this);

    }

    public void sendEvent(String event) throws IOException {
        sink.sendEvent(event, "dummy");
    }

    @Override
    public void onClose() {
        hub.removeEventSource(this);
    }
}
