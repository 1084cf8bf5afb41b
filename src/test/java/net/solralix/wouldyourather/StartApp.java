/*
 * Drives the app from its launch intent through every screen it opens in turn. For each screen it
 * prints the class name, the texts of its visible text views and the latest toast. Each screen's
 * next started intent is resolved by class name and opened, so the walk ends at the first screen
 * that starts nothing.
 */
package net.solralix.wouldyourather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README), not part of the test run: starts the backend stand-in, launches the
 * real Start activity as a phone would, and prints each screen that opens with its visible texts.
 */
public class StartApp extends BackendTest {

    @Test
    public void run() throws Exception {
        Activity screen = open(Start.class, new Intent(Intent.ACTION_MAIN));
        while (screen != null) {
            StringBuilder texts = new StringBuilder();
            collect(screen.getWindow().getDecorView(), texts);
            System.out.println("== " + screen.getClass().getSimpleName() + texts);
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
            }
            // Only the first intent the screen started is followed, so a screen that starts
            // several activities continues the walk with that first one.
            Intent next = shadowOf(screen).getNextStartedActivity();
            screen = next == null ? null : open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        }
    }

    private static void collect(View view, StringBuilder texts) {
        // An invisible or gone view is skipped with its whole subtree, so no text inside a hidden
        // layout is printed, even where the children themselves are visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n   ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
