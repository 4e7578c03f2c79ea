package com.evvera.common.utils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs tasks one at a time on its own thread, in the order they were given.
 */
public class TaskRunner {
    private static final Logger logger = Logger.getLogger(TaskRunner.class.getName());

    /**
     * A single daemon thread, so tasks never overlap and a queued task does not keep the JVM from
     * exiting.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "TaskRunner");
        t.setDaemon(true);
        return t;
    });

    public static TaskRunner create() {
        return new TaskRunner();
    }

    public void run(Runnable runnable) {
        try {
            executor.execute(() -> {
                try {
                    runnable.run();
                } catch (RuntimeException e) {
                    // The failure is logged and swallowed so the tasks queued behind it still run.
                    logger.log(Level.WARNING, "task failed", e);
                }
            });
        } catch (RejectedExecutionException e) {
            // After cancel, new tasks are dropped quietly instead of throwing to the caller.
            logger.fine("task dropped: runner cancelled");
        }
    }

    // queued behind every task given before it, whatever thread calls
    public void runLater(Runnable runnable) {
        run(runnable);
    }

    /**
     * Must not be called from a task of this runner, because the task would wait for itself.
     */
    public void runAndWait(Runnable runnable) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        run(() -> {
            try {
                runnable.run();
            } finally {
                done.countDown();
            }
        });
        // A cancelled runner refused the task, so its latch would never count down.
        if (!executor.isShutdown()) {
            done.await();
        }
    }

    // drops the tasks not yet started and refuses new ones
    public void cancel() {
        executor.shutdownNow();
    }
}
