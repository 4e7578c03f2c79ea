/*
 * Measures milliseconds since construction or the last reset using the delta clock of TimeSource,
 * and logs durations at INFO level. waitUntil builds on it to poll a condition with a time limit.
 */
package com.evvera.common.utils;

import java.util.Locale;
import java.util.function.Predicate;
import java.util.logging.Logger;

public class Stopwatch {
    protected static final Logger logger = Logger.getLogger(Stopwatch.class.getName());

    /**
     * A reading of currentMillisForDelta, meaningful only as the base of a difference, not as an
     * absolute time.
     */
    long startMillis;

    public Stopwatch() {
        reset();
    }

    public void reset() {
        startMillis = TimeSource.INSTANCE.currentMillisForDelta();
    }

    public long getElapsedMillis() {
        return TimeSource.INSTANCE.currentMillisForDelta() - startMillis;
    }

    public void logElapsed(String task) {
        logElapsed(task, getElapsedMillis());
    }

    public static void logElapsed(String task, long elapsedMillis) {
        logger.info(String.format(Locale.ROOT, "%s took: %d ms", task, elapsedMillis));
    }

    // polls the predicate every 10 ms; returns false once the timeout has elapsed
    public static boolean waitUntil(Predicate<Void> predicate, int timeout) throws InterruptedException {
        Stopwatch stopwatch = new Stopwatch();
        // The predicate gets null, as its Void argument carries nothing; it is tested before each
        // timeout check, so it runs at least once even with a zero timeout.
        while (!predicate.test(null)) {
            if (stopwatch.getElapsedMillis() > timeout)
                return false;
            Thread.sleep(10);
        }
        return true;
    }
}
