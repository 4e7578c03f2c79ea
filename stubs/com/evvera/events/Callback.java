package com.evvera.events;

/**
 * Stand-in for the unidentified event library the castv2 code was built on: a completion callback,
 * called through {@link Callbacks#invoke} with an error (or null) and the results.
 *
 * @param <IN>  type of the error
 * @param <OUT> type returned by the callback
 */
public abstract class Callback<IN, OUT> {
    /**
     * @param sender unused, always null
     * @param error  the error, or null on success
     * @param args   the results
     */
    public abstract OUT call(Exception sender, IN error, Object... args);
}
