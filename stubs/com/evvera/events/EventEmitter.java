package com.evvera.events;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for the unidentified event library the castv2 code was built on: a node-style event
 * emitter (on, once, emit, removeListener). Listeners run synchronously on the emitting thread, in
 * the order they were added. An emit calls the listeners present when it starts, so a listener may
 * add or remove listeners (itself included) while an event is being emitted.
 */
public class EventEmitter {

    private final Map<String, List<EventListener<?>>> listeners = new ConcurrentHashMap<>();

    /**
     * Calls every listener of {@code event} with {@code args[0]} as sender and the rest as arguments.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void emit(String event, Object... args) {
        List<EventListener<?>> list = listeners.get(event);
        if (list == null)
            return;
        Object sender = args == null || args.length == 0 ? null : args[0];
        Object[] rest = args == null || args.length < 2 ? new Object[0] : Arrays.copyOfRange(args, 1, args.length);
        for (EventListener listener : list)
            listener.handleEvent(sender, rest);
    }

    public void on(String event, EventListener<?> listener) {
        listeners.computeIfAbsent(event, e -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /**
     * Adds a listener that is removed before its first call, so it runs at most once.
     */
    public void once(String event, EventListener<?> listener) {
        on(event, new OnceListener(event, listener));
    }

    /**
     * Removes the first registration of {@code listener} for {@code event}, whether added by on or once.
     */
    public void removeListener(String event, EventListener<?> listener) {
        List<EventListener<?>> list = listeners.get(event);
        if (list == null)
            return;
        for (EventListener<?> l : list) {
            if (l == listener || (l instanceof OnceListener && ((OnceListener) l).listener == listener)) {
                list.remove(l);
                return;
            }
        }
    }

    private class OnceListener implements EventListener<Object> {
        final String event;
        final EventListener<?> listener;
        final AtomicBoolean fired = new AtomicBoolean();

        OnceListener(String event, EventListener<?> listener) {
            this.event = event;
            this.listener = listener;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public void handleEvent(Object sender, Object... args) {
            if (!fired.compareAndSet(false, true))
                return;
            List<EventListener<?>> list = listeners.get(event);
            if (list != null)
                list.remove(this);
            ((EventListener) listener).handleEvent(sender, args);
        }
    }
}
