/*
 * Base for pool tasks: a runnable whose submission time and context to notify are fixed at
 * construction.
 */
package app.scheduling;

/**
 * A runnable with the time it was submitted and the context to tell when it finishes.
 */
public abstract class BaseTask implements Runnable {
    public final long submissionTime;
    public final TaskContext taskContext;

    public BaseTask(long submissionTime, TaskContext taskContext) {
        this.submissionTime = submissionTime;
        this.taskContext = taskContext;
    }
}
