package com.evvera.events;

/**
 * Stand-in for the unidentified event library the castv2 code was built on: the listener an
 * {@link EventEmitter} calls. The first emitted value arrives as {@code sender}, the others as {@code args}.
 */
public interface EventListener<T> {
    void handleEvent(T sender, Object... args);
}
