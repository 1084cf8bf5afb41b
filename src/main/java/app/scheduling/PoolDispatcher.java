/*
 * Routes work to the shared default worker pool and ignores the execution context it is given. It
 * is a singleton, and a parallelism limit at or above the configured maximum returns the same
 * dispatcher.
 */
package app.scheduling;

import app.coroutines.Dispatcher;
import app.coroutines.util.Parallelism;
import runtime.context.ExecutionContext;

final class PoolDispatcher extends Dispatcher {
    public static final PoolDispatcher instance = new PoolDispatcher();

    private PoolDispatcher() {
    }

    @Override
    public void dispatch(ExecutionContext context, Runnable runnable) {
        WorkerPool.defaultPool.dispatchTask(runnable, SchedulerConfig.poolTaskContext, false);
    }

    @Override
    public Dispatcher limitParallelism(int parallelism) {
        Parallelism.check(parallelism);
        // Any limit below SchedulerConfig.maxParallelism is passed to the base class, after
        // Parallelism.check has validated it.
        return parallelism >= SchedulerConfig.maxParallelism ? this : super.limitParallelism(parallelism);
    }
}
