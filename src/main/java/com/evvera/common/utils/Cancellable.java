package com.evvera.common.utils;

/**
 * Lets long-running work check whether the task that started it has been stopped.
 */
public interface Cancellable {
    boolean isCancelled();
}
