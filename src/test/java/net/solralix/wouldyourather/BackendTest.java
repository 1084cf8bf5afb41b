/*
 * Base class for Robolectric tests that run the app's screens against a Backend started for each
 * test. Setup points AppConfig at that backend and installs an AsyncTask executor that counts
 * unfinished tasks in pending; settle runs the main looper until that count and the looper stay
 * quiet. open and follow start screens and record them in opened, so that teardown can destroy
 * them and check that nothing stays scheduled. The remaining helpers prepare data: logIn and
 * voteFromStart write preferences, and playStoredGame drives a game through direct HTTP posts.
 */
package net.solralix.wouldyourather;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import backend.Backend;
import backend.Store;
import com.scottyab.aescrypt.AESCrypt;
import net.solralix.wouldyourather.network.AppConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Base of the tests that run the app's screens against the backend stand-in: a fresh stand-in for
 * each test, AppConfig pointed at it, and a wait for the app's AsyncTasks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {

    protected Backend backend;
    /** AsyncTasks started and not yet through doInBackground (their result is then posted). */
    private static final AtomicInteger pending = new AtomicInteger();
    /** Each screen open() started in this test, left as the system leaves it when the test ends. */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void startBackend() throws Exception {
        // A new backend for each test, so no data carries over between tests.
        backend = Backend.start();
        // The app reads these static fields on each request, so screens opened from here on send
        // their requests to this backend.
        AppConfig.baseUrl = backend.baseUrl();
        AppConfig.zodiacSignsUrl = backend.zodiacSignsUrl();
        // The app's own executor, counted: a pool's active count misses a task being handed to a thread.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Counted before the task is queued, so settle cannot see zero while a task waits for
            // the serial executor.
            pending.incrementAndGet();
            // The serial executor runs tasks one at a time, in the order they were started.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    // In finally, so a task that throws still lowers the count instead of making
                    // settle wait out its timeout.
                    pending.decrementAndGet();
                }
            });
        });
    }

    @After
    public void stopBackend() {
        // Requests still running finish before the screens are destroyed and the backend stops.
        settle();
        leaveOpenedScreens();
        backend.stop();
    }

    /** Destroys each screen still open, then checks that none keeps reposting work on the main looper. */
    private static void leaveOpenedScreens() {
        List<String> names = new ArrayList<>();
        for (ActivityController<?> controller : opened) {
            if (!controller.get().isDestroyed()) {
                controller.destroy();
            }
            names.add(controller.get().getClass().getSimpleName());
        }
        // The list is static, so it is emptied for the next test.
        opened.clear();
        settle();
        // idleFor moves the paused clock ahead 20 seconds, running posts delayed up to then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // A request that a delayed post started has its result posted now; that one runs once and ends.
        settle();
        // Duration.ZERO is what the assertion expects as the next scheduled time once nothing is
        // left.
        assertEquals("still scheduled after leaving " + names, Duration.ZERO,
                shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /** Runs the main looper until no AsyncTask is running or queued and nothing is posted. */
    public static void settle() {
        // Gives up quietly after 15 seconds without failing the test.
        long end = System.currentTimeMillis() + 15000;
        // Three quiet passes in a row are needed, so work posted just after one idle pass still
        // runs: once pending reaches 0, passes 1, 2 and 3 end the loop after about 15 ms of sleep.
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean idle = pending.get() == 0;
            quiet = idle ? quiet + 1 : 0;
            try {
                Thread.sleep(idle ? 5 : 20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Holds the AsyncTasks started from now on, to be run later by hand in the order they were started. */
    public static List<Runnable> holdTasks() {
        List<Runnable> held = new ArrayList<>();
        // Replacing the counting executor means held tasks never enter pending, so settle does not
        // wait for them; the next test's setup installs the counting executor again.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /** Starts the activity as the app does, lets its requests finish, and returns it. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through its start-up lifecycle before the first settle.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        settle();
        return controller.get();
    }

    /** Opens the activity that `from` started last, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // Takes the next recorded started intent and fails when there is none or it names another
        // class.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to open, got " + next);
        }
        return open(expected, next);
    }

    /** Plays one guess-popular game to its end through the stand-in's endpoints: player 1 scores score1, player 2 score2. */
    public static void playStoredGame(Backend backend, Store.User player1, Store.User player2, int score1, int score2)
            throws Exception {
        // Creates the game with player 1 as user_ai and player 2 as the opponent, then sends each
        // player's score in turn, using the game_id from the first reply.
        String game = postToBackend(backend, "a_new_guess_popular.php",
                new JSONObject().put("user_ai", player1.ai).put("opponent_ai", player2.ai)).getString("game_id");
        postToBackend(backend, "a_send_guess_popular_result_user_1.php",
                new JSONObject().put("game_id", game).put("user_ai", player1.ai).put("user_1_correct", score1));
        postToBackend(backend, "a_send_guess_popular_result_user_2.php", new JSONObject().put("game_id", game)
                .put("user_ai_1", player1.ai).put("user_ai_2", player2.ai).put("user_2_correct", score2));
    }

    private static JSONObject postToBackend(Backend backend, String name, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.baseUrl() + name).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The whole reply is read and parsed as one JSON object.
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Makes u the app's user as Start and MainActivity leave it: "u", the key encrypted under "uaie", a gender, Start.username. */
    public static Store.User logIn(Store.User u) throws GeneralSecurityException {
        // commit() writes synchronously, so screens opened next read these values; the user_ai is
        // stored AESCrypt-encrypted under "uaie", and the gender is set to "m".
        RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", 0).edit().putString("u", u.id)
                .putString("uaie", AESCrypt.encrypt("uai", u.ai)).putString("g", "m").commit();
        Start.username = u.username;
        return u;
    }

    /** Stores gender g as MainActivity does, runs the app's start and opens Vote from SelectMode's classic button. */
    public static Vote voteFromStart(String g) {
        // Overwrites the "g" value that logIn set.
        RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", 0).edit().putString("g", g).commit();
        // Opens Start with a launch intent and follows it to SelectMode, then uses the classic
        // button to reach Vote.
        SelectMode mode = follow(open(Start.class, new Intent(Intent.ACTION_MAIN)), SelectMode.class);
        mode.findViewById(R.id.buttonSelectClassic).performClick();
        return follow(mode, Vote.class);
    }
}
