package com.evvera.upnp.utils.action;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.Service;

/**
 * Base for actions that produce a typed result: a subclass's success callback sets value and
 * counts down the latch, and getResult runs the action and returns it.
 */
public abstract class AbstractActionResult<T> extends SyncActionCallback {

    protected T value = null;

    public AbstractActionResult(ControlPoint controlPoint, Service service, String actionName) throws ActionNotFoundException {
        super(controlPoint, service, actionName);
    }

    public T getResult() throws ActionException {
        executeSynchronously();

        // A null value means the success callback never stored anything, for example because the
        // bean could not be built or the output argument was missing.
        if (value == null) {
            throw new ActionException(-1, String.format("unexpected: action %s: got null return value", getActionInvocation().getAction().getName()));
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
