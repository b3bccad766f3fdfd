/*
 * Stand-in for the GeekThread library's com.geek.thread.GeekThreadPools, which no registry serves:
 * a small working replacement holding only the member this SDK calls.
 */
package com.geek.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GeekThreadPools {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "geek-thread-pool");
        thread.setDaemon(true);
        return thread;
    });

    private GeekThreadPools() {
    }

    /** Runs the task on a pooled background thread. */
    public static void executeWithGeekThreadPool(Runnable task) {
        POOL.execute(task);
    }
}
