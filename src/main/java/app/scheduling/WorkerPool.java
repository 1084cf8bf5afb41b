/*
 * Runs blocks on one shared fixed pool of daemon threads, each block wrapped in a Task stamped
 * with System.nanoTime() when it is submitted.
 */
package app.scheduling;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A fixed pool of daemon threads that runs each dispatched block as a Task.
 */
public final class WorkerPool {
    public static final WorkerPool defaultPool = new WorkerPool(SchedulerConfig.maxParallelism);

    private final ExecutorService executor;

    private WorkerPool(int threads) {
        // Every thread gets the same name, which SchedulingTest checks, and daemon threads do not
        // keep the JVM alive.
        executor = Executors.newFixedThreadPool(threads, runnable -> {
            Thread thread = new Thread(runnable, "WorkerPool");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * tailDispatch has no effect here: every task goes to the shared queue.
     */
    public void dispatchTask(Runnable block, TaskContext taskContext, boolean tailDispatch) {
        executor.execute(new Task(block, System.nanoTime(), taskContext));
    }
}
