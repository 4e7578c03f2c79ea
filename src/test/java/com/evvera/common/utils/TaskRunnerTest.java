/*
 * Checks that TaskRunner runs tasks one at a time in submission order, whether given through run,
 * runLater or runAndWait, and that after cancel it runs nothing at all.
 */
package com.evvera.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class TaskRunnerTest {

    @Test
    void runsTasksOneAtATimeInOrder() throws Exception {
        TaskRunner runner = TaskRunner.create();
        // A plain ArrayList; only one task at a time ever touches it.
        List<Integer> seen = new ArrayList<>();
        for (int i = 0; i < 50; i++) {
            int n = i;
            Runnable task = () -> {
                if (n == 0) {
                    // Task 0 sleeps 50 ms, so later tasks would overtake it if they ran
                    // concurrently.
                    sleep(50);
                }
                seen.add(n);
            };
            // Even tasks go through run and odd ones through runLater, and both must keep the
            // shared order.
            if (i % 2 == 0) {
                runner.run(task);
            } else {
                runner.runLater(task);
            }
        }
        // runAndWait returns only after its own task and all earlier ones have run, so seen then
        // holds 0 to 50.
        runner.runAndWait(() -> seen.add(50));

        assertEquals(IntStream.rangeClosed(0, 50).boxed().collect(Collectors.toList()), seen);
        runner.cancel();
        // After cancel neither call adds -1; runAndWait still returns.
        runner.run(() -> seen.add(-1));
        runner.runAndWait(() -> seen.add(-1));
        assertEquals(51, seen.size());
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
