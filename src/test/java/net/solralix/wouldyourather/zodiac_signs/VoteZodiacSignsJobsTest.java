/*
 * Exercises VoteZodiacSigns against the backend for a user logged in through Start with gender "w"
 * and sign "leo". Each test opens the screen, taps views by id, settles queued work and then
 * checks both the screen and the backend store: votes per sign, per gender and overall, ratings
 * and reports per question, uploaded questions and feedback. Preferences carry state between
 * screens and reopenings: "opened_vote_ac" skips the first-visit info, "vq" holds the voted ids
 * encrypted, "r" records the rate prompt's answer and "sel_ques_lang" the chosen language. The
 * rate prompt tests change static fields on Start, which the @After method resets.
 */
package net.solralix.wouldyourather.zodiac_signs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.scottyab.aescrypt.AESCrypt;

import java.time.Duration;
import java.util.List;

import backend.Store;
import net.solralix.wouldyourather.BackendTest;
import net.solralix.wouldyourather.Chats;
import net.solralix.wouldyourather.Comments;
import net.solralix.wouldyourather.Game;
import net.solralix.wouldyourather.Notifications;
import net.solralix.wouldyourather.Profile;
import net.solralix.wouldyourather.R;
import net.solralix.wouldyourather.Search;
import net.solralix.wouldyourather.ShareQuestionWithPlayers;
import net.solralix.wouldyourather.Start;
import net.solralix.wouldyourather.Upload;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** VoteZodiacSigns' jobs, for a user logged in by Start with the sign "leo" stored. */
public class VoteZodiacSignsJobsTest extends BackendTest {

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", 0);
    }

    /** Runs Start as the app does for a user with a gender and the sign "leo" stored. */
    private void login() {
        prefs().edit().putString("g", "w").putString("zs", "leo").commit();
        // Start must run first: it leaves the user id under "u", which user() looks up, and a key
        // under "uaie", without which the screen closes, as the last test shows.
        open(Start.class, new Intent(Intent.ACTION_MAIN));
    }

    /** Opens the screen as SelectZodiacSign does (no extras). */
    private VoteZodiacSigns reopen() {
        return open(VoteZodiacSigns.class, new Intent(RuntimeEnvironment.getApplication(), VoteZodiacSigns.class));
    }

    /** Logs in and opens the screen past its first-visit info. */
    private VoteZodiacSigns openVote() {
        // Set before login so the first-visit dialog never appears and
        // ShadowDialog.getLatestDialog() later returns the dialog the test itself opened.
        prefs().edit().putInt("opened_vote_ac", 1).commit();
        login();
        return reopen();
    }

    /** Puts back Start's rate settings (the stand-in's defaults) that the rate prompt tests change, for later test classes. */
    @After
    public void restoreRateSettings() {
        Start.showRateEvery = 12;
        Start.showRateToSeeEvery = 0;
        Start.showRateSession = 1;
    }

    private Store.User user() {
        // Looks the user up by the id stored under "u", so it only finds one after login has run.
        return backend.store.users.get(prefs().getString("u", ""));
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Each click is followed by settle() so the checks see the state after the click's queued
        // work.
        settle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** Types into the latest dialog's EditText and clicks its button. */
    private static Dialog send(String text) {
        // Takes whichever dialog was shown last, so send must come right after the click that
        // opened the dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(text);
        dialog.findViewById(R.id.button).performClick();
        settle();
        return dialog;
    }

    @Test
    public void theUsersSignIsSentOnce() {
        VoteZodiacSigns vote = openVote();
        // The sign is sent when the screen first opens.
        assertEquals("leo", user().zodiacSign);
        vote.finish();
        prefs().edit().putString("zs", "aries").commit();
        reopen();
        // Reopening with "aries" stored leaves the server's sign at "leo", so the sign is sent
        // only once.
        assertEquals("leo", user().zodiacSign);
    }

    @Test
    public void voteShowsTheSplitWithTheTwelveSigns() {
        // Sets known counts on question 1, as option 1/option 2: aries 2/1, leo 0/1, pisces 1/1.
        Store.Question q = backend.store.question(1);
        q.votes("aries")[0] = 2;
        q.votes("aries")[1] = 1;
        q.votes("leo")[1] = 1;
        q.votes("pisces")[0] = 1;
        q.votes("pisces")[1] = 1;
        VoteZodiacSigns vote = openVote();
        click(vote, R.id.linearLayoutBlueOption);
        assertEquals(View.GONE, shown(vote, R.id.linearLayoutWouldYouRather));
        assertEquals(View.VISIBLE, shown(vote, R.id.linearLayoutWouldYouRatherResult));
        assertEquals(View.VISIBLE, shown(vote, R.id.imageButtonSelectedOption1));
        // Worked example: the blue vote as leo makes leo 1/1, so option 1 has 2+1+1 = 4 and option
        // 2 has 1+1+1 = 3, 7 in all; 4/7 = 57.1% shows as 57% and option 2 as 43%, so the two add
        // up to 100.
        assertEquals("57%", text(vote, R.id.textViewResultProgressBar));
        assertEquals("57% (4 votes)", text(vote, R.id.textViewOption1Percentage));
        assertEquals("43% (3 votes)", text(vote, R.id.textViewOption2Percentage));
        assertEquals("7 votes", text(vote, R.id.textViewTotalVotes));
        assertEquals("Aries\n3 votes", text(vote, R.id.textViewResultAries));
        // Aries has 2 of its 3 votes on option 1; 66.7% shows as 66%, so the sign bars cut the
        // fraction down rather than round it.
        assertEquals("66%", text(vote, R.id.textViewResultProgressBarAries));
        assertEquals("Leo\n2 votes", text(vote, R.id.textViewResultLeo));
        assertEquals("50%", text(vote, R.id.textViewResultProgressBarLeo));
        assertEquals("Taurus\n0 votes", text(vote, R.id.textViewResultTaurus));
        assertEquals("Pisces\n2 votes", text(vote, R.id.textViewResultPisces));
        // The one vote is counted under the sign, under the gender "women" and under "all"; since
        // "all" holds only this vote, the total of 7 comes from adding the sign counts, not from
        // "all".
        assertArrayEquals(new int[]{1, 1}, q.votes("leo"));
        assertArrayEquals(new int[]{1, 0}, q.votes("women"));
        assertArrayEquals(new int[]{1, 0}, q.votes("all"));
    }

    @Test
    public void nextAndSkipShowTheFollowingQuestions() {
        VoteZodiacSigns vote = openVote();
        // Tapping the second option's text also casts a vote, which brings up the result and the
        // next-question button.
        click(vote, R.id.textViewOption2);
        click(vote, R.id.imageButtonNextQuestion);
        assertEquals("live by the sea", text(vote, R.id.textViewOption1));
        assertEquals("live in the mountains", text(vote, R.id.textViewOption2));
        assertEquals(View.VISIBLE, shown(vote, R.id.linearLayoutWouldYouRather));
        assertEquals(View.GONE, shown(vote, R.id.linearLayoutWouldYouRatherResult));
        assertEquals(View.GONE, shown(vote, R.id.imageButtonSelectedOption2));
        // linearLayoutNextQuestion skips without voting and moves on to question 3.
        click(vote, R.id.linearLayoutNextQuestion);
        assertEquals("always be early", text(vote, R.id.textViewOption1));
    }

    @Test
    public void aVoteAndRatingSentAfterNextGoToTheVotedQuestion() {
        VoteZodiacSigns vote = openVote();
        // Holding the tasks keeps the vote and rating requests from running until the screen has
        // moved on to question 2.
        List<Runnable> held = holdTasks();
        click(vote, R.id.linearLayoutBlueOption);
        click(vote, R.id.imageViewRate4Stars);
        click(vote, R.id.imageButtonNextQuestion);
        held.forEach(Runnable::run);
        settle();
        // Both land on question 1 and question 2 stays untouched, so each request keeps the id of
        // the question it was made for.
        assertArrayEquals(new int[]{1, 0}, backend.store.question(1).votes("leo"));
        assertEquals(Integer.valueOf(4), backend.store.question(1).ratings.get(user().id));
        assertArrayEquals(new int[]{0, 0}, backend.store.question(2).votes("leo"));
        assertTrue(backend.store.question(2).ratings.isEmpty());
    }

    @Test
    public void aFailedQuestionFetchShowsTheError() {
        // Every fetch of the question list now returns text that is not JSON, so parsing fails.
        backend.on("a_get_multiple_questions.php", call -> "not json");
        VoteZodiacSigns vote = openVote();
        assertEquals("Error, please try again", ShadowToast.getTextOfLatestToast());
        // The question panel stays hidden when there is no question to show.
        assertEquals(View.GONE, shown(vote, R.id.linearLayoutWouldYouRather));
    }

    @Test
    public void rateStoresTheStarsOncePerResult() {
        VoteZodiacSigns vote = openVote();
        click(vote, R.id.linearLayoutRedOption);
        click(vote, R.id.imageViewRate4Stars);
        assertEquals("Rated, thank you!", ShadowToast.getTextOfLatestToast());
        assertEquals(Integer.valueOf(4), backend.store.question(1).ratings.get(user().id));
        click(vote, R.id.imageViewRate1Star);
        // The 1-star tap after the 4-star one changes nothing: there is one rating per shown
        // result.
        assertEquals(Integer.valueOf(4), backend.store.question(1).ratings.get(user().id));
    }

    @Test
    public void reportSendsTheText() {
        VoteZodiacSigns vote = openVote();
        click(vote, R.id.buttonReportQuestion);
        // Leading and trailing spaces are trimmed before sending, as the stored report shows.
        Dialog dialog = send("  not a real choice ");
        assertFalse(dialog.isShowing());
        assertEquals("Reported, thank you", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("not a real choice"), backend.store.question(1).reports);
    }

    @Test
    public void shareGoesToPlayersOrOtherApps() {
        VoteZodiacSigns vote = openVote();
        click(vote, R.id.linearLayoutBlueOption);
        click(vote, R.id.imageButtonShare);
        // Sharing outside the app goes through the system chooser, with the question and its
        // current counts in EXTRA_TEXT.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonShareOutsideApp).performClick();
        Intent chooser = shadowOf(vote).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String body = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The counts are read after the blue vote, so they include it: 1 for option 1 and 0 for
        // option 2.
        assertTrue(body, body.startsWith("Would you rather be able to fly or be invisible? 1 would rather be able to fly"
                + " and 0 would rather be invisible. Question number: 1."));
        click(vote, R.id.imageButtonShare);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonShareWithPlayers).performClick();
        Intent players = shadowOf(vote).getNextStartedActivity();
        assertEquals(ShareQuestionWithPlayers.class.getName(), players.getComponent().getClassName());
        // The question id travels as a string extra.
        assertEquals("1", players.getStringExtra("questionId"));
    }

    @Test
    public void commentsOpenForTheZodiacQuestion() {
        VoteZodiacSigns vote = openVote();
        click(vote, R.id.linearLayoutRedOption);
        click(vote, R.id.imageButtonComments);
        Intent intent = shadowOf(vote).getNextStartedActivity();
        assertEquals(Comments.class.getName(), intent.getComponent().getClassName());
        assertEquals("1", intent.getStringExtra("questionId"));
        assertEquals("1", intent.getStringExtra("questionNumber"));
        assertEquals("be able to fly", intent.getStringExtra("questionOption1"));
        assertEquals("be invisible", intent.getStringExtra("questionOption2"));
        // The red option stands for option_2.
        assertEquals("option_2", intent.getStringExtra("selectedOption"));
        assertTrue(intent.getBooleanExtra("isOpenedFromZodiacSigns", false));
        // Comments is opened with the very intent the vote screen built, so its extras are the
        // ones the real flow passes.
        Comments comments = open(Comments.class, intent);
        ((EditText) comments.findViewById(R.id.editTextComment)).setText("Invisible, of course");
        click(comments, R.id.imageButtonSend);
        // listed with the zodiac question's comments, not with the standard question's
        assertEquals(1, open(Comments.class, intent).getListAdapter().getCount());
        intent.putExtra("isOpenedFromZodiacSigns", false);
        assertEquals(View.VISIBLE, shown(open(Comments.class, intent), R.id.linearLayoutNoComments));
    }

    @Test
    public void theSwitchBarAndTheChosenLanguageGoWithPlayersQuestions() {
        VoteZodiacSigns vote = openVote();
        View bar = vote.findViewById(R.id.buttonQuestionsTypeSwitch);
        // Standard questions have no language button.
        assertEquals(View.GONE, shown(vote, R.id.buttonLanguage));
        click(vote, R.id.buttonPlayersQuestion);
        // The bar slides under the chosen button; idling the main looper for a second lets the
        // slide end before its X is compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(vote.getString(R.string.player_s_questions), text(vote, R.id.buttonQuestionsTypeSwitch));
        assertEquals(vote.findViewById(R.id.buttonPlayersQuestion).getX(), bar.getX(), 0);
        click(vote, R.id.buttonLanguage);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.listView);
        // Each row is built by the adapter, and the row labelled Deutsch is tapped through its
        // container, the view that takes the click.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.textViewLanguage)).getText().toString().equals("Deutsch")) {
                row.findViewById(R.id.linearLayoutContainer).performClick();
            }
        }
        settle();
        assertFalse(dialog.isShowing());
        assertEquals("Deutsch", text(vote, R.id.buttonLanguage));
        // The choice is saved as the code "de", not as the displayed name.
        assertEquals("de", prefs().getString("sel_ques_lang", ""));
        click(vote, R.id.linearLayoutUpload);
        Upload upload = follow(vote, Upload.class);
        ((EditText) upload.findViewById(R.id.editTextOption1)).setText("Sternzeichen kennen");
        ((EditText) upload.findViewById(R.id.editTextOption2)).setText("Sternzeichen raten");
        click(upload, R.id.buttonUpload);
        // The upload is the last question in the store, and it takes the user's id and the chosen
        // language.
        Store.Question q = backend.store.questions.get(backend.store.questions.size() - 1);
        assertEquals("Sternzeichen kennen", q.option1);
        assertEquals(user().id, q.userId);
        assertEquals("de", q.language);
        click(vote, R.id.buttonPlayersQuestion);
        // Back on players' questions, the new upload is the question shown.
        assertEquals("Sternzeichen kennen", text(vote, R.id.textViewOption1));
        click(vote, R.id.buttonStandardQuestions);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(vote.getString(R.string.standard_questions), text(vote, R.id.buttonQuestionsTypeSwitch));
        assertEquals(vote.findViewById(R.id.buttonStandardQuestions).getX(), bar.getX(), 0);
        assertEquals(View.GONE, shown(vote, R.id.buttonLanguage));
        String standard = text(vote, R.id.textViewOption1);
        // Standard questions have no user id, so this proves the shown question came from the
        // standard set.
        assertTrue(backend.store.questions.stream().anyMatch(s -> s.userId == null && s.option1.equals(standard)));
    }

    @Test
    public void infoAndFeedbackFromTheInfoMenu() throws Exception {
        login();
        // Without "opened_vote_ac" the first open shows the zodiac info dialog.
        VoteZodiacSigns vote = reopen();
        assertEquals(vote.getString(R.string.votes_description_zodiac_signs),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textViewDescription)).getText().toString());
        click(vote, R.id.imageButtonInfo);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonSendFeedback).performClick();
        // Feedback of only spaces is refused with a toast, and the same dialog stays open for
        // another try.
        Dialog dialog = send("   ");
        assertTrue(dialog.isShowing());
        assertEquals("Please enter your feedback", ShadowToast.getTextOfLatestToast());
        send("More signs please");
        assertFalse(dialog.isShowing());
        assertEquals("Sent", ShadowToast.getTextOfLatestToast());
        assertEquals(1, backend.vote.feedback.size());
        assertEquals("More signs please", backend.vote.feedback.get(0).getString("feedback"));
        // The feedback carries the user's key as the server stores it, under "user_ai".
        assertEquals(user().ai, backend.vote.feedback.get(0).getString("user_ai"));
    }

    @Test
    public void aRatePromptWithFewStarsAsksForFeedback() throws Exception {
        // With 1 the rate prompt comes after every vote.
        backend.start.showREvery = 1;
        VoteZodiacSigns vote = openVote();
        click(vote, R.id.linearLayoutBlueOption);
        Dialog stars = ShadowDialog.getLatestDialog();
        // Rating without stars is refused with a toast.
        stars.findViewById(R.id.buttonRate).performClick();
        assertEquals("Please select the number of stars", ShadowToast.getTextOfLatestToast());
        stars.findViewById(R.id.imageButtonStar3).performClick();
        stars.findViewById(R.id.buttonRate).performClick();
        assertFalse(stars.isShowing());
        // Three stars lead to a yes/no dialog, and Yes opens the feedback box.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes).performClick();
        Dialog feedback = send("Harder questions");
        assertEquals("Harder questions", backend.vote.feedback.get(0).getString("feedback"));
        assertEquals("Sent", ShadowToast.getTextOfLatestToast());
        // The star path records 1 under "r".
        assertEquals(1, prefs().getInt("r", 0));
        click(vote, R.id.imageButtonNextQuestion);
        click(vote, R.id.linearLayoutBlueOption);
        // The latest dialog is still the feedback one, so no new rate prompt follows once "r"
        // holds 1.
        assertSame(feedback, ShadowDialog.getLatestDialog());
    }

    @Test
    public void ratePromptsLaterRateToSeeAndNo() {
        backend.start.showREvery = 1;
        backend.start.showRtsEvery = 2;
        // With showRS at 0 the prompt comes without the star row, as the missing star view shows.
        backend.start.showRS = 0;
        // The counter is static on Start and kept between tests, so it is zeroed to make the
        // rate-to-see turn predictable.
        Start.rateToSeeCounter = 0;
        VoteZodiacSigns vote = openVote();
        click(vote, R.id.linearLayoutBlueOption);
        Dialog rate = ShadowDialog.getLatestDialog();
        assertNull(rate.findViewById(R.id.imageButtonStar1));
        rate.findViewById(R.id.buttonLater).performClick();
        // Later records 3 under "r".
        assertEquals(3, prefs().getInt("r", 0));
        click(vote, R.id.imageButtonNextQuestion);
        click(vote, R.id.linearLayoutBlueOption);
        assertSame(rate, ShadowDialog.getLatestDialog());
        // The second vote opens no new dialog; instead the result is hidden behind the rate-to-see
        // panel with the server's message.
        assertEquals(View.VISIBLE, shown(vote, R.id.linearLayoutWouldYouRatherResultRTS));
        assertEquals(View.GONE, shown(vote, R.id.linearLayoutWouldYouRatherResult));
        assertEquals(backend.start.rtsMessage, text(vote, R.id.textViewRTS));
        click(vote, R.id.buttonNextQuestionRTS);
        assertEquals(View.GONE, shown(vote, R.id.linearLayoutWouldYouRatherResultRTS));
        // The panel's next button goes on to question 3.
        assertEquals("always be early", text(vote, R.id.textViewOption1));
        click(vote, R.id.linearLayoutBlueOption);
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(rate, again);
        again.findViewById(R.id.buttonNo).performClick();
        // No records 2, and the vote after it opens no dialog.
        assertEquals(2, prefs().getInt("r", 0));
        click(vote, R.id.imageButtonNextQuestion);
        click(vote, R.id.linearLayoutBlueOption);
        assertSame(again, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theTabBarOpensEachScreenFromTheZodiacSigns() {
        // Counts above zero light each tab's badge.
        backend.store.activeGames = u -> 1;
        backend.store.newNotifications = u -> 2;
        backend.store.newChats = u -> 3;
        VoteZodiacSigns vote = openVote();
        assertEquals(View.VISIBLE, shown(vote, R.id.viewNewActiveGames));
        assertEquals(View.VISIBLE, shown(vote, R.id.viewNewNotifications));
        assertEquals(View.VISIBLE, shown(vote, R.id.viewNewChats));
        int[] tabs = {R.id.linearLayoutGames, R.id.linearLayoutUpload, R.id.linearLayoutSearch, R.id.linearLayoutProfile,
                R.id.linearLayoutChats, R.id.imageButtonNotifications};
        Class<?>[] screens = {Game.class, Upload.class, Search.class, Profile.class, Chats.class, Notifications.class};
        for (int i = 0; i < tabs.length; i++) {
            vote.findViewById(tabs[i]).performClick();
            Intent next = shadowOf(vote).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Every screen is told it was opened from the zodiac votes.
            assertTrue(next.getBooleanExtra("isOpenedFromZodiacSigns", false));
            if (screens[i] == Profile.class) {
                // Profile also gets the user's own id and username, so it opens on the user's own
                // profile.
                assertEquals(user().id, next.getStringExtra("userIdProfile"));
                assertEquals(user().username, next.getStringExtra("usernameProfile"));
            }
        }
        // Opening Games clears its badge; the other badges are not checked.
        assertEquals(View.GONE, shown(vote, R.id.viewNewActiveGames));
        click(vote, R.id.imageButtonBack);
        assertTrue(vote.isFinishing());
    }

    @Test
    public void votedQuestionsAreNotShownAgain() throws Exception {
        VoteZodiacSigns vote = openVote();
        click(vote, R.id.linearLayoutRedOption);
        vote.finish();
        // The voted ids are saved under "vq", encrypted with the password "v"; after one vote the
        // list is "1".
        assertEquals("1", AESCrypt.decrypt("v", prefs().getString("vq", "")));
        // On reopening, question 1 is skipped, so question 2 comes first.
        assertEquals("live by the sea", text(reopen(), R.id.textViewOption1));
    }

    @Test
    public void aKeyTheServerDoesNotKnowGetsErrorsAndNoKeyCloses() throws Exception {
        login();
        // Replaces the key with "nokey", encrypted in the same way as the stored key, which the
        // server does not recognise.
        prefs().edit().putString("uaie", AESCrypt.encrypt("uai", "nokey")).putInt("opened_vote_ac", 1).commit();
        VoteZodiacSigns vote = reopen();
        click(vote, R.id.linearLayoutBlueOption);
        click(vote, R.id.imageViewRate5Stars);
        assertEquals("Error, please try again", ShadowToast.getTextOfLatestToast());
        // The reset keeps the next check from matching the earlier toast.
        ShadowToast.reset();
        click(vote, R.id.buttonReportQuestion);
        send("spam");
        assertEquals("Error, please try again", ShadowToast.getTextOfLatestToast());
        // The report is not stored when the key is rejected.
        assertTrue(backend.store.question(1).reports.isEmpty());
        prefs().edit().remove("uaie").commit();
        ShadowToast.reset();
        // With no key at all, the screen shows the error and closes at once.
        assertTrue(reopen().isFinishing());
        assertEquals("Error, please try again", ShadowToast.getTextOfLatestToast());
    }
}
