package net.solralix.wouldyourather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.TextView;

import backend.Store;
import com.scottyab.aescrypt.AESCrypt;
import net.solralix.wouldyourather.network.AppUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class StartJobsTest extends BackendTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = context.getSharedPreferences("Preferences", 0);

    @Test
    public void newUserStartsChoosesAGenderAndVotesOnAServedQuestion() throws Exception {
        Start start = open(Start.class, new Intent(Intent.ACTION_MAIN));

        Store.User user = backend.store.users.get(preferences.getString("u", ""));
        assertEquals(user.username, Start.username);
        // The user's ai is kept only in encrypted form under "uaie". The stored text differs from
        // the ai, decrypts to it with the key "uai", and AppUtils.getUserAi returns the plain
        // value.
        String stored = preferences.getString("uaie", "");
        assertNotEquals(user.ai, stored);
        assertEquals(user.ai, AESCrypt.decrypt("uai", stored));
        assertEquals(user.ai, AppUtils.getUserAi(preferences));

        MainActivity main = follow(start, MainActivity.class);
        // The women button stores "w" under "g"; later screens read that key for the gender.
        main.findViewById(R.id.buttonSelectGenderWomen).performClick();
        assertEquals("w", preferences.getString("g", ""));

        SelectMode mode = follow(main, SelectMode.class);
        mode.findViewById(R.id.buttonSelectClassic).performClick();
        Vote vote = follow(mode, Vote.class);

        String shown = ((TextView) vote.findViewById(R.id.textViewOption1)).getText().toString();
        assertTrue(backend.store.questions.stream().anyMatch(q -> q.option1.equals(shown)));
    }

    @Test
    public void returningUserGoesStraightToSelectMode() {
        // With "g" already set, Start's next screen is SelectMode instead of the gender choice in
        // MainActivity.
        preferences.edit().putString("g", "m").commit();
        Start start = open(Start.class, new Intent(Intent.ACTION_MAIN));
        follow(start, SelectMode.class);
    }

    @Test
    public void offlineStartShowsTheToastAndStays() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the default network and the active network info are switched off, so Start sees no
        // connection at all.
        shadowOf(connectivity).setDefaultNetworkActive(false);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Start start = open(Start.class, new Intent(Intent.ACTION_MAIN));

        assertEquals(context.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(start).getNextStartedActivity());
        assertFalse(start.isFinishing());
        assertTrue(backend.store.users.isEmpty());
    }

    @Test
    public void failedFetchShowsTheErrorAndOpensNoNextScreen() {
        // A reply whose result is 0 counts as a failed fetch. Start shows the error toast, starts
        // nothing and finishes itself, unlike the offline case, where it stays open.
        backend.on("a_get_info.php", call -> new JSONObject().put("result", 0));

        Start start = open(Start.class, new Intent(Intent.ACTION_MAIN));

        assertEquals(context.getString(R.string.error_please_try_again), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(start).getNextStartedActivity());
        assertTrue(start.isFinishing());
    }
}
