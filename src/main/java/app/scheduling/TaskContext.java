/*
 * Declares the single callback a task calls once it has finished.
 */
package app.scheduling;

/**
 * Told when a task it was given to has finished.
 */
public interface TaskContext {
    void afterTask();
}
