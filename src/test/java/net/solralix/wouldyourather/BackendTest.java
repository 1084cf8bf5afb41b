package net.solralix.wouldyourather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import java.lang.reflect.Field;
import java.security.GeneralSecurityException;
import java.util.concurrent.ThreadPoolExecutor;

import backend.Backend;
import backend.Store;
import com.scottyab.aescrypt.AESCrypt;
import net.solralix.wouldyourather.network.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the tests that run the app's screens against the backend stand-in: a fresh stand-in for
 * each test, AppConfig pointed at it, and a wait for the app's AsyncTasks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {

    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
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
            boolean idle = serialIdle() && pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
            quiet = idle ? quiet + 1 : 0;
            try {
                Thread.sleep(idle ? 5 : 20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Whether AsyncTask's serial executor (where execute() queues) has no task running or waiting. */
    private static boolean serialIdle() {
        try {
            Field active = AsyncTask.SERIAL_EXECUTOR.getClass().getDeclaredField("mActive");
            active.setAccessible(true);
            synchronized (AsyncTask.SERIAL_EXECUTOR) {
                return active.get(AsyncTask.SERIAL_EXECUTOR) == null;
            }
        } catch (ReflectiveOperationException e) {
            return true;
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

    /** Makes u the app's user, stored in "Preferences" as Start stores it (id, and key encrypted). */
    public static void playAs(Store.User u) throws GeneralSecurityException {
        RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", 0).edit()
                .putString("u", u.id).putString("uaie", AESCrypt.encrypt("uai", u.ai)).commit();
    }
}
