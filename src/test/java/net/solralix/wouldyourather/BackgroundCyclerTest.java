/*
 * Checks that BackgroundCycler, started on a bare View with AppUtils.shuffledGradients(), sets a
 * two-layer TransitionDrawable as the background, replaces it with another drawable within 13
 * seconds of main-looper time, and leaves it alone after stop().
 */
package net.solralix.wouldyourather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import net.solralix.wouldyourather.network.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundCyclerTest {

    @Test
    public void crossFadesTheBackgroundUntilStopped() {
        View view = new View(RuntimeEnvironment.getApplication());
        BackgroundCycler cycler = new BackgroundCycler(view, AppUtils.shuffledGradients());

        cycler.start();
        Drawable first = view.getBackground();
        assertTrue(first instanceof TransitionDrawable);
        assertEquals(2, ((TransitionDrawable) first).getNumberOfLayers());

        // idleFor moves Robolectric's paused main-looper clock forward and runs whatever was
        // posted in that span, so the cycle's next step fires with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        Drawable second = view.getBackground();
        assertNotSame(first, second);

        cycler.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // Compared by identity: even one new drawable set during the 60 idle seconds after stop()
        // fails this, however similar it looks.
        assertSame(second, view.getBackground());
    }
}
