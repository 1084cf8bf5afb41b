/*
 * Drives the Profile and Settings screens through Robolectric against the test backend's store.
 * Each test seeds users, questions and stored games, taps views, and then checks what the screens
 * show and what ends up in the store, in Start's static fields or in shared preferences. Every
 * test logs in me before it opens a screen, and Start's country fields are reset around every test
 * because these screens write them. The static helpers for list rows, texts, visibilities and the
 * latest toast or dialog are imported by the other job tests. Wherever a tap's effect is checked
 * in the store, settle() is called before the check.
 */
package net.solralix.wouldyourather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.Store;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the Profile and Settings screens (issue 11), against the backend stand-in. */
public class ProfileJobsTest extends BackendTest {

    /**
     * The logged-in player, whose own profile shows owner controls such as edit, settings, upload
     * and delete.
     */
    private Store.User me;
    /**
     * A second player who is never logged in: their profile, games, questions and username give
     * the not-own cases.
     */
    private Store.User other;

    @Before
    public void logIn() throws Exception {
        other = backend.store.userFor("other-device");
        me = logIn(backend.store.userFor("my-device"));
        // The reset also runs here, so every test starts from the same Start values whatever ran
        // before it.
        restoreStart();
    }

    /** Start's country settings as the other tests find them; Profile and Settings change them. */
    @After
    public void restoreStart() {
        // Start keeps these as static fields, which outlive a single screen, so a country chosen
        // in one test would otherwise leak into the next.
        Start.showCountry = 1;
        Start.countryName = "";
        Start.countryUrl = "";
    }

    /** The own profile as Vote's profile tab opens it. */
    private Profile openOwn() {
        // Only the user id and username are passed, with no country or zodiac extras, unlike
        // openOther.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Profile.class);
        intent.putExtra("userIdProfile", me.id);
        intent.putExtra("usernameProfile", Start.username);
        return open(Profile.class, intent);
    }

    /** Another player's profile as a comment row opens it. */
    private Profile openOther() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Profile.class);
        intent.putExtra("userIdProfile", other.id);
        intent.putExtra("usernameProfile", other.username);
        // The country extras say to show the country, with id "0" and an empty name and URL, so
        // the other player's profile opens with no chosen country.
        intent.putExtra("showCountryProfile", "1");
        intent.putExtra("countryIdProfile", "0");
        intent.putExtra("countryNameProfile", "");
        intent.putExtra("countryUrlProfile", "");
        intent.putExtra("isOpenedFromZodiacSigns", false);
        return open(Profile.class, intent);
    }

    /** The row at position of a list, laid out as on a tall screen. */
    static View row(ListView list, int position) {
        // The list is measured and laid out at exactly 480 by 4000 pixels so that the rows under
        // test exist as child views. A row that falls below 4000 pixels would have no child view.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // getChildAt counts from the first visible row, so the adapter position is shifted by
        // getFirstVisiblePosition; with nothing scrolled, position 0 is child 0.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * A shortcut for list screens, which lay out their own ListView through the helper above.
     */
    static View row(ListActivity screen, int position) {
        return row(screen.getListView(), position);
    }

    /**
     * Searches the whole window's decor view, so ids inside any part of the activity's layout are
     * found.
     */
    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static String text(View parent, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if no
        // view has that id under the parent.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static int visibility(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    static int visibility(View parent, int id) {
        return parent.findViewById(id).getVisibility();
    }

    /**
     * Returns only the latest toast's text, so each check reads the toast of the action just
     * before it.
     */
    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Returns the dialog shown most recently, which is how the tests reach the visibility, report,
     * username, country and feedback dialogs right after a tap opens them.
     */
    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Types text into the dialog's editText and taps its button. */
    static void send(Dialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.editText)).setText(text);
        // The text is set before the click, so the button's handler reads the new text from the
        // field.
        dialog.findViewById(R.id.button).performClick();
    }

    private Store.Question upload(Store.User user) {
        // Every uploaded question has the same options "sing" and "dance" in "en"; tests that read
        // the share text or the row labels rely on these words.
        return backend.store.addQuestion("sing", "dance", "en", user.id);
    }

    private static SharedPreferences preferences() {
        // The "Preferences" file opened in private mode, where the tests read "mq", "tocg" and
        // "tormwo". The "rgn" switch is read from the default preferences instead.
        return RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
    }

    // Profile

    @Test
    public void ownProfileShowsTotalsAndUploadedQuestions() throws Exception {
        // The totals are asked for with the user key from "uaie", read with the password "uai" (GAPS 7).
        me.votes = 4;
        // The arguments run as first player, second player, then their scores, so me wins 3 to 1.
        // This single stored game is why the total games figure below reads "1".
        playStoredGame(backend, me, other, 3, 1);
        Store.Question q = upload(me);
        // votes("all") hands back the question's live tally array, so writing into it seeds the
        // counts shown in the row.
        q.votes("all")[0] = 1;
        q.votes("all")[1] = 2;

        Profile profile = openOwn();

        assertEquals(me.username, text(profile, R.id.textViewUsername));
        assertEquals(View.VISIBLE, visibility(profile, R.id.linearLayoutProfileInfo));
        // The question holds 1 + 2 = 3 votes, but the figure reads "4" from me.votes, so total
        // votes come from the user record and are not summed from the questions.
        assertEquals("4", text(profile, R.id.textViewTotalVotesNumber));
        assertEquals("1", text(profile, R.id.textViewTotalGamesNumber));
        assertEquals(View.VISIBLE, visibility(profile, R.id.linearLayoutUpload));
        View question = row(profile, 0);
        assertEquals("sing", text(question, R.id.textViewOption1));
        assertEquals("dance", text(question, R.id.textViewOption2));
        assertEquals("" + q.number, text(question, R.id.textViewQuestionNumber));
        // One vote gives the singular "1 vote" and two give the plural "2 votes".
        assertEquals("1 vote", text(question, R.id.textViewOption1Votes));
        assertEquals("2 votes", text(question, R.id.textViewOption2Votes));
        assertEquals("Public", text(question, R.id.textViewChangeVisibility));
        assertEquals(View.VISIBLE, visibility(question, R.id.imageViewDelete));
        // On the owner's own question, delete is shown and report is hidden; the other-player test
        // checks the opposite.
        assertEquals(View.GONE, visibility(question, R.id.imageViewReportQuestion));
    }

    @Test
    public void otherPlayersProfileShowsGameFiguresAndNoOwnerControls() throws Exception {
        // other beats me 3 to 1, then draws 2 to 2, so other's figures read won 1, drawn 1, lost
        // 0, and with the most wins other ranks 1.
        playStoredGame(backend, other, me, 3, 1);
        playStoredGame(backend, me, other, 2, 2);
        upload(other);

        Profile profile = openOther();

        assertEquals(other.username, text(profile, R.id.textViewUsername));
        assertEquals(View.VISIBLE, visibility(profile, R.id.linearLayoutGamesInfo));
        assertEquals("1", text(profile, R.id.textViewWonNumber));
        assertEquals("1", text(profile, R.id.textViewDrawnNumber));
        assertEquals("0", text(profile, R.id.textViewLostNumber));
        assertEquals("1", text(profile, R.id.textViewRankNumber));
        // On another player's profile, the totals block and every owner control are hidden, and
        // only the games block is shown.
        assertEquals(View.GONE, visibility(profile, R.id.linearLayoutProfileInfo));
        assertEquals(View.GONE, visibility(profile, R.id.imageButtonEdit));
        assertEquals(View.GONE, visibility(profile, R.id.imageButtonSettings));
        assertEquals(View.GONE, visibility(profile, R.id.linearLayoutUpload));
        View question = row(profile, 0);
        assertEquals("sing", text(question, R.id.textViewOption1));
        assertEquals(View.VISIBLE, visibility(question, R.id.imageViewReportQuestion));
        assertEquals(View.GONE, visibility(question, R.id.imageViewDelete));
        // Vote counts and the visibility switch belong to the owner only, so they are gone from
        // another player's row.
        assertEquals(View.GONE, visibility(question, R.id.textViewOption1Votes));
        assertEquals(View.GONE, visibility(question, R.id.linearLayoutVisibility));
    }

    @Test
    public void visibilityDialogMakesOwnQuestionOnlyByNumberThenPublic() {
        Store.Question q = upload(me);
        Profile profile = openOwn();

        // The tap opens a dialog with the visibility choices, and dialog() picks it up straight
        // away.
        row(profile, 0).findViewById(R.id.linearLayoutVisibility).performClick();
        dialog().findViewById(R.id.buttonOnlyByNumber).performClick();
        settle();

        assertFalse(q.visible);
        assertEquals(profile.getString(R.string.changed), toast());
        // The label is read from a newly followed Profile, so the check sees the state that was
        // stored rather than a label changed in place on the old screen.
        Profile reloaded = follow(profile, Profile.class);
        assertEquals("Only by number", text(row(reloaded, 0), R.id.textViewChangeVisibility));
        row(reloaded, 0).findViewById(R.id.linearLayoutVisibility).performClick();
        dialog().findViewById(R.id.buttonPublic).performClick();
        settle();
        assertTrue(q.visible);
    }

    @Test
    public void deleteRemovesOwnQuestion() {
        Store.Question q = upload(me);
        Profile profile = openOwn();

        // The delete tap needs no confirmation dialog here: the question is gone from the store
        // and the old Profile is finishing.
        row(profile, 0).findViewById(R.id.imageViewDelete).performClick();
        settle();

        assertNull(backend.store.question(q.id));
        assertTrue(profile.isFinishing());
        Profile reloaded = follow(profile, Profile.class);
        // With its only question deleted, the reloaded profile shows the empty message and hides
        // the list.
        assertEquals(View.VISIBLE, visibility(reloaded, R.id.linearLayoutNoUploadedQuestion));
        assertEquals(View.GONE, visibility(reloaded, R.id.linearLayoutListView));
    }

    @Test
    public void reportSendsTheReasonForAnotherPlayersQuestion() {
        Store.Question q = upload(other);
        Profile profile = openOther();

        row(profile, 0).findViewById(R.id.imageViewReportQuestion).performClick();
        // The reason is typed with a space on each side, and the stored report is "offensive", so
        // the reason is trimmed before it is sent.
        send(dialog(), " offensive ");
        settle();

        assertEquals(List.of("offensive"), q.reports);
        assertEquals(profile.getString(R.string.reported), toast());
    }

    @Test
    public void playIconOpensTheQuestionByNumber() {
        Store.Question q = upload(me);
        Profile profile = openOwn();

        row(profile, 0).findViewById(R.id.imageViewPlay).performClick();

        Question question = follow(profile, Question.class);
        assertEquals("" + q.number, question.getIntent().getStringExtra("questionNumber"));
        assertEquals("sing", text(question, R.id.textViewOption1));
        assertEquals("dance", text(question, R.id.textViewOption2));
    }

    @Test
    public void shareIconSharesTheQuestionText() {
        Store.Question q = upload(me);
        // Seeds 5 and 2, which the share text below reads back as "5 would rather sing and 2 would
        // rather dance".
        q.votes("all")[0] = 5;
        q.votes("all")[1] = 2;
        Profile profile = openOwn();

        row(profile, 0).findViewById(R.id.imageViewShare).performClick();

        // The share goes out as a chooser, with the plain-text send intent carried in its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Would you rather sing or dance? 5 would rather sing and 2 would rather dance. Question number: "
                + q.number + ". https://play.google.com/store/apps/details?id=net.solralix.wouldyourather",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void changeUsernameShowsAndStoresTheNewName() {
        Profile profile = openOwn();

        profile.findViewById(R.id.imageButtonEdit).performClick();
        send(dialog(), "Skipper7");
        settle();

        assertEquals("Skipper7", me.username);
        assertEquals("Skipper7", Start.username);
        assertEquals("Skipper7", text(profile, R.id.textViewUsername));
        assertEquals(profile.getString(R.string.changed), toast());
    }

    @Test
    public void changeUsernameRefusesEmptyAndInvalidNamesThenATakenOne() {
        String name = me.username;
        Profile profile = openOwn();
        profile.findViewById(R.id.imageButtonEdit).performClick();
        Dialog dialog = dialog();

        // Each pair holds a typed name and the toast it must give. Upper-casing the current name
        // still counts as the same name, so the comparison ignores case. "ab" has 2 characters and
        // fails the more-than-2 rule. The 21 letters a to u exceed the 20 maximum, and the space
        // fails the letters-and-numbers rule.
        String[][] refused = {
                {"", profile.getString(R.string.enter_new_username)},
                {name.toUpperCase(), "New username is the same as the old username."},
                {"ab", "Username need to have more than 2 characters."},
                {"abcdefghijklmnopqrstu", "Username can have a maximum of 20 characters."},
                {"ann b", "Username can have only letters and numbers."}};
        for (String[] attempt : refused) {
            send(dialog, attempt[0]);
            settle();
            assertEquals(attempt[1], toast());
            // A refused name leaves the same dialog open, which is why one dialog serves every
            // attempt in the loop.
            assertTrue(dialog.isShowing());
        }
        // The other player's name in upper case is refused as taken, so the check for taken names
        // also ignores case.
        send(dialog, other.username.toUpperCase());
        settle();

        assertEquals("This username is already taken.", toast());
        // After every refusal, the store and the screen still show the original name.
        assertEquals(name, me.username);
        assertEquals(name, text(profile, R.id.textViewUsername));
    }

    @Test
    public void flagOpensTheCountriesAndStoresTheChosenOne() {
        // Seeds the current country as id "1", named Croatia, with its flag under the backend's
        // base URL, so the flag view is shown and can be tapped.
        me.countryId = "1";
        Start.countryName = "Croatia";
        Start.countryUrl = backend.baseUrl() + "img/flags/hr.png";
        Profile profile = openOwn();
        assertEquals(View.VISIBLE, visibility(profile, R.id.imageViewCountry));

        profile.findViewById(R.id.imageViewCountry).performClick();
        settle();
        Dialog countries = dialog();
        // Country rows are 0-based and ids start at "1": position 1 is Germany with id "2", and in
        // the Settings test position 2 is Spain with id "3".
        View germany = row((ListView) countries.findViewById(R.id.listViewCountries), 1);
        assertEquals("Germany", text(germany, R.id.textViewCountry));
        germany.findViewById(R.id.textViewCountry).performClick();
        settle();

        // One tap updates the user record, Start's name and flag URL, closes the country dialog
        // and shows the changed toast.
        assertEquals("2", me.countryId);
        assertEquals("Germany", Start.countryName);
        assertEquals(backend.baseUrl() + "img/flags/de.png", Start.countryUrl);
        assertFalse(countries.isShowing());
        assertEquals(profile.getString(R.string.changed), toast());
    }

    @Test
    public void settingsAndUploadOpenFromOwnProfile() {
        Profile profile = openOwn();

        profile.findViewById(R.id.imageButtonSettings).performClick();
        follow(profile, Settings.class);
        profile.findViewById(R.id.linearLayoutUpload).performClick();
        follow(profile, Upload.class);
        assertTrue(profile.isFinishing());
    }

    @Test
    public void withoutAUserIdTheProfileShowsTheErrorAndCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Profile.class);
        // a finishing activity is not resumed
        ActivityController<Profile> controller = Robolectric.buildActivity(Profile.class, intent.putExtra("usernameProfile", other.username)).create();
        // Only create() has run, so the activity is checked while it is still in that state.
        Profile profile = controller.get();

        // Without userIdProfile, the Profile finishes during creation and shows the error toast.
        assertTrue(profile.isFinishing());
        assertEquals(profile.getString(R.string.error_please_try_again), toast());
        // The controller was built here rather than through open(), so this test destroys the
        // activity itself.
        controller.destroy();
    }

    // Settings, opened from the own profile with no extras

    private Settings openSettings() {
        return open(Settings.class, new Intent(RuntimeEnvironment.getApplication(), Settings.class));
    }

    @Test
    public void settingsChoosesTheCountry() {
        Settings settings = openSettings();

        settings.findViewById(R.id.textViewSelectCountry).performClick();
        settle();
        Dialog countries = dialog();
        row((ListView) countries.findViewById(R.id.listViewCountries), 2).findViewById(R.id.textViewCountry).performClick();
        settle();

        assertEquals("3", me.countryId);
        assertEquals("Spain", text(settings, R.id.textViewSelectedCountry));
        assertEquals("Spain", Start.countryName);
        assertEquals(backend.baseUrl() + "img/flags/es.png", Start.countryUrl);
        assertFalse(countries.isShowing());
        assertEquals(settings.getString(R.string.changed), toast());
    }

    @Test
    public void settingsHidesThenShowsTheCountry() {
        Settings settings = openSettings();
        View box = settings.findViewById(R.id.checkBoxDoNotShowCountry);

        // The checkbox is a toggle: the first tap hides the country, setting showCountry to false
        // and Start.showCountry to 0, and the second tap sets them back to true and 1.
        box.performClick();
        settle();
        assertFalse(me.showCountry);
        assertEquals(0, Start.showCountry);
        assertEquals("Set.", toast());
        box.performClick();
        settle();
        assertTrue(me.showCountry);
        assertEquals(1, Start.showCountry);
    }

    @Test
    public void settingsAsksForMostlyMildQuestionsOnlyWhenTheModeShowsIt() {
        Settings settings = openSettings();

        settings.findViewById(R.id.checkBoxMostMildQuestions).performClick();
        settle();

        assertTrue(me.mild);
        // The default passed to getString is the opposite of the expected value, so a key that was
        // never written fails the check. The same holds for the later preference checks.
        assertEquals("1", preferences().getString("mq", "0"));
        assertEquals("Restart the game to take effect.", toast());
        // With showMode at 0, a newly opened Settings hides the mild-questions checkbox. The
        // finally block sets showMode back to 1 even when the assertion fails, so later tests are
        // unaffected.
        Start.showMode = 0;
        try {
            assertEquals(View.GONE, visibility(openSettings(), R.id.checkBoxMostMildQuestions));
        } finally {
            Start.showMode = 1;
        }
    }

    @Test
    public void settingsTurnsGameNotificationsOffThenOn() {
        Settings settings = openSettings();
        View box = settings.findViewById(R.id.checkBoxTurnOffGameNotifications);
        // This switch is stored in the app's default shared preferences under "rgn", not in the
        // "Preferences" file the other switches use.
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

        box.performClick();
        settle();
        assertFalse(me.gameNotifications);
        assertEquals("0", defaults.getString("rgn", "1"));
        box.performClick();
        settle();
        assertTrue(me.gameNotifications);
        assertEquals("1", defaults.getString("rgn", "0"));
    }

    @Test
    public void settingsStoresTheGradientAndResultsSwitchesWhereTheScreensReadThem() {
        Settings settings = openSettings();

        settings.findViewById(R.id.checkBoxTurnOffColorGradient).performClick();
        // the header stops cycling gradients and shows the plain colour
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Drawable header = settings.findViewById(R.id.linearLayoutTop).getBackground();
            assertNull(((GradientDrawable) ((TransitionDrawable) header).getDrawable(0)).getColors());
        }
        settings.findViewById(R.id.checkBoxTurnOffResultsMenWomenOther).performClick();

        assertEquals("1", preferences().getString("tocg", "0"));
        assertEquals("1", preferences().getString("tormwo", "0"));
        // A newly opened Settings reads the stored "1" values back, so both boxes start checked.
        Settings again = openSettings();
        assertTrue(((CheckBox) again.findViewById(R.id.checkBoxTurnOffColorGradient)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.checkBoxTurnOffResultsMenWomenOther)).isChecked());
        // Unticking the boxes writes "0" at once: the preference checks follow the clicks with no
        // settle() in between.
        again.findViewById(R.id.checkBoxTurnOffColorGradient).performClick();
        again.findViewById(R.id.checkBoxTurnOffResultsMenWomenOther).performClick();
        assertEquals("0", preferences().getString("tocg", "1"));
        assertEquals("0", preferences().getString("tormwo", "1"));
    }

    @Test
    public void feedbackRefusesEmptyTextThenSendsIt() {
        Settings settings = openSettings();
        settings.findViewById(R.id.textViewSendFeedback).performClick();
        Dialog feedback = dialog();

        // Text made only of spaces counts as empty: it gives the enter-feedback toast and leaves
        // the dialog open.
        send(feedback, "   ");
        assertEquals(settings.getString(R.string.enter_feedback), toast());
        assertTrue(feedback.isShowing());
        send(feedback, " More questions please ");
        settle();

        // Exactly one feedback entry is stored. Its text has the spaces trimmed, and it carries
        // me.ai under "user_ai".
        assertEquals(1, backend.vote.feedback.size());
        assertEquals("More questions please", backend.vote.feedback.get(0).optString("feedback"));
        assertEquals(me.ai, backend.vote.feedback.get(0).optString("user_ai"));
        assertFalse(feedback.isShowing());
        assertEquals(settings.getString(R.string.sent), toast());
    }
}
