/*
 * Checks that a Task reports completion to its context even when its block throws, that
 * PoolDispatcher runs blocks on the pool's threads, and that limitParallelism returns the same
 * instance at the maximum and enforces a limit of one.
 */
package app.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.coroutines.Dispatcher;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class SchedulingTest {

    @Test
    public void taskNotifiesItsContextEvenWhenItsBlockThrows() {
        AtomicInteger finished = new AtomicInteger();
        // The context is a counter, so the test can see how often afterTask ran; 1L is the
        // submission time.
        Task task = new Task(() -> {
            throw new IllegalStateException("block failed");
        }, 1L, finished::incrementAndGet);
        try {
            task.run();
            fail("the block's exception should propagate");
        } catch (IllegalStateException expected) {
            // Checked in the catch, after the exception has left run.
            assertEquals(1, finished.get());
        }
    }

    @Test
    public void dispatchedBlockRunsOnThePool() throws InterruptedException {
        CountDownLatch ran = new CountDownLatch(1);
        AtomicReference<String> thread = new AtomicReference<>();
        // A null context is passed, so the dispatcher must not need to read it.
        PoolDispatcher.instance.dispatch(null, () -> {
            thread.set(Thread.currentThread().getName());
            ran.countDown();
        });
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        // The name given by WorkerPool's thread factory shows that the block ran on the pool.
        assertEquals("WorkerPool", thread.get());
    }

    @Test
    public void limitParallelismIsItselfAtTheMaximumAndALimitedViewBelowIt() throws InterruptedException {
        assertSame(PoolDispatcher.instance, PoolDispatcher.instance.limitParallelism(SchedulerConfig.maxParallelism));

        Dispatcher one = PoolDispatcher.instance.limitParallelism(1);
        AtomicInteger running = new AtomicInteger();
        AtomicInteger most = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(8);
        for (int i = 0; i < 8; i++) {
            one.dispatch(null, () -> {
                // most keeps the peak number of blocks running at once; any overlap would raise it
                // above 1.
                most.accumulateAndGet(running.incrementAndGet(), Math::max);
                try {
                    // The sleep keeps each block running long enough for an overlap to show.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                running.decrementAndGet();
                done.countDown();
            });
        }
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(1, most.get());
    }
}
