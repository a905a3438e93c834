package com.peltalor.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates daemon threads named after a prefix ("name-1", "name-2", ...), so executors built on
 * it never keep the JVM alive.
 */
public class DaemonThreadFactory implements ThreadFactory {

    private final String name;
    /**
     * Numbering starts at 1 for each factory, so two factories with the same name both make
     * "name-1".
     */
    private final AtomicInteger count = new AtomicInteger();

    public DaemonThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
        // Daemon threads do not keep the JVM running, so a task still running is cut off at exit.
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Runs a task repeatedly on a single daemon thread.
     *
     * @param task the task to run.
     * @param name the thread name prefix.
     * @param delay milliseconds before the first run.
     * @param period milliseconds between the starts of successive runs.
     * @return the executor running the task; shut it down to stop the task.
     */
    public static ScheduledExecutorService newTimer(Runnable task, String name, long delay, long period) {
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory(name));
        // A run that overruns the period delays the next one, and runs never overlap. A task that
        // throws cancels all later runs.
        executor.scheduleAtFixedRate(task, delay, period, TimeUnit.MILLISECONDS);
        return executor;
    }
}
