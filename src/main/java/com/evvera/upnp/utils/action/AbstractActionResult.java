package com.evvera.upnp.utils.action;

import org.fourthline.cling.c.d.o;

/**
 * Base for actions that produce a typed result: a subclass's success callback sets value and
 * counts down the latch, and getValue runs the action and returns it.
 */
public abstract class AbstractActionResult<T> extends SyncActionCallback {

    protected T value = null;

    public AbstractActionResult(org.fourthline.cling.b.b_2 controlPoint, o service, String actionName) throws ActionNotFoundException {
        super(controlPoint, service, actionName);
    }

    public T getValue() throws org.fourthline.cling.c.a.c_2 {
        executeSynchronously();

        // A null value means the success callback never stored anything, for example because the
        // bean could not be built or the output argument was missing.
        if (value == null) {
            throw new org.fourthline.cling.c.a.c_2(-1, String.format("unexpected: action %s: got null return value", d().a().b()));
        }

        return value;
    }

    protected void setValue(T value) {
        this.value = value;
        // Release the caller waiting in executeSynchronously only after the value is stored, so
        // the caller never reads a stale value.
        completionLatch.countDown();
    }
}
