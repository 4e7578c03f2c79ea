/*
 * Adapts an event listener to the template onEvent, which subclasses override to unpack the sender
 * and the extra arguments.
 */
package com.evvera.castv2.utils;

abstract class BaseCallback<T> implements com.evvera.events.EventListener<T> {
    @Override
    public void handleEvent(T inSender, Object... inArgs) {
        onEvent(inSender, inArgs);
    }

    @SuppressWarnings("unchecked")
    protected abstract void onEvent(T inSender, Object... inArgs);
}
