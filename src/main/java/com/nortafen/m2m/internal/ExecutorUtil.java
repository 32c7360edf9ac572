package com.nortafen.m2m.internal;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs the library's background work, one task at a time in the order given: network requests,
 * actions and delayed checks.
 */
public class ExecutorUtil {

    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public static void executeTask(Runnable task) {
        executor.execute(task);
    }

    /**
     * Runs the task after the given number of seconds; 0 runs it now.
     */
    public static void executeTask(Runnable task, int seconds) {
        executor.schedule(task, seconds, TimeUnit.SECONDS);
    }
}
