/*
 * Runs doWork() repeatedly on a daemon thread named after the task, sleeping interval milliseconds
 * between calls. The volatile running flag is shared between the caller's start()/stop() and the
 * loop; both methods are synchronized, so at most one thread is started per run. A successful call
 * resets the error count. An InterruptedException from doWork or from the sleep ends the loop at
 * once.
 */
package com.evvera.common.utils;

import java.util.logging.Logger;

/**
 * Calls doWork() on its own thread every interval until it returns true, stop() is called, or
 * more than maxErrors consecutive calls have failed.
 */
public abstract class RepeatingTask implements Runnable {
    protected final Logger logger = Logger.getLogger(getClass().getName());

    protected final String name;
    protected volatile boolean running;
    private long interval = 1000;
    /**
     * With the default of 0, the first failure ends the task; with 2, the third consecutive
     * failure does.
     */
    private int maxErrors = 0;
    private Thread thread;

    public RepeatingTask(String name) {
        this.name = name;
    }

    protected abstract boolean doWork() throws Exception;

    public boolean isVerbose() {
        return true;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setMaxErrors(int maxErrors) {
        this.maxErrors = maxErrors;
    }

    public boolean isRunning() {
        return running;
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        thread = new Thread(this, name);
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        running = false;
        // A task stopping itself from inside doWork is not interrupted; its loop ends after the
        // next sleep, when it sees running false.
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
        }
        thread = null;
    }

    @Override
    public void run() {
        if (isVerbose()) {
            logger.info(name + ": started");
        }
        int errors = 0;
        try {
            while (running) {
                try {
                    if (doWork()) {
                        break;
                    }
                    errors = 0;
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    logger.warning(String.format("%s: error %d: %s", name, errors + 1, e));
                    if (++errors > maxErrors) {
                        break;
                    }
                }
                Thread.sleep(interval);
            }
        } catch (InterruptedException ignored) {
        } finally {
            // Cleared in finally so that isRunning() reports false and start() can launch a new
            // thread however the loop ended.
            running = false;
            if (isVerbose()) {
                logger.info(name + ": stopped");
            }
        }
    }
}
