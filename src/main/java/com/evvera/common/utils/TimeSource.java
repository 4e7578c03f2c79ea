package com.evvera.common.utils;

/**
 * The clocks the code reads: wall-clock time, and a monotonic clock for measuring intervals.
 */
public class TimeSource {
    public static final TimeSource INSTANCE = new TimeSource();

    /**
     * Milliseconds since the epoch; jumps when the system clock is set.
     */
    public long realtimeMillis() {
        return System.currentTimeMillis();
    }

    // monotonic, unaffected by changes of the wall clock; only differences between two values mean anything
    public long currentMillisForDelta() {
        // Nanoseconds are cut to whole milliseconds: 1999999 ns gives 1.
        return System.nanoTime() / 1000000L;
    }
}
