/*
 * Drives SelectZodiacSign through the app's own navigation: a stored gender makes Start open
 * SelectMode, and the zodiac button there leads to the sign picker. Picking a sign writes its
 * lowercase code under "zs", finishes the picker and opens VoteZodiacSigns on the first question.
 * When the picker opens, a stored code that names a known sign skips it the same way, while an
 * unknown code leaves it open. The backend's showZodiacSigns flag decides whether SelectMode
 * offers this path at all or goes straight on to Vote.
 */
package net.solralix.wouldyourather.zodiac_signs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import net.solralix.wouldyourather.BackendTest;
import net.solralix.wouldyourather.R;
import net.solralix.wouldyourather.SelectMode;
import net.solralix.wouldyourather.Start;
import net.solralix.wouldyourather.Vote;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** SelectZodiacSign's jobs, reached from Start and SelectMode as a user reaches it. */
public class SelectZodiacSignJobsTest extends BackendTest {

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", 0);
    }

    /** Start with a gender stored, then SelectMode, as the app opens them. */
    private SelectMode selectMode() {
        prefs().edit().putString("g", "w").commit();
        // ACTION_MAIN starts Start the way a launcher does.
        return follow(open(Start.class, new Intent(Intent.ACTION_MAIN)), SelectMode.class);
    }

    @Test
    public void pickingASignStoresItAndOpensVoteZodiacSigns() {
        SelectMode mode = selectMode();
        mode.findViewById(R.id.buttonSelectZodiacSigns).performClick();
        SelectZodiacSign select = follow(mode, SelectZodiacSign.class);
        assertFalse(select.isFinishing());
        select.findViewById(R.id.buttonSelectLeo).performClick();
        assertEquals("leo", prefs().getString("zs", ""));
        assertTrue(select.isFinishing());
        VoteZodiacSigns vote = follow(select, VoteZodiacSigns.class);
        // "be able to fly" is question 1's first option, so the first zodiac question served is
        // question 1.
        assertEquals("be able to fly", ((TextView) vote.findViewById(R.id.textViewOption1)).getText().toString());
    }

    @Test
    public void withTheZodiacSettingOffSelectModeGoesToVote() {
        // Set before selectMode() runs Start, so the changed value is what the app receives when
        // it opens.
        backend.start.showZodiacSigns = false;
        SelectMode mode = selectMode();
        Intent next = shadowOf(mode).getNextStartedActivity();
        if (next.getComponent() == null) {
            // the notification permission request, started after Vote
            next = shadowOf(mode).getNextStartedActivity();
        }
        assertEquals(Vote.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aValidStoredSignGoesStraightOn() {
        prefs().edit().putString("zs", "virgo").commit();
        SelectZodiacSign select = open(SelectZodiacSign.class, new Intent(RuntimeEnvironment.getApplication(), SelectZodiacSign.class));
        assertTrue(select.isFinishing());
        follow(select, VoteZodiacSigns.class);
    }

    @Test
    public void anUnknownStoredCodeCountsAsNone() {
        // "dragon" is no sign, so it must be handled like an empty value.
        prefs().edit().putString("zs", "dragon").commit();
        SelectZodiacSign select = open(SelectZodiacSign.class, new Intent(RuntimeEnvironment.getApplication(), SelectZodiacSign.class));
        assertFalse(select.isFinishing());
        // Nothing is started, so the picker waits for a tap.
        assertNull(shadowOf(select).getNextStartedActivity());
    }
}
