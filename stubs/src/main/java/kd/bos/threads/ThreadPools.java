/*
 * Stand-in for the platform's ThreadPools: a task runs once on a background thread; awaitAll
 * waits for every task started so far.
 */
package kd.bos.threads;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class ThreadPools {

    private static final List<CompletableFuture<Void>> TASKS = new ArrayList<>();

    public static synchronized void executeOnce(String poolName, Runnable task) {
        TASKS.add(CompletableFuture.runAsync(task));
    }

    public static void awaitAll() {
        List<CompletableFuture<Void>> tasks;
        synchronized (ThreadPools.class) {
            tasks = new ArrayList<>(TASKS);
            TASKS.clear();
        }
        CompletableFuture.allOf(tasks.toArray(new CompletableFuture[0])).exceptionally(e -> null).join();
    }
}
