package com.evvera.upnp.utils.action;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.fourthline.cling.c.a.e;
import org.fourthline.cling.c.c.i;
import org.fourthline.cling.c.d.o;

/**
 * a synchronous action callback.
 */
public class SyncActionCallback extends org.fourthline.cling.b.a_2 {
    private static final Logger logger = Logger.getLogger(SyncActionCallback.class.getName());

    protected CountDownLatch completionLatch;
    private org.fourthline.cling.c.a.c_2 failure;
    private String failureMessage;
    private i failureResponse;
    protected org.fourthline.cling.b.b_2 controlPoint;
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

    /**
     * @param controlPoint for running the action
     * @param service for which the action runs
     * @param actionName the name of the action, must exist in service
     * @throws ActionNotFoundException if the action does not exist.
     */
    public SyncActionCallback(org.fourthline.cling.b.b_2 controlPoint, o service, String actionName) throws ActionNotFoundException {
        // The failure callback reads this invocation through g, and the action is attached to it
        // below.
        super(new e());
        org.fourthline.cling.c.d.a_2 action = service.getAction(actionName);
        if (action == null) {
            logger.warning("action not found: " + actionName);
            throw new ActionNotFoundException(service, actionName);
        }
        d().a(action);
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
    static public class InterruptedActionException extends org.fourthline.cling.c.a.c_2 {
        public InterruptedActionException(String actionName) {
            super(-1, "Interrupted action: " + actionName);
        }
    }

    /**
     * thrown when the action cannot be found.
     */
    static public class ActionNotFoundException extends org.fourthline.cling.c.a.c_2 {
        public String actionName;
        public o service;

        public ActionNotFoundException(o service, String actionName) {
            super(-1, "");
            this.service = service;
            this.actionName = actionName;            
        }
    }

    /**
     * execute the action synchronously.
     * 
     * @throws org.fourthline.cling.c.a.c_2 on timeout, interruption or failure
     */
    public void executeSynchronously() throws org.fourthline.cling.c.a.c_2 {
        // Each attempt clears the previous outcome and gets a fresh latch, so a retry never sees
        // the earlier failure.
        String actionName = g.a().b();
        failure = null;
        failureMessage = null;
        failureResponse = null;
        
        completionLatch = new CountDownLatch(1);
        // Execution is asynchronous; the latch is released by either the success or the failure
        // callback.
        controlPoint.a(this);
        
        try {            
            if (!completionLatch.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
                // Interrupt the worker so it does not keep running after the caller has given up.
                interruptExecution();
                throw new org.fourthline.cling.c.a.c_2(-1, "Action Timeout");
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
            throw new org.fourthline.cling.c.a.c_2(-1, failureResponse.e());
        }

        if (failureMessage != null) {
            throw new org.fourthline.cling.c.a.c_2(-1, failureMessage);
        }

    }


    @Override
    public void run() {
        String actionName = g.a().b();
        // Recorded so that interruptExecution can reach this thread.
        executingThread = Thread.currentThread();
        // tag the thread name with the action name while it runs
        String threadName = Thread.currentThread().getName();
        Thread.currentThread().setName(String.format("%s (%s)", threadName, actionName));
        try {
            super.run();
        } catch (org.fourthline.cling.f.d.b_2 e) {
            logger.warning(String.format("action execution could not get router lock: %s: %s", actionName, e.getMessage()));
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
    public void a(e invocation) {
        completionLatch.countDown();
    }

    public void addArgument(String name, Object value) {
        try {
            // Errors are only logged, so the action may run without this argument.
            d().a(name, value);
        } catch(Exception e) {
            logger.warning(String.format("cannot add argument %s=%s: %s", name, value, e));
        }
    }


    /**
     * Called on failure: records the failure and releases the waiting caller.
     */
    @Override
    public void a(e invocation,
            i response, String message) {

        if (executingThread != null)
            logger.warning(String.format("%s: %s", g.a().b(), message));

        if (failure != null)
            logger.warning(String.format("%s: %s", g.a().b(), org.e.b.a_2.c(failure)));
        this.failureMessage = message;
        this.failure = g.d();
        this.failureResponse = response;
        completionLatch.countDown();
    }

}
