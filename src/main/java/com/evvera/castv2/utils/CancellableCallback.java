package com.evvera.castv2.utils;

import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;

public abstract class CancellableCallback<IN, OUT> extends com.evvera.events.Callback<IN, OUT> {

    private final static Logger logger = Logger.getLogger(CancellableCallback.class.getName());

    /**
     * Counted down once this callback has run.
     */
    final CountDownLatch completionLatch = new CountDownLatch(1);
    /**
     * volatile so a cancel from another thread is seen before the callback runs. A cancelled
     * callback returns null and never counts down the latch.
     */
    volatile boolean cancelled = false;

    /**
     * Delegates execution to the template {@link #handle(Exception, Object, Object...)}
     * method unless the callback was cancelled.
     */
    @Override
    public OUT call(Exception inSender, IN inError, Object... inArgs)
    {
        if (cancelled) {
            logger.warning("not running cancelled callback");
            return null;
        }

        // The latch is released even if handle throws, so waiters are not stuck.
        try {
            return handle(inSender, inError, inArgs);
        } finally {
            completionLatch.countDown();
        }
    }

    /**
     * Main handler method called when callback is triggered.
     *
     * @param inSender the exception passed by the caller
     * @param inError  the value passed by the caller
     * @param inArgs   additional arguments
     * @return the return value
     */
    protected abstract OUT handle(Exception inSender, IN inError, Object... inArgs);
}
