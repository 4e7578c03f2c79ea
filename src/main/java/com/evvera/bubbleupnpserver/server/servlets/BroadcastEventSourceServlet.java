/*
 * Keeps the list of open broadcast event sources and sends one string to all of them. Each client
 * connection gets its own BroadcastEventSource, which adds and removes itself here. All list
 * access is synchronized on the servlet, so broadcasts and registrations never interleave.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class BroadcastEventSourceServlet extends AbstractEventSourceServlet {
    private static final Logger logger = Logger.getLogger(BroadcastEventSourceServlet.class.getName());

    @Override
    protected EventSource createEventSource(HttpServletRequest request) {
        return new BroadcastEventSource(this);
    }

    /**
     * Guarded by this servlet's monitor. addEventSource refuses duplicates.
     */
    List<BroadcastEventSource> eventSources = new ArrayList<BroadcastEventSource>();

    synchronized void removeEventSource(BroadcastEventSource eventSource) {
        eventSources.remove(eventSource);
    }

    synchronized void addEventSource(BroadcastEventSource eventSource) {
        if (!eventSources.contains(eventSource)) {
            eventSources.add(eventSource);
        } else {
            logger.warning("addEventSource: already added");
        }
    }

    public synchronized void broadcast(String event) {
        List<EventSource> cleanList = new ArrayList<EventSource>();
        for (BroadcastEventSource eventSource : eventSources) {
            try {
                eventSource.sendEvent(event);
            } catch (IOException e) {
                logger.warning("emitEvent failed: " + e);
                cleanList.add(eventSource);
            }
        }

        // Failed sources are closed only after the loop. onClose removes from eventSources, and
        // removing during the for-each would throw ConcurrentModificationException. The reentrant
        // monitor lets that removal run on this thread.
        for (EventSource eventSource : cleanList) {
            eventSource.onClose();
        }
    }
}
