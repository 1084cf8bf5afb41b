/*
 * Shows MessageDialog over a bare Robolectric activity and reads its views by id. The
 * constructor's three strings go to the title, the description and the button in that order, and
 * the final boolean decides whether the icon is drawn. Tapping the button must dismiss the dialog.
 */
package net.solralix.wouldyourather.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.solralix.wouldyourather.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest {

    @Test
    public void showsTitleTextAndButtonAndClosesOnTheTap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MessageDialog dialog = new MessageDialog(activity, "Votes", "Vote to see", "OK", false);
        dialog.show();

        assertEquals("Votes", ((TextView) dialog.findViewById(R.id.textViewTitle)).getText().toString());
        assertEquals("Vote to see", ((TextView) dialog.findViewById(R.id.textViewDescription)).getText().toString());
        Button button = dialog.findViewById(R.id.button);
        assertEquals("OK", button.getText().toString());
        // With false the icon is removed from the layout (GONE), not just hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.imageButtonIcon).getVisibility());

        button.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void iconShowsWhenAsked() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MessageDialog dialog = new MessageDialog(activity, "t", "d", "b", true);
        dialog.show();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.imageButtonIcon).getVisibility());
        // With true the icon is visible and its counterpart stays INVISIBLE, so the counterpart
        // keeps its space without being drawn.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.imageButtonIconHidden).getVisibility());
    }
}
