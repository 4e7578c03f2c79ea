package com.evvera.upnp.common;

import com.evvera.common.utils.Cancellable;
import com.evvera.common.utils.TaskRunner;
import com.evvera.upnp.linn.service.BaseService;

import java.util.Map;

import org.fourthline.cling.c.b.b_2;
import org.fourthline.cling.c.c.i;

/**
 * All instances share one static TaskRunner, so cancelling it in c() affects event delivery for
 * every subscription, not just this one.
 */
public abstract class EventSubscription extends org.fourthline.cling.b.d implements Cancellable {
    protected static TaskRunner executor = TaskRunner.create();

    protected final BaseService service;
    protected volatile boolean closed;

    abstract protected void onStateVariables(Map<String, org.fourthline.cling.c.g.d> stateVariableValues);
    protected void onEventFailed(org.fourthline.cling.c.b.d eventSubscription, String msg, Exception e) {}

    public EventSubscription(BaseService service) {
        super(service.getService());
        this.service = service;
    }

    @Override
    public void c() {
        // The executor is cancelled and closed is set before super.c() so that events still queued
        // see closed and are dropped.
        executor.cancel();
        closed = true;
        super.c();
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void a(b_2 baseSubscription) {
        logInfo("Established subscription " + baseSubscription.d() + " on service " + d());
    }

    @Override
    public void a(b_2 baseSubscription, i responseStatus, Exception exception) {
        if (baseSubscription != null) {
            logError("Failed Establishing Remote subscription " + baseSubscription.d() + " on service " + d() +
                    ": " + a(responseStatus, exception));
        } else {
            logError("Failed Establishing Local subscription on service " + d() +
                    ": " + a(responseStatus, exception));
        }
    }

    @Override
    protected void a(b_2 baseSubscription, i responseStatus, Exception exception, String defaultMsg) {
        logError(defaultMsg);
    }

    @Override
    public void a(b_2 baseSubscription, org.fourthline.cling.c.b.a_2 values, i responseStatus) {
    }

    @Override
    public void a(b_2 source, int failedCount) {
    }

    @Override
    protected void b(org.fourthline.cling.c.b.d subscription, String msg, Exception e) {
        // Failure callbacks go onto the same executor as events, so they stay in order with value
        // updates.
        executor.run(() -> onEventFailed(subscription, msg, e));
    }

    @Override
    protected void b(b_2 baseSubscription) {
        executor.run(() -> {
            // Events may still be queued when the subscription ends; this check makes those events
            // do nothing once closed is set.
            if (closed)
                return;

            logEventedValues(baseSubscription);

            onStateVariables(baseSubscription.h());
        });
    }

    private void logEventedValues(b_2 baseSubscription) {
        // Per-variable logging is limited to devices whose details contain "OpenHome", which keeps
        // the logs of other devices short.
        if (!baseSubscription.c().getDevice().getDetails().b().contains("OpenHome"))
            return;

        for (Object variableName : baseSubscription.h().keySet()) {
            logInfo(String.format("%s: %s", variableName, baseSubscription.h().get(variableName)));
        }
    }

    /**
     * Stops at the first missing name, logs only that one and returns false; with no names given
     * it returns true.
     */
    protected boolean hasVariables(Map<String, org.fourthline.cling.c.g.d> stateVariableValues, String... variableNames) {
        for (String sName : variableNames) {
            if (!stateVariableValues.containsKey(sName)) {
                logError("could not find evented variable " + sName);
                return false;
            }
        }
        return true;
    }

    protected void logInfo(String msg) {
        service.logInfo(msg);
    }

    protected void logError(String msg) {
        service.logError(msg);
    }
}
