/*
 * Wraps a dispatcher so that at most a set number of its blocks run at once. The wrapper's
 * dispatch queues each block and, while fewer workers than the limit are active, asks the parent
 * to run one more worker. Each worker drains the shared queue, and the queue and the worker count
 * change only under the queue's lock.
 */
package app.coroutines;

import app.coroutines.util.Parallelism;
import java.util.ArrayDeque;
import runtime.context.ExecutionContext;

/**
 * Runs blocks somewhere, as each subclass decides.
 */
public abstract class Dispatcher {

    public abstract void dispatch(ExecutionContext context, Runnable runnable);

    /**
     * Returns a view of this dispatcher that runs at most the given number of blocks at once. The
     * view queues the blocks and hands them to this dispatcher through at most that many workers.
     */
    public Dispatcher limitParallelism(int parallelism) {
        Parallelism.check(parallelism);
        // Each call builds a new view with its own queue and count, so two views of one parent
        // limit separately.
        return new LimitedDispatcher(this, parallelism);
    }

    private static final class LimitedDispatcher extends Dispatcher {
        private final Dispatcher parent;
        private final int parallelism;
        private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
        private int workers = 0;

        LimitedDispatcher(Dispatcher parent, int parallelism) {
            this.parent = parent;
            this.parallelism = parallelism;
        }

        @Override
        public void dispatch(ExecutionContext context, Runnable runnable) {
            synchronized (queue) {
                queue.add(runnable);
                // With a limit of 2, the first two calls each start a worker; a third only queues
                // its block, which a running worker takes next.
                if (workers >= parallelism) {
                    return;
                }
                workers++;
            }
            parent.dispatch(context, this::runQueued);
        }

        // A worker runs queued blocks until the queue is empty. A block that throws is reported
        // to the thread's handler and the worker goes on.
        private void runQueued() {
            Runnable next;
            while ((next = poll()) != null) {
                try {
                    next.run();
                } catch (RuntimeException e) {
                    Thread thread = Thread.currentThread();
                    thread.getUncaughtExceptionHandler().uncaughtException(thread, e);
                }
            }
        }

        private Runnable poll() {
            synchronized (queue) {
                Runnable next = queue.poll();
                if (next == null) {
                    // The count drops in the same locked step that finds the queue empty, so a
                    // block added afterwards sees a free slot and starts a new worker instead of
                    // waiting with no worker left.
                    workers--;
                }
                return next;
            }
        }
    }
}
