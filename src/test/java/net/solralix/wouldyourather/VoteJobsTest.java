package net.solralix.wouldyourather;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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

import androidx.test.platform.app.InstrumentationRegistry;

import com.scottyab.aescrypt.AESCrypt;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import backend.Store;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Vote's and VoteMoreQuestionsByUsers' jobs against the backend stand-in, and the rules they rest on. */
public class VoteJobsTest extends BackendTest {

    /**
     * The same "Preferences" file the app writes (mode 0 is MODE_PRIVATE). Tests read it directly
     * to seed and check keys such as "g", "r", "spc", "vq" and "sel_ques_lang".
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", 0);

    /** Start's run-time counters begin at 0 in a new process. */
    @Before
    public void newProcess() {
        // These counters are static, so they outlive a test in the same JVM. Without this reset,
        // values left by an earlier test would shift when interstitials and rate-to-see panels
        // appear.
        Start.votesSinceInterstitial = Start.rateToSeeCounter = Start.interstitialRequestCount = Start.totalVoteCount = 0;
        Start.lastTimestamp = 0;
    }

    /**
     * Reads a view's text by id; an id missing from the layout, or a view that is not a TextView,
     * throws and fails the test.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /**
     * Every test click goes through here so that settle() always runs right after the click. The
     * assertions that follow each click rely on that.
     */
    static void click(View v) {
        v.performClick();
        settle();
    }

    static void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    static void click(Dialog d, int id) {
        click(d.findViewById(id));
    }

    /**
     * Returns the most recently shown dialog even after it has been dismissed, which is why tests
     * check isShowing() where closing matters.
     */
    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Picks the row of a language dialog's list that shows this name. */
    static void pickLanguage(String name) {
        // Only rows the list has laid out as children are searched, so a name that matches none of
        // them ends in the AssertionError naming it.
        ListView list = dialog().findViewById(R.id.listView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.textViewLanguage)).getText().toString().equals(name)) {
                click(row.findViewById(R.id.linearLayoutContainer));
                // Returning at the first match means that, for a duplicated name, the top row is
                // the one picked.
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private Store.User me() {
        return backend.store.users.get(prefs.getString("u", ""));
    }

    /**
     * Opens a fresh Vote directly, as after a relaunch. Start's static state and the stored
     * preferences stay as earlier steps left them.
     */
    private Vote reopenVote() {
        return open(Vote.class, new Intent(RuntimeEnvironment.getApplication(), Vote.class));
    }

    /** Opens the players' screen from Vote's players button and lets its first retry (2 s) run. */
    private VoteMoreQuestionsByUsers players(Vote vote) {
        click(vote, R.id.buttonPlayersQuestion);
        VoteMoreQuestionsByUsers more = follow(vote, VoteMoreQuestionsByUsers.class);
        // Advancing the main looper's clock by 2 seconds runs the tasks posted with delays up to
        // then. settle() afterwards lets the work they start complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
        return more;
    }

    private Store.User otherPlayer() {
        return backend.store.userFor("other-player");
    }

    // Vote

    @Test
    public void voteShowsTheSplitAndTheMenWomenOtherResults() throws Exception {
        // Seeded counts are men 3 and 1, women 1 and 1, other 0 and 2. After this woman votes for
        // option 1, women become 2 and 1. Option 1 then has 3+2+0=5 votes and option 2 has
        // 1+1+2=4, 9 in all. 5 of 9 is 55.5%, shown as 55%, and option 2 shows 45%. Women's option
        // 1 is 2 of 3, 66.6%, shown as 66%. Other's option 2 is 2 of 2, 100%.
        Store.Question q = backend.store.question(1);
        q.votes("men")[0] = 3;
        q.votes("men")[1] = 1;
        q.votes("women")[0] = 1;
        q.votes("women")[1] = 1;
        q.votes("other")[1] = 2;
        Vote vote = voteFromStart("w");
        assertEquals("be able to fly", text(vote, R.id.textViewOption1));

        click(vote, R.id.linearLayoutBlueOption);
        assertEquals(View.GONE, shown(vote, R.id.linearLayoutWouldYouRather));
        assertEquals(View.VISIBLE, shown(vote, R.id.linearLayoutWouldYouRatherResult));
        assertEquals(View.VISIBLE, shown(vote, R.id.imageButtonSelectedOption1));
        assertEquals("55%", text(vote, R.id.textViewResultProgressBar));
        assertEquals("55% (5 votes)", text(vote, R.id.textViewOption1Percentage));
        assertEquals("45% (4 votes)", text(vote, R.id.textViewOption2Percentage));
        assertEquals("Men\n3 votes", text(vote, R.id.textViewOption1ResultMen));
        assertEquals("Women\n2 votes", text(vote, R.id.textViewOption1ResultWomen));
        assertEquals("Other\n2 votes", text(vote, R.id.textViewOption2ResultOther));
        assertEquals("66%", text(vote, R.id.textViewResultProgressBarWomenOption1));
        assertEquals("100%", text(vote, R.id.textViewResultProgressBarOtherOption2));
        assertEquals("9 votes", text(vote, R.id.textViewTotalVotes));
        assertArrayEquals(new int[]{2, 1}, q.votes("women"));
        // The "all" bucket counts only the vote cast through the app, not the seeded per-gender
        // counts.
        assertArrayEquals(new int[]{1, 0}, q.votes("all"));
    }

    @Test
    public void skipShowsTheNextQuestionWithoutVoting() throws Exception {
        Vote vote = voteFromStart("m");
        // Skipping serves question 2 and records no vote for question 1.
        click(vote, R.id.linearLayoutNextQuestion);
        assertEquals("live by the sea", text(vote, R.id.textViewOption1));
        assertEquals("live in the mountains", text(vote, R.id.textViewOption2));
        assertArrayEquals(new int[]{0, 0}, backend.store.question(1).votes("all"));
    }

    @Test
    public void nextLeavesTheResultsForTheNextQuestion() throws Exception {
        Vote vote = voteFromStart("m");
        click(vote, R.id.linearLayoutRedOption);
        click(vote, R.id.imageButtonNextQuestion);
        assertEquals(View.GONE, shown(vote, R.id.linearLayoutWouldYouRatherResult));
        assertEquals(View.GONE, shown(vote, R.id.imageButtonSelectedOption2));
        assertEquals(View.VISIBLE, shown(vote, R.id.linearLayoutWouldYouRather));
        assertEquals("live by the sea", text(vote, R.id.textViewOption1));
    }

    @Test
    public void aVoteAndRatingSentAfterNextGoToTheVotedQuestion() throws Exception {
        Vote vote = voteFromStart("m");
        // The tasks collected in held run only at the end, after Next has moved to question 2. The
        // vote and the 4-star rating must still land on question 1, and question 2 must stay
        // untouched.
        List<Runnable> held = holdTasks();
        click(vote, R.id.linearLayoutBlueOption);
        click(vote, R.id.imageViewRate4Stars);
        click(vote, R.id.imageButtonNextQuestion);
        held.forEach(Runnable::run);
        settle();
        assertArrayEquals(new int[]{1, 0}, backend.store.question(1).votes("all"));
        assertEquals(Integer.valueOf(4), backend.store.question(1).ratings.get(me().id));
        assertArrayEquals(new int[]{0, 0}, backend.store.question(2).votes("all"));
        assertTrue(backend.store.question(2).ratings.isEmpty());
    }

    @Test
    public void aFailedFetchOfStandardQuestionsShowsTheError() throws Exception {
        backend.on("a_get_multiple_questions.php", call -> "not json");
        Vote vote = voteFromStart("m");
        assertEquals("Error, please try again", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, shown(vote, R.id.linearLayoutWouldYouRather));
    }

    @Test
    public void aFailedFetchOfPlayersQuestionsShowsTheError() throws Exception {
        backend.start.mqbu = 0;
        // Only the players' page is broken, so the error toast must come from the players button's
        // fetch.
        backend.on("a_get_multiple_questions_by_users.php", call -> "not json");
        Vote vote = voteFromStart("m");
        // Toasts left from opening Vote are cleared, so the assertion can only see a toast raised
        // by the players button.
        ShadowToast.reset();
        click(vote, R.id.buttonPlayersQuestion);
        assertEquals("Error, please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playersQuestionsInTheChosenLanguage() throws Exception {
        backend.start.mqbu = 0;
        // Two questions by another player in different languages. With no "sel_ques_lang" stored,
        // the English one is served and the language button reads English.
        backend.store.addQuestion("sing every song", "dance every dance", "en", otherPlayer().id);
        backend.store.addQuestion("immer singen", "immer tanzen", "de", otherPlayer().id);
        Vote vote = voteFromStart("o");
        click(vote, R.id.buttonPlayersQuestion);
        assertEquals("Player's questions", text(vote, R.id.buttonQuestionsTypeSwitch));
        assertEquals("Standard", text(vote, R.id.buttonStandardQuestions));
        assertEquals(View.VISIBLE, shown(vote, R.id.buttonLanguage));
        assertEquals("English", text(vote, R.id.buttonLanguage));
        assertEquals("sing every song", text(vote, R.id.textViewOption1));

        click(vote, R.id.buttonLanguage);
        assertEquals("Show questions written in:", text(dialog(), R.id.textViewTop));
        // Picking Deutsch closes the dialog and stores "de" under "sel_ques_lang". The German
        // question then replaces the English one on this same Vote screen.
        pickLanguage("Deutsch");
        assertFalse(dialog().isShowing());
        assertEquals("Deutsch", text(vote, R.id.buttonLanguage));
        assertEquals("de", prefs.getString("sel_ques_lang", ""));
        assertEquals("immer singen", text(vote, R.id.textViewOption1));
    }

    @Test
    public void rateAQuestionWithStars() throws Exception {
        Vote vote = voteFromStart("m");
        click(vote, R.id.linearLayoutBlueOption);
        // The fourth star image sends a rating of 4 for the shown question, kept under this user's
        // id.
        click(vote, R.id.imageViewRate4Stars);
        assertEquals("Rated, thank you!", ShadowToast.getTextOfLatestToast());
        assertEquals(Integer.valueOf(4), backend.store.question(1).ratings.get(me().id));
    }

    @Test
    public void reportAQuestion() throws Exception {
        Vote vote = voteFromStart("m");
        click(vote, R.id.linearLayoutBlueOption);
        click(vote, R.id.buttonReportQuestion);
        Dialog report = dialog();
        ((EditText) report.findViewById(R.id.editText)).setText("  rude  ");
        click(report, R.id.button);
        assertFalse(report.isShowing());
        assertEquals("Reported, thank you", ShadowToast.getTextOfLatestToast());
        assertEquals("rude", backend.store.question(1).reports.get(0));
    }

    @Test
    public void infoDialogExplainsAndSendsFeedback() throws Exception {
        Vote vote = voteFromStart("m");
        // The info dialog is opened again before each of its three buttons, and dialog() then
        // returns the dialog that button opened, if any.
        click(vote, R.id.imageButtonInfo);
        click(dialog(), R.id.buttonInfo);
        assertEquals(vote.getString(R.string.votes_description), text(dialog(), R.id.textViewDescription));

        click(vote, R.id.imageButtonInfo);
        click(dialog(), R.id.buttonMoreApps);
        assertEquals(Apps.class.getName(), shadowOf(vote).getNextStartedActivity().getComponent().getClassName());

        click(vote, R.id.imageButtonInfo);
        click(dialog(), R.id.buttonSendFeedback);
        Dialog feedback = dialog();
        assertEquals("Send feedback", text(feedback, R.id.textViewTitle));
        click(feedback, R.id.button);
        assertEquals("Please enter your feedback", ShadowToast.getTextOfLatestToast());
        assertTrue(backend.vote.feedback.isEmpty());
        ((EditText) feedback.findViewById(R.id.editText)).setText("More questions please");
        click(feedback, R.id.button);
        assertEquals("Sent", ShadowToast.getTextOfLatestToast());
        assertEquals("More questions please", backend.vote.feedback.get(0).getString("feedback"));
    }

    @Test
    public void rateTheAppPromptLeadsToFeedback() throws Exception {
        // With showREvery at 1, the first vote already opens the star dialog.
        backend.start.showREvery = 1;
        Vote vote = voteFromStart("m");
        click(vote, R.id.linearLayoutBlueOption);
        Dialog stars = dialog();
        click(stars, R.id.buttonRate);
        // Rate with no star chosen is refused with a toast and the dialog stays open. After four
        // stars, Rate closes the dialog and sets "r" to 1. Yes then leads to the feedback dialog,
        // whose text is sent.
        assertEquals("Please select the number of stars", ShadowToast.getTextOfLatestToast());
        click(stars, R.id.imageButtonStar4);
        click(stars, R.id.buttonRate);
        assertFalse(stars.isShowing());
        assertEquals(1, prefs.getInt("r", 0));
        click(dialog(), R.id.buttonYes);
        ((EditText) dialog().findViewById(R.id.editText)).setText("Good app");
        click(dialog(), R.id.button);
        assertEquals("Sent", ShadowToast.getTextOfLatestToast());
        assertEquals("Good app", backend.vote.feedback.get(0).getString("feedback"));
    }

    @Test
    public void rateToSeeScreenSkipsOrOpensTheStoreAndShowsTheResultsOnReturn() throws Exception {
        // Both prompt intervals at 1 and a message set make the first vote show the rate-to-see
        // panel with that message instead of the results.
        backend.start.showREvery = 1;
        backend.start.showRtsEvery = 1;
        backend.start.rtsMessage = "Rate us to see the results";
        Vote vote = voteFromStart("m");
        click(vote, R.id.linearLayoutBlueOption);
        assertEquals(View.VISIBLE, shown(vote, R.id.linearLayoutWouldYouRatherResultRTS));
        assertEquals(View.GONE, shown(vote, R.id.linearLayoutWouldYouRatherResult));
        assertEquals("Rate us to see the results", text(vote, R.id.textViewRTS));
        // Next on the panel hides it and serves question 2 without showing any results.
        click(vote, R.id.buttonNextQuestionRTS);
        assertEquals(View.GONE, shown(vote, R.id.linearLayoutWouldYouRatherResultRTS));
        assertEquals("live by the sea", text(vote, R.id.textViewOption1));

        click(vote, R.id.linearLayoutBlueOption);
        // Rate opens this app's store page and sets "r" to 1. Restarting the activity, as on
        // return from the store, swaps the panel for the results.
        click(vote, R.id.buttonRateRTS);
        assertEquals("market://details?id=net.solralix.wouldyourather", shadowOf(vote).getNextStartedActivity().getDataString());
        assertEquals(1, prefs.getInt("r", 0));
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(vote);
        settle();
        assertEquals(View.GONE, shown(vote, R.id.linearLayoutWouldYouRatherResultRTS));
        assertEquals(View.VISIBLE, shown(vote, R.id.linearLayoutWouldYouRatherResult));
    }

    @Test
    public void sponsorBannerOpensItsLinkAndCountsTheClick() throws Exception {
        Vote vote = voteFromStart("m");
        assertEquals(View.VISIBLE, shown(vote, R.id.linearLayoutTopBig));
        assertEquals("Quiz Night", text(vote, R.id.textViewInfoTitleBig));
        assertEquals("A trivia game for friends", text(vote, R.id.textViewInfoTextBig));
        click(vote, R.id.textViewInfoTitleBig);
        Intent link = shadowOf(vote).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("market://details?id=com.example.quiznight", link.getDataString());
        assertEquals("Quiz Night", backend.vote.clicks.get(0).getString("title"));
        click(vote, R.id.imageButtonCloseBig);
        assertEquals(View.GONE, shown(vote, R.id.linearLayoutTopBig));
    }

    @Test
    public void shareOutsideTheApp() throws Exception {
        // Two men chose option 2 and this woman picks option 1. The shared text therefore reads 1
        // for option 1 and 2 for option 2, followed by the question number and the store link. It
        // travels as the EXTRA_INTENT of a chooser.
        backend.store.question(1).votes("men")[1] = 2;
        Vote vote = voteFromStart("w");
        click(vote, R.id.linearLayoutBlueOption);
        click(vote, R.id.imageButtonShare);
        click(dialog(), R.id.buttonShareOutsideApp);
        Intent chooser = shadowOf(vote).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Would you rather be able to fly or be invisible? 1 would rather be able to fly and 2 would rather"
                + " be invisible. Question number: 1. https://play.google.com/store/apps/details?id=net.solralix.wouldyourather",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void commentsOpenWithTheQuestion() throws Exception {
        Vote vote = voteFromStart("m");
        // The red option is option 2. Comments therefore receives "option_2", together with the
        // question's id, its number and both option texts, as string extras.
        click(vote, R.id.linearLayoutRedOption);
        click(vote, R.id.imageButtonComments);
        Comments comments = follow(vote, Comments.class);
        Intent in = comments.getIntent();
        assertEquals("1", in.getStringExtra("questionId"));
        assertEquals("1", in.getStringExtra("questionNumber"));
        assertEquals("option_2", in.getStringExtra("selectedOption"));
        assertEquals("be able to fly", in.getStringExtra("questionOption1"));
        assertEquals("be invisible", in.getStringExtra("questionOption2"));
        assertFalse(comments.isFinishing());
    }

    @Test
    public void tabBarOpensEachScreen() throws Exception {
        Vote vote = voteFromStart("m");
        // Tabs and expected screens are paired by index, so both arrays must keep the same order
        // and length.
        int[] tabs = {R.id.linearLayoutGames, R.id.linearLayoutUpload, R.id.linearLayoutSearch, R.id.linearLayoutChats,
                R.id.imageButtonNotifications, R.id.linearLayoutProfile};
        Class<?>[] screens = {Game.class, Upload.class, Search.class, Chats.class, Notifications.class, Profile.class};
        Intent next = null;
        for (int i = 0; i < tabs.length; i++) {
            click(vote, tabs[i]);
            next = shadowOf(vote).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
        // Only the last intent, Profile's, is checked for the current user's id and name.
        assertEquals(me().id, next.getStringExtra("userIdProfile"));
        assertEquals(me().username, next.getStringExtra("usernameProfile"));
    }

    /** Posts to the stand-in as another player's app would. */
    private JSONObject post(String page, JSONObject body) throws Exception {
        // setDoOutput(true) turns the request into a POST carrying the JSON body written below as
        // UTF-8. The reply is read whole and parsed as JSON; an error status makes getInputStream
        // throw.
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + page).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void newItemDotsFromTheThreeChecks() throws Exception {
        Vote vote = voteFromStart("m");
        // With nothing new, the notifications dot is INVISIBLE while the chats and games dots are
        // GONE.
        assertEquals(View.INVISIBLE, shown(vote, R.id.viewNewNotifications));
        assertEquals(View.GONE, shown(vote, R.id.viewNewChats));
        assertEquals(View.GONE, shown(vote, R.id.viewNewActiveGames));

        // Four posts as the other player: a comment naming this user with "@", a share of question
        // 1 with them, a new guess-answer game against them, and that player's result in the game.
        String other = otherPlayer().ai;
        post("a_add_comment.php", new JSONObject().put("user_ai", other).put("question_id", "1")
                .put("comment", "@" + me().username + " look"));
        post("a_share_question.php", new JSONObject().put("user_ai", other).put("question_id", "1")
                .put("selected_players_ai", me().ai).put("message_text", ""));
        String game = post("a_new_guess_answer.php", new JSONObject().put("user_ai", other).put("opponent_ai", me().ai))
                .getString("game_id");
        post("a_send_guess_answer_result_user_1.php", new JSONObject().put("user_ai", other).put("game_id", game));

        // A reopened Vote shows all three dots. Tapping the games dot hides it and opens Game.
        vote = reopenVote();
        assertEquals(View.VISIBLE, shown(vote, R.id.viewNewNotifications));
        assertEquals(View.VISIBLE, shown(vote, R.id.viewNewChats));
        assertEquals(View.VISIBLE, shown(vote, R.id.viewNewActiveGames));
        click(vote, R.id.viewNewActiveGames);
        assertEquals(View.GONE, shown(vote, R.id.viewNewActiveGames));
        assertEquals(Game.class.getName(), shadowOf(vote).getNextStartedActivity().getComponent().getClassName());
    }

    // VoteMoreQuestionsByUsers

    private Store.Question[] playersQuestions() {
        // Three questions by the other player: two in English, served in this order, and one in
        // German. Tests read counts through the returned entries.
        return new Store.Question[]{
                backend.store.addQuestion("sing every song", "dance every dance", "en", otherPlayer().id),
                backend.store.addQuestion("own a boat", "own a plane", "en", otherPlayer().id),
                backend.store.addQuestion("immer singen", "immer tanzen", "de", otherPlayer().id)};
    }

    @Test
    public void playersScreenVoteAndResults() throws Exception {
        // One man chose option 2 and this woman picks option 1. Each option then has 1 of 2 votes,
        // 50%, and a count of 1 uses the singular "vote".
        Store.Question q = playersQuestions()[0];
        q.votes("men")[1] = 1;
        VoteMoreQuestionsByUsers more = players(voteFromStart("w"));
        assertEquals("Questions by players", text(dialog(), R.id.textViewTitle));
        assertEquals("sing every song", text(more, R.id.textViewOption1));
        click(more, R.id.linearLayoutBlueOption);
        assertEquals(View.VISIBLE, shown(more, R.id.linearLayoutWouldYouRatherResult));
        assertEquals(View.VISIBLE, shown(more, R.id.imageButtonSelectedOption1));
        assertEquals("50%", text(more, R.id.textViewResultProgressBar));
        assertEquals("50% (1 vote)", text(more, R.id.textViewOption1Percentage));
        assertEquals("Women\n1 vote", text(more, R.id.textViewOption1ResultWomen));
        assertEquals("Men\n1 vote", text(more, R.id.textViewOption2ResultMen));
        assertEquals("2 votes", text(more, R.id.textViewTotalVotes));
        assertArrayEquals(new int[]{1, 0}, q.votes("women"));
    }

    @Test
    public void playersScreenNextQuestion() throws Exception {
        playersQuestions();
        VoteMoreQuestionsByUsers more = players(voteFromStart("w"));
        // Next after a vote hides the results and serves the second English question.
        click(more, R.id.linearLayoutRedOption);
        click(more, R.id.imageButtonNextQuestion);
        assertEquals(View.GONE, shown(more, R.id.linearLayoutWouldYouRatherResult));
        assertEquals(View.VISIBLE, shown(more, R.id.linearLayoutWouldYouRather));
        assertEquals("own a boat", text(more, R.id.textViewOption1));
    }

    @Test
    public void playersScreenVoteAndRatingSentAfterNextGoToTheVotedQuestion() throws Exception {
        Store.Question[] mine = playersQuestions();
        VoteMoreQuestionsByUsers more = players(voteFromStart("w"));
        // The same rule as on Vote: requests held until after Next must still go to the first
        // players' question with its 2-star rating. The second question must stay untouched.
        List<Runnable> held = holdTasks();
        click(more, R.id.linearLayoutBlueOption);
        click(more, R.id.imageViewRate2Stars);
        click(more, R.id.imageButtonNextQuestion);
        held.forEach(Runnable::run);
        settle();
        assertArrayEquals(new int[]{1, 0}, mine[0].votes("all"));
        assertEquals(Integer.valueOf(2), mine[0].ratings.get(me().id));
        assertArrayEquals(new int[]{0, 0}, mine[1].votes("all"));
        assertTrue(mine[1].ratings.isEmpty());
    }

    @Test
    public void playersScreenRate() throws Exception {
        Store.Question q = playersQuestions()[0];
        VoteMoreQuestionsByUsers more = players(voteFromStart("w"));
        click(more, R.id.linearLayoutBlueOption);
        click(more, R.id.imageViewRate2Stars);
        assertEquals("Rated, thank you!", ShadowToast.getTextOfLatestToast());
        assertEquals(Integer.valueOf(2), q.ratings.get(me().id));
    }

    @Test
    public void playersScreenReport() throws Exception {
        Store.Question q = playersQuestions()[0];
        VoteMoreQuestionsByUsers more = players(voteFromStart("w"));
        click(more, R.id.linearLayoutBlueOption);
        click(more, R.id.buttonReportQuestion);
        ((EditText) dialog().findViewById(R.id.editText)).setText("spam");
        click(dialog(), R.id.button);
        assertEquals("Reported, thank you", ShadowToast.getTextOfLatestToast());
        // The report from the players' screen lands on that players' question, with the text as
        // typed.
        assertEquals("spam", q.reports.get(0));
    }

    @Test
    public void playersScreenLanguage() throws Exception {
        playersQuestions();
        VoteMoreQuestionsByUsers more = players(voteFromStart("w"));
        assertEquals("English", text(more, R.id.buttonLanguage));
        click(more, R.id.buttonLanguage);
        pickLanguage("Deutsch");
        // Unlike Vote, the players' screen applies a new language by finishing itself and starting
        // a new instance. That instance gets its own 2-second idle before the German question
        // shows.
        assertTrue(more.isFinishing());
        assertEquals("de", prefs.getString("sel_ques_lang", ""));
        VoteMoreQuestionsByUsers german = follow(more, VoteMoreQuestionsByUsers.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
        assertEquals("Deutsch", text(german, R.id.buttonLanguage));
        assertEquals("immer singen", text(german, R.id.textViewOption1));
    }

    @Test
    public void playersScreenFeedbackFromTheRatePrompt() throws Exception {
        backend.start.showREvery = 1;
        playersQuestions();
        VoteMoreQuestionsByUsers more = players(voteFromStart("w"));
        click(more, R.id.linearLayoutBlueOption);
        Dialog stars = dialog();
        click(stars, R.id.imageButtonStar2);
        click(stars, R.id.buttonRate);
        click(dialog(), R.id.buttonYes);
        ((EditText) dialog().findViewById(R.id.editText)).setText("Nice questions");
        click(dialog(), R.id.button);
        // This screen confirms with "Sent." and a full stop, while Vote's toast reads "Sent".
        assertEquals("Sent.", ShadowToast.getTextOfLatestToast());
        assertEquals("Nice questions", backend.vote.feedback.get(0).getString("feedback"));
    }

    // Rules

    @Test
    public void votedQuestionsAreKeptEncryptedUnderVqAndSentBack() throws Exception {
        // After one vote on Vote and one on the players' screen, "vq" holds the voted ids
        // encrypted with the key "v". The stored text has no comma, while its decryption is "1,"
        // followed by the first players' question's id. Both screens then leave voted questions
        // out: a reopened players' screen starts at the second English question, and a reopened
        // Vote starts at question 2.
        Store.Question[] mine = playersQuestions();
        Vote vote = voteFromStart("m");
        click(vote, R.id.linearLayoutBlueOption);
        click(players(vote), R.id.linearLayoutRedOption);
        String stored = prefs.getString("vq", "");
        assertFalse(stored.contains(","));
        assertEquals("1," + mine[0].id, AESCrypt.decrypt("v", stored));

        assertEquals("own a boat", text(players(reopenVote()), R.id.textViewOption1));
        assertEquals("live by the sea", text(reopenVote(), R.id.textViewOption1));
    }

    @Test
    public void genderBucketIsChosenFromG() throws Exception {
        Store.Question[] mine = playersQuestions();
        // With "g" as "m", the vote goes to the men bucket and shows under Men. After "g" becomes
        // "o", the next vote goes to the other bucket and men stays at zero.
        Vote vote = voteFromStart("m");
        click(vote, R.id.linearLayoutRedOption);
        assertEquals("Men\n1 vote", text(vote, R.id.textViewOption2ResultMen));
        assertArrayEquals(new int[]{0, 1}, backend.store.question(1).votes("men"));

        prefs.edit().putString("g", "o").commit();
        VoteMoreQuestionsByUsers more = players(reopenVote());
        click(more, R.id.linearLayoutRedOption);
        assertEquals("Other\n1 vote", text(more, R.id.textViewOption2ResultOther));
        assertArrayEquals(new int[]{0, 1}, mine[0].votes("other"));
        assertArrayEquals(new int[]{0, 0}, mine[0].votes("men"));
    }

    @Test
    public void interstitialCountersInStart() throws Exception {
        // showIFirst is 2 and showIEvery is 3. The first skip raises votesSinceInterstitial to 1
        // and reports nothing. The second skip reaches 2: the counter resets to 0,
        // showInterstitialFirst drops to 0, and an ad report says one request after 2 votes, with
        // totals 1 and 2, from the "Vote" place.
        backend.start.showIFirst = 2;
        backend.start.showIEvery = 3;
        Vote vote = voteFromStart("m");
        click(vote, R.id.linearLayoutNextQuestion);
        assertEquals(1, Start.votesSinceInterstitial);
        assertTrue(backend.vote.adInfo.isEmpty());
        click(vote, R.id.linearLayoutNextQuestion);
        assertEquals(0, Start.votesSinceInterstitial);
        assertEquals(0, Start.showInterstitialFirst);
        JSONObject first = backend.vote.adInfo.get(0);
        assertEquals("1", first.getString("requested"));
        assertEquals("2", first.getString("votes"));
        assertEquals("1", first.getString("requested_total"));
        assertEquals("2", first.getString("votes_total"));
        assertEquals("Vote", first.getString("place"));

        // Three more skips reach showIEvery and send a second report with 3 votes and 5 in total.
        // That report has requested "0", and interstitialRequestCount stays at 1.
        for (int i = 0; i < 3; i++) {
            click(vote, R.id.linearLayoutNextQuestion);
        }
        JSONObject tooSoon = backend.vote.adInfo.get(1);
        assertEquals("0", tooSoon.getString("requested"));
        assertEquals("3", tooSoon.getString("votes"));
        assertEquals("5", tooSoon.getString("votes_total"));
        assertEquals(1, Start.interstitialRequestCount);
    }

    @Test
    public void ratePromptCountersAreKeptAndNoStopsThem() throws Exception {
        // Both prompt intervals are 2 and showRS is 0. The first vote only raises "spc" to 1, and
        // the latest dialog has no rate button.
        backend.start.showREvery = 2;
        backend.start.showRtsEvery = 2;
        backend.start.showRS = 0;
        Vote vote = voteFromStart("m");
        click(vote, R.id.linearLayoutBlueOption);
        assertEquals(1, prefs.getInt("spc", 0));
        assertNull(dialog().findViewById(R.id.buttonRate));

        // After a reopen, the second vote resets "spc" to 0 and sets rateToSeeCounter to 1. A rate
        // dialog without star buttons shows, and No in it sets "r" to 2.
        vote = reopenVote();
        click(vote, R.id.linearLayoutBlueOption);
        assertEquals(0, prefs.getInt("spc", -1));
        assertEquals(1, Start.rateToSeeCounter);
        Dialog rate = dialog();
        assertTrue(rate.isShowing());
        assertNull(rate.findViewById(R.id.imageButtonStar1));
        click(rate, R.id.buttonNo);
        assertEquals(2, prefs.getInt("r", 0));

        // After No, two more vote rounds open no new dialog and no rate-to-see panel, and "spc"
        // stays at 0.
        for (int i = 0; i < 2; i++) {
            click(vote, R.id.imageButtonNextQuestion);
            click(vote, R.id.linearLayoutBlueOption);
        }
        assertEquals(rate, dialog());
        assertEquals(View.GONE, shown(vote, R.id.linearLayoutWouldYouRatherResultRTS));
        assertEquals(0, prefs.getInt("spc", -1));
    }
}
