/*
 * Receives GENA events for one BaseService and hands the current values of its state variables to
 * the subclass through onStateVariables. Event and invalid-message callbacks are not handled in
 * place but queued as tasks on this subscription's own executor. end() cancels that executor and
 * sets closed, and each queued event task checks closed before it does anything. Establishment,
 * failure and lifecycle callbacks only log, and all logging goes through the service's logInfo and
 * logError.
 */
package com.evvera.upnp.common;

import com.evvera.common.utils.Cancellable;
import com.evvera.common.utils.TaskRunner;
import com.evvera.upnp.linn.service.BaseService;

import java.util.Map;

import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.UnsupportedDataException;
import org.jupnp.model.gena.CancelReason;
import org.jupnp.model.gena.GENASubscription;
import org.jupnp.model.gena.RemoteGENASubscription;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.state.StateVariableValue;

/**
 * Each instance has its own TaskRunner, so cancelling it in end() stops event delivery for this
 * subscription only.
 */
public abstract class EventSubscription extends SubscriptionCallback implements Cancellable {
    protected final TaskRunner executor = TaskRunner.create();

    protected final BaseService service;
    /**
     * Volatile because end() writes it while executor tasks, which may run on another thread, read
     * it.
     */
    protected volatile boolean closed;

    /**
     * Gets the current values of the evented variables keyed by name; called only from executor
     * tasks that found closed still false.
     */
    abstract protected void onStateVariables(Map<String, StateVariableValue> stateVariableValues);
    /**
     * Does nothing unless overridden; msg is the unreadable data as text, or null when the
     * exception carried none.
     */
    protected void onEventFailed(RemoteGENASubscription eventSubscription, String msg, Exception e) {}

    public EventSubscription(BaseService service) {
        super(service.getUpnpService());
        this.service = service;
    }

    @Override
    public void end() {
        // The executor is cancelled and closed is set before super.end() so that events still queued
        // see closed and are dropped.
        executor.cancel();
        closed = true;
        super.end();
    }

    @Override
    public boolean isCancelled() {
        return closed;
    }

    @Override
    public void established(GENASubscription baseSubscription) {
        logInfo("Established subscription " + baseSubscription.getSubscriptionId() + " on service " + getService());
    }

    @Override
    public void failed(GENASubscription baseSubscription, UpnpResponse responseStatus, Exception exception) {
        // A null subscription is reported as a local one, without an id.
        if (baseSubscription != null) {
            logError("Failed Establishing Remote subscription " + baseSubscription.getSubscriptionId() + " on service " + getService() +
                    ": " + createDefaultFailureMessage(responseStatus, exception));
        } else {
            logError("Failed Establishing Local subscription on service " + getService() +
                    ": " + createDefaultFailureMessage(responseStatus, exception));
        }
    }

    /**
     * Overrides the base overload so only the prepared message is logged and the other arguments
     * are ignored.
     */
    @Override
    protected void failed(GENASubscription baseSubscription, UpnpResponse responseStatus, Exception exception, String defaultMsg) {
        logError(defaultMsg);
    }

    @Override
    public void ended(GENASubscription baseSubscription, CancelReason values, UpnpResponse responseStatus) {
    }

    @Override
    public void eventsMissed(GENASubscription source, int failedCount) {
    }

    @Override
    protected void invalidMessage(RemoteGENASubscription subscription, UnsupportedDataException e) {
        // Queued like events rather than handled on the calling thread.
        executor.run(() -> onEventFailed(subscription, e.getData() == null ? null : e.getData().toString(), e));
    }

    @Override
    protected void eventReceived(GENASubscription baseSubscription) {
        executor.run(() -> {
            // Checked inside the task, not before queuing, so events queued before end() are
            // dropped when they come to run.
            if (closed)
                return;

            logEventedValues(baseSubscription);

            onStateVariables(baseSubscription.getCurrentValues());
        });
    }

    private void logEventedValues(GENASubscription baseSubscription) {
        // Values are logged only for devices whose friendly name contains OpenHome; for any other
        // device this returns at once.
        if (!baseSubscription.getService().getDevice().getDetails().getFriendlyName().contains("OpenHome"))
            return;

        for (Object variableName : baseSubscription.getCurrentValues().keySet()) {
            logInfo(String.format("%s: %s", variableName, baseSubscription.getCurrentValues().get(variableName)));
        }
    }

    /**
     * True when every name is a key of the map; logs and returns false at the first missing one,
     * and is true when no names are given.
     */
    protected boolean hasVariables(Map<String, StateVariableValue> stateVariableValues, String... variableNames) {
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
