package com.evvera.upnp.utils.action;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.Service;
import org.jupnp.transport.RouterException;
import org.jupnp.util.Exceptions;

/**
 * a synchronous action callback.
 */
public class SyncActionCallback extends ActionCallback {
    private static final Logger logger = Logger.getLogger(SyncActionCallback.class.getName());

    protected CountDownLatch completionLatch;
    private ActionException failure;
    private String failureMessage;
    private UpnpResponse failureResponse;
    protected ControlPoint controlPoint;
    /**
     * Read when the callback is constructed, so later changes to defaultTimeoutMillis do not
     * affect existing callbacks.
     */
    private int timeoutMillis = defaultTimeoutMillis;
    /**
     * Shared across the recursive retries, so the total number of attempts is count plus one.
     */
    private int retriesRemaining = 0;
    /**
     * Volatile because it is set by the worker thread and read by the waiting caller on timeout.
     */
    private volatile Thread executingThread;

    /**
     * global default for synchronous execution timeout.
     * default is 30000 millis ({@value}).
     */
    public static int defaultTimeoutMillis = 30000;
    public static int defaultWaitMillis = 3000;

    public static final int DEFAULT_WAIT_MILLIS = 3000;
    public static final int SHORT_TIMEOUT = 5000;
    public static final int LONG_TIMEOUT = 60000;

    /**
     * What the action is run for: the client device on whose behalf it is sent.
     */
    public static class Context {
        private String deviceId;
        private String deviceName;

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        @Override
        public String toString() {
            return deviceName + " (" + deviceId + ")";
        }
    }

    private final Context context = new Context();

    public Context getContext() {
        return context;
    }

    /**
     * jUPnP binds the action when the invocation is created, so it is looked up before the
     * callback exists. An unknown action gives a failed invocation, which the constructor never
     * lets run.
     */
    private static ActionInvocation newActionInvocation(Service service, String actionName) {
        Action action = service.getAction(actionName);
        if (action == null)
            return new ActionInvocation(new ActionException(-1, "action not found: " + actionName));
        return new ActionInvocation(action);
    }

    /**
     * @param controlPoint for running the action
     * @param service for which the action runs
     * @param actionName the name of the action, must exist in service
     * @throws ActionNotFoundException if the action does not exist.
     */
    public SyncActionCallback(ControlPoint controlPoint, Service service, String actionName) throws ActionNotFoundException {
        // The failure callback reads this invocation through actionInvocation; the action is
        // bound to it on creation, and an unknown action throws below.
        super(newActionInvocation(service, actionName));
        Action action = service.getAction(actionName);
        if (action == null) {
            logger.warning("action not found: " + actionName);
            throw new ActionNotFoundException(service, actionName);
        }
        this.controlPoint = controlPoint;
    }

    /**
     * set the maximum time in milliseconds to wait for the action to
     * complete.
     * if it times out, an action exception is thrown.
     */
    public void setTimeout(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * set the number of times to retry the action upon failure.
     */
    public void setRetryCount(int count) {
        retriesRemaining = count;
    }

    /**
     * thrown when execution is interupted.
     */
    static public class InterruptedActionException extends ActionException {
        public InterruptedActionException(String actionName) {
            super(-1, "Interrupted action: " + actionName);
        }
    }

    /**
     * thrown when the action cannot be found.
     */
    static public class ActionNotFoundException extends ActionException {
        public String actionName;
        public Service service;

        public ActionNotFoundException(Service service, String actionName) {
            super(-1, "");
            this.service = service;
            this.actionName = actionName;            
        }
    }

    /**
     * execute the action synchronously.
     * 
     * @throws ActionException on timeout, interruption or failure
     */
    public void executeSynchronously() throws ActionException {
        // Each attempt clears the previous outcome and gets a fresh latch, so a retry never sees
        // the earlier failure.
        String actionName = actionInvocation.getAction().getName();
        failure = null;
        failureMessage = null;
        failureResponse = null;
        
        completionLatch = new CountDownLatch(1);
        // Execution is asynchronous; the latch is released by either the success or the failure
        // callback.
        controlPoint.execute(this);
        
        try {            
            if (!completionLatch.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
                // Interrupt the worker so it does not keep running after the caller has given up.
                interruptExecution();
                throw new ActionException(-1, "Action Timeout");
            }
        } catch (InterruptedException e) {
            interruptExecution();
            throw new InterruptedActionException(actionName);
        }

        // Only failures that carry an exception are retried; a failure response or message alone
        // is thrown right away.
        if (failure != null) {
            // if fail once, retry as needed            
            if (retriesRemaining > 0) {
                try {
                    // Waits one second between attempts; with 2 retries and a 30000 ms timeout,
                    // the worst case is about 3 × 30 s + 2 s.
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    throw new InterruptedActionException(actionName);
                }            
                retriesRemaining--;
                logger.warning(String.format("retrying action %s on failure (%s)", actionName, failure));
                // retry with same timeout
                executeSynchronously();
                return;
            }

            throw failure;
        }

        if (failureResponse != null) {
            throw new ActionException(-1, failureResponse.getResponseDetails());
        }

        if (failureMessage != null) {
            throw new ActionException(-1, failureMessage);
        }

    }


    @Override
    public void run() {
        String actionName = actionInvocation.getAction().getName();
        // Recorded so that interruptExecution can reach this thread.
        executingThread = Thread.currentThread();
        // tag the thread name with the action name while it runs
        String threadName = Thread.currentThread().getName();
        Thread.currentThread().setName(String.format("%s (%s)", threadName, actionName));
        try {
            super.run();
        } catch (RuntimeException e) {
            if (!(Exceptions.unwrap(e) instanceof RouterException))
                throw e;
            logger.warning(String.format("action execution could not get router lock: %s: %s", actionName, e.getMessage()));
            failure(actionInvocation, null, "could not get router lock: " + e.getMessage());
        } finally {
            // Restore the thread's name because the thread may be a pooled worker that runs other
            // tasks.
            Thread.currentThread().setName(threadName);
            executingThread = null;
        }
    }
    
    /**
     * Copied to a local so that a concurrent clear in run cannot cause a null dereference between
     * the check and the interrupt.
     */
    protected void interruptExecution() {
        Thread thread = executingThread;
        if (thread == null)
            return;

        thread.interrupt();
        executingThread = null;
    }    

    /**
     * Called on success: releases the waiting caller.
     */
    @Override
    public void success(ActionInvocation invocation) {
        completionLatch.countDown();
    }

    public void addArgument(String name, Object value) {
        try {
            // Errors are only logged, so the action may run without this argument.
            getActionInvocation().setInput(name, value);
        } catch(Exception e) {
            logger.warning(String.format("cannot add argument %s=%s: %s", name, value, e));
        }
    }


    public void setInput(String name, Object value) {
        addArgument(name, value);
    }

    /**
     * Called on failure: records the failure and releases the waiting caller.
     */
    @Override
    public void failure(ActionInvocation invocation,
            UpnpResponse response, String message) {

        if (executingThread != null)
            logger.warning(String.format("%s: %s", actionInvocation.getAction().getName(), message));

        if (invocation.getFailure() != null)
            logger.warning(String.format("%s: %s", actionInvocation.getAction().getName(), org.seamless.util.Throwables.getStackTraceAsString(invocation.getFailure())));
        this.failureMessage = message;
        this.failure = actionInvocation.getFailure();
        this.failureResponse = response;
        completionLatch.countDown();
    }

}
