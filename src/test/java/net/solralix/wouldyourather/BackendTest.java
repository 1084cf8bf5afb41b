package net.solralix.wouldyourather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import backend.Backend;
import net.solralix.wouldyourather.network.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Base of the tests that run the app's screens against the backend stand-in: a fresh stand-in for
 * each test, AppConfig pointed at it, and a wait for the app's AsyncTasks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {

    protected Backend backend;
    /** AsyncTasks handed to the executor and not finished: one just handed over may not show in the pool yet. */
    private static final AtomicInteger pending = new AtomicInteger();

    @Before
    public void startBackend() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            pending.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    pending.decrementAndGet();
                }
            });
        });
        backend = Backend.start();
        AppConfig.baseUrl = backend.baseUrl();
        AppConfig.zodiacSignsUrl = backend.zodiacSignsUrl();
    }

    @After
    public void stopBackend() {
        settle();
        backend.stop();
    }

    /** Runs the main looper until no AsyncTask is running or queued and nothing is posted. */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 15000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean idle = pending.get() == 0 && pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
            quiet = idle ? quiet + 1 : 0;
            try {
                Thread.sleep(idle ? 5 : 20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Starts the activity as the app does, lets its requests finish, and returns it. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Opens the activity that `from` started last, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to open, got " + next);
        }
        return open(expected, next);
    }

    /** Stores gender g as MainActivity does, runs the app's start and opens Vote from SelectMode's classic button. */
    public static Vote voteFromStart(String g) {
        RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", 0).edit().putString("g", g).commit();
        SelectMode mode = follow(open(Start.class, new Intent(Intent.ACTION_MAIN)), SelectMode.class);
        mode.findViewById(R.id.buttonSelectClassic).performClick();
        return follow(mode, Vote.class);
    }
}
