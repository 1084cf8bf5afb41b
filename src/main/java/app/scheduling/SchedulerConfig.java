/*
 * Holds the scheduler's fixed settings, computed once when the class loads.
 */
package app.scheduling;

public final class SchedulerConfig {
    private SchedulerConfig() {
    }

    /**
     * The default pool's thread count: one per processor, at least two.
     */
    public static final int maxParallelism = Math.max(2, Runtime.getRuntime().availableProcessors());

    /**
     * The context of plain pool tasks; it has nothing to do after a task.
     */
    public static final TaskContext poolTaskContext = () -> {
    };
}
