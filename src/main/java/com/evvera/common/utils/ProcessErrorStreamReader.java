package com.evvera.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Drains a process's stderr so that it never blocks on a full pipe, and returns what it read.
 */
public class ProcessErrorStreamReader implements Callable<String> {
    private final Process process;

    public ProcessErrorStreamReader(Process process) {
        this.process = process;
    }

    @Override
    public String call() throws IOException {
        try (InputStream is = process.getErrorStream()) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // the stderr text, or a note of why it could not be had
    public static String readStdErr(Future<String> future) {
        try {
            // Waits at most 5 seconds; a timeout does not cancel the read.
            return future.get(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt();
            return "interrupted while reading stderr";
        } catch (ExecutionException | TimeoutException e) {
            return "cannot read stderr: " + e;
        }
    }
}
