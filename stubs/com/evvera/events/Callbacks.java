package com.evvera.events;

/**
 * Stand-in for the unidentified event library the castv2 code was built on: calls a {@link Callback}
 * that may be null (callers pass null when they do not want the result).
 */
public final class Callbacks {
    private Callbacks() {
    }

    public static void invoke(Callback<Exception, ?> callback, Exception error, Object... results) {
        if (callback != null)
            callback.call(null, error, results);
    }
}
