/*
 * Plays Guess answer, Guess percentage and Guess popular end to end with two players. anna starts
 * each game with the extras that SearchPlayers sends and plays every question. ben then joins the
 * game from Game's first active row and plays the same questions. The tests check scores, result
 * panels, rematch, history rows and the toast shown when a result can't be sent, with settle()
 * after each step that reaches the backend. The static helpers at the bottom (start, join, the
 * play methods, click, shown, text, row) hold the screen steps and are also imported by
 * GameJobsTest, so changing their behaviour changes both test classes.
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
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.Store;
import net.solralix.wouldyourather.network.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The three two-player games against the stand-in: the first player (anna) starts a game and plays
 * it, the opponent (ben) finds it in Game's active games and plays the same questions.
 */
public class GuessGamesJobsTest extends BackendTest {

    Store.User anna;
    Store.User ben;

    /**
     * Fresh users for each test. The helpers compare against the usernames set here; for example,
     * assertResult expects "anna".
     */
    @Before
    public void players() {
        anna = backend.store.userFor("anna-id");
        anna.username = "anna";
        ben = backend.store.userFor("ben-id");
        ben.username = "ben";
    }

    @Test
    public void guessAnswer() throws Exception {
        GuessAnswer first = start(GuessAnswer.class, anna, ben);
        // Kept so the test can check that ben is asked the same first question.
        String question = text(first, R.id.textViewOption1);
        // Cancel must close the exit dialog and leave the game running.
        Dialog exit = back(first);
        exit.findViewById(R.id.buttonCancel).performClick();
        assertFalse(exit.isShowing());
        assertFalse(first.isFinishing());
        // Answering switches the prompt to guessing the opponent's answer, and Next stays hidden
        // until a guess is made.
        click(first, R.id.buttonSelectOption1);
        assertEquals(first.getString(R.string.guess_opponents_answer), text(first, R.id.textViewQuestion));
        assertFalse(shown(first, R.id.buttonNext));
        click(first, R.id.buttonSelectOption1);
        click(first, R.id.buttonSelectOption2);
        assertTrue(shown(first, R.id.buttonOption1Selected));
        assertFalse(shown(first, R.id.buttonOption2Selected));
        // The first question is played by hand, and playAnswer plays the remaining four.
        click(first, R.id.buttonNext);
        // anna answers 1,1,2,2,2 and guesses ben answers 1,2,1,2,1
        playAnswer(first, "1,2,2,2", "2,1,2,1");
        assertTrue(shown(first, R.id.linearLayoutResultUser1));
        assertEquals(first.getString(R.string.wait_for_opponents_turn), text(first, R.id.textViewWaitForTurn));
        settle();
        // Once anna finishes, the game shows up as ben's one active game.
        assertEquals(1, backend.store.activeGames.applyAsInt(ben));

        GuessAnswer second = join(GuessAnswer.class, ben);
        assertEquals(question, text(second, R.id.textViewOption1));
        // ben guesses anna's answers 4 times right; anna guessed his 3 times right
        playAnswer(second, "1,1,1,2,2", "1,1,2,2,1");
        // ben's 4 comes from his guesses 1,1,2,2,1 against anna's answers 1,1,2,2,2, all right but
        // the last. anna's 3 comes from her guesses 1,2,1,2,1 against his answers 1,1,1,2,2, which
        // match on questions 1, 3 and 4.
        assertResult(second, R.string.you_won, "4", "3");
        settle();
        // Finishing the second turn removes the game from ben's active games.
        assertEquals(0, backend.store.activeGames.applyAsInt(ben));
        rematchAndLeave(second, GuessAnswer.class, anna);
        // anna's history row puts her score first: 3 - 4, a loss.
        assertHistory(anna, "Guess answer", "3 - 4", R.string.lost);
    }

    @Test
    public void guessPercentage() throws Exception {
        // Every question gets the same vote split, so one right range serves all five questions.
        for (Store.Question q : backend.store.questions) {
            q.votes("all")[0] = 1;
            q.votes("all")[1] = 3;
        }
        GuessPercentage first = start(GuessPercentage.class, anna, ben);
        String option = text(first, R.id.textViewQuestionPart2Color);
        // 25% chose blue (option 1), 75% red (option 2)
        String right = option.equals(" " + first.getString(R.string.blue_in_blue_option) + " ") ? "21_40" : "61_80";
        back(first).findViewById(R.id.buttonCancel).performClick();
        // Only the first pick on a question counts. After 0_20 here, anna's final score is 3, from
        // questions 2 to 4, not 4. The second click still shows both correct/wrong markers.
        click(first, range("0_20"));
        click(first, range(right));
        assertTrue(shown(first, R.id.imageView0_20CorrectWrong));
        assertTrue(shown(first, right.equals("21_40") ? R.id.imageView21_40CorrectWrong : R.id.imageView61_80CorrectWrong));
        click(first, R.id.buttonNext);
        playPercentage(first, right + "," + right + "," + right + ",0_20");
        assertEquals("3 " + first.getString(R.string.correct), text(first, R.id.textViewScoreUser1));
        settle();

        GuessPercentage second = join(GuessPercentage.class, ben);
        assertEquals(option, text(second, R.id.textViewQuestionPart2Color));
        // ben scores on questions 2, 3 and 5, which matches anna's 3 for a draw.
        playPercentage(second, "0_20," + right + "," + right + ",81_100," + right);
        assertResult(second, R.string.drawn, "3", "3");
        // Rematch tapped before settle(), while the result is still being sent, only shows a wait
        // toast and starts nothing.
        click(second, R.id.buttonRematch);
        assertEquals(second.getString(R.string.please_wait_for_result_to_be_sent), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(second).getNextStartedActivity());
        settle();
        rematchAndLeave(second, GuessPercentage.class, anna);
        assertHistory(anna, "Guess percentage", "3 - 3", R.string.drawn);
    }

    @Test
    public void guessPopular() throws Exception {
        // Votes of 2 to 1 make option 1 the popular choice on every question.
        for (Store.Question q : backend.store.questions) {
            q.votes("all")[0] = 2;
            q.votes("all")[1] = 1;
        }
        GuessPopular first = start(GuessPopular.class, anna, ben);
        String question = text(first, R.id.textViewOption2);
        back(first).findViewById(R.id.buttonCancel).performClick();
        // Picking option 1 and then option 2 keeps the first pick: only option 1's result image
        // shows, and anna's five 1s give her 5.
        click(first, R.id.buttonSelectOption1);
        click(first, R.id.buttonSelectOption2);
        assertTrue(shown(first, R.id.imageViewResultOption1));
        assertFalse(shown(first, R.id.imageViewResultOption2));
        click(first, R.id.buttonNext);
        playPopular(first, "1,1,1,1");
        assertEquals("5 " + first.getString(R.string.correct), text(first, R.id.textViewScoreUser1));
        settle();

        GuessPopular second = join(GuessPopular.class, ben);
        assertEquals(question, text(second, R.id.textViewOption2));
        playPopular(second, "1,1,2,2,2");
        // ben's 1,1,2,2,2 matches the popular option twice, giving 2 against anna's 5.
        assertResult(second, R.string.you_lost, "2", "5");
        settle();
        rematchAndLeave(second, GuessPopular.class, anna);
        assertHistory(anna, "Guess popular", "5 - 2", R.string.won);
    }

    /** Each game's creator is told when the server does not take the result. */
    @Test
    public void firstResultThatIsNotSavedIsReported() throws Exception {
        // All three screens are opened, one per game, before playWithoutSaving makes their sends
        // fail.
        GuessAnswer answer = start(GuessAnswer.class, anna, ben);
        GuessPercentage percentage = start(GuessPercentage.class, anna, ben);
        GuessPopular popular = start(GuessPopular.class, anna, ben);
        playWithoutSaving(answer, percentage, popular);
    }

    /** Each game's opponent is told when the server does not take the result. */
    @Test
    public void secondResultThatIsNotSavedIsReported() throws Exception {
        // anna finishes each game while sends still succeed and ben then opens it, so only ben's
        // result sends fail.
        playAnswer(start(GuessAnswer.class, anna, ben), "1,1,1,1,1", "1,1,1,1,1");
        settle();
        GuessAnswer answer = join(GuessAnswer.class, ben);
        playPercentage(start(GuessPercentage.class, anna, ben), "0_20,0_20,0_20,0_20,0_20");
        settle();
        GuessPercentage percentage = join(GuessPercentage.class, ben);
        playPopular(start(GuessPopular.class, anna, ben), "1,1,1,1,1");
        settle();
        GuessPopular popular = join(GuessPopular.class, ben);
        playWithoutSaving(answer, percentage, popular);
    }

    /** A game that can't be made or is no longer waiting shows the error and leaves without asking. */
    @Test
    public void gamesThatCannotBePlayed() throws Exception {
        logIn(anna);
        // No user has the opponentAi "nobody", so the game can't be made.
        GuessPopular unknown = open(GuessPopular.class, new Intent(RuntimeEnvironment.getApplication(), GuessPopular.class)
                .putExtra("startNewGame", "1").putExtra("opponentAi", "nobody").putExtra("opponentUsername", "nobody"));
        assertEquals(unknown.getString(R.string.error_please_try_again), ShadowToast.getTextOfLatestToast());
        assertFalse(shown(unknown, R.id.linearLayoutQuestions));
        // With no game on screen, back goes straight to Game without showing the exit dialog.
        click(unknown, R.id.imageButtonBack);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(Game.class.getName(), shadowOf(unknown).getNextStartedActivity().getComponent().getClassName());

        playAnswer(start(GuessAnswer.class, anna, ben), "1,1,1,1,1", "1,1,1,1,1");
        settle();
        logIn(ben);
        Game game = open(Game.class, new Intent(RuntimeEnvironment.getApplication(), Game.class));
        View row = row(game, 0);
        row.findViewById(R.id.buttonDecline).performClick();
        settle();
        assertEquals(0, backend.store.activeGames.applyAsInt(ben));
        // Takes the Game restart that the decline queued, so follow() below reaches the
        // GuessAnswer screen that Play starts.
        shadowOf(game).getNextStartedActivity();
        // The row from before the decline still offers Play for the game that no longer exists.
        row.findViewById(R.id.buttonPlay).performClick();
        GuessAnswer declined = follow(game, GuessAnswer.class);
        assertEquals(declined.getString(R.string.error_please_try_again), ShadowToast.getTextOfLatestToast());
        assertFalse(shown(declined, R.id.linearLayoutQuestions));
        declined.onBackPressed();
        assertTrue(declined.isFinishing());
        assertEquals(Game.class.getName(), shadowOf(declined).getNextStartedActivity().getComponent().getClassName());
    }

    /** Plays each screen to its end while the server takes no result, checking that each reports it. */
    private void playWithoutSaving(GuessAnswer answer, GuessPercentage percentage, GuessPopular popular) {
        // Points requests at a path under the backend where, as assertNotSaved shows, result sends
        // are not taken. It is set after the screens are already open, so only the final sends go
        // to it.
        AppConfig.baseUrl = backend.baseUrl() + "gone/";
        playAnswer(answer, "1,1,1,1,1", "1,1,1,1,1");
        assertNotSaved(answer);
        playPercentage(percentage, "0_20,0_20,0_20,0_20,0_20");
        assertNotSaved(percentage);
        playPopular(popular, "1,1,1,1,1");
        assertNotSaved(popular);
    }

    /** After the send: the toast saying the result could not be sent, then a clean slate. */
    private static void assertNotSaved(Activity screen) {
        settle();
        assertEquals(screen.getString(R.string.no_internet_connection_cant_send_result), ShadowToast.getTextOfLatestToast());
        // Clearing toasts stops the next screen's check from passing on this screen's toast.
        ShadowToast.reset();
    }

    /** The first player starts screen against the opponent with the extras SearchPlayers passes. */
    static <T extends Activity> T start(Class<T> screen, Store.User player, Store.User opponent) throws Exception {
        logIn(player);
        // These are the extras that challenged() in GameJobsTest expects from SearchPlayers:
        // startNewGame "1", and the opponent's ai and username.
        return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("startNewGame", "1")
                .putExtra("opponentAi", opponent.ai).putExtra("opponentUsername", opponent.username));
    }

    /** The opponent opens Game (as Vote does, no extras) and taps Play on the newest active game. */
    static <T extends Activity> T join(Class<T> screen, Store.User player) throws Exception {
        logIn(player);
        // Opened with no extras, the same way GameJobsTest's game() opens it. Row 0 is the first
        // visible active row.
        Game game = open(Game.class, new Intent(RuntimeEnvironment.getApplication(), Game.class));
        row(game, 0).findViewById(R.id.buttonPlay).performClick();
        return follow(game, screen);
    }

    /** Answers then guesses per question ("1"/"2", comma-separated), Next after each. */
    static void playAnswer(GuessAnswer screen, String answers, String guesses) {
        // guesses needs at least as many entries as answers, because guess[i] is read for every
        // answer. Any value other than "1" picks option 2.
        String[] guess = guesses.split(",");
        String[] answer = answers.split(",");
        for (int i = 0; i < answer.length; i++) {
            click(screen, answer[i].equals("1") ? R.id.buttonSelectOption1 : R.id.buttonSelectOption2);
            click(screen, guess[i].equals("1") ? R.id.buttonSelectOption1 : R.id.buttonSelectOption2);
            click(screen, R.id.buttonNext);
        }
    }

    /**
     * Each entry must be a key that range() maps, such as "0_20". The method makes one pick and
     * presses Next per question.
     */
    static void playPercentage(GuessPercentage screen, String ranges) {
        for (String r : ranges.split(",")) {
            click(screen, range(r));
            click(screen, R.id.buttonNext);
        }
    }

    /**
     * As in playAnswer, "1" picks option 1 and anything else picks option 2.
     */
    static void playPopular(GuessPopular screen, String picks) {
        for (String p : picks.split(",")) {
            click(screen, p.equals("1") ? R.id.buttonSelectOption1 : R.id.buttonSelectOption2);
            click(screen, R.id.buttonNext);
        }
    }

    static int range(String range) {
        switch (range) {
            case "0_20": return R.id.buttonSelect_0_20;
            case "21_40": return R.id.buttonSelect_21_40;
            case "41_60": return R.id.buttonSelect_41_60;
            case "61_80": return R.id.buttonSelect_61_80;
            // Any other string, "81_100" included, maps to the last range button.
            default: return R.id.buttonSelect_81_100;
        }
    }

    /** The opponent's end panel: outcome, own score, anna's name and score. */
    static void assertResult(Activity screen, int outcome, String mine, String theirs) {
        // Only the second player's panel is checked. The opponent name is fixed as anna because
        // she starts every game in these tests.
        assertTrue(shown(screen, R.id.linearLayoutResultUser2));
        assertEquals(screen.getString(outcome), text(screen, R.id.textViewResultText));
        assertEquals(mine, text(screen, R.id.textViewUserScore));
        assertEquals("anna", text(screen, R.id.textViewUsernameOpponent));
        assertEquals(theirs, text(screen, R.id.textViewOpponentScore));
    }

    /** Rematch opens a new game against the same opponent; leaving it asks first, then opens Game. */
    static <T extends Activity> void rematchAndLeave(Activity screen, Class<T> type, Store.User opponent) {
        click(screen, R.id.buttonRematch);
        // Peeking leaves the intent queued for follow() below.
        Intent next = shadowOf(screen).peekNextStartedActivity();
        assertEquals("1", next.getStringExtra("startNewGame"));
        assertEquals(opponent.ai, next.getStringExtra("opponentAi"));
        T rematch = follow(screen, type);
        assertTrue(shown(rematch, R.id.linearLayoutQuestions));
        assertEquals("#1", text(rematch, R.id.textViewCurrentQuestionNumber));
        // Exit, not Cancel, ends the rematch and opens Game.
        back(rematch).findViewById(R.id.buttonExit).performClick();
        assertTrue(rematch.isFinishing());
        assertEquals(Game.class.getName(), shadowOf(rematch).getNextStartedActivity().getComponent().getClassName());
    }

    /** The player's newest finished game in Game's history: opponent ben, game, "mine - theirs", outcome. */
    static void assertHistory(Store.User player, String game, String score, int outcome) throws Exception {
        logIn(player);
        Game screen = open(Game.class, new Intent(RuntimeEnvironment.getApplication(), Game.class));
        click(screen, R.id.buttonHistory);
        // History loads when the tab is tapped, so settle() runs before row 0 is read.
        settle();
        View row = row(screen, 0);
        assertEquals("ben", text(row, R.id.textViewUsername));
        assertEquals(game, text(row, R.id.textViewGameName));
        assertEquals(score, text(row, R.id.textViewResult));
        assertEquals(screen.getString(outcome), text(row, R.id.textViewResultText));
    }

    /** Back during a game: the exit dialog, showing. */
    static Dialog back(Activity screen) {
        click(screen, R.id.imageButtonBack);
        // The newest dialog Robolectric has seen is taken as the exit dialog, and it must be
        // showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The list row on screen at position. */
    static View row(ListActivity screen, int position) {
        ListView list = screen.getListView();
        // getChildAt counts from the first visible row, so the position is shifted by it. A row
        // scrolled off screen gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    static boolean shown(Activity screen, int id) {
        // Only VISIBLE counts as shown: both INVISIBLE and GONE read as not shown.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String text(Activity screen, int id) {
        // Searches the window's whole decor view rather than only the content view.
        return text(screen.getWindow().getDecorView(), id);
    }

    static String text(View parent, int id) {
        // Throws ClassCastException if the view with the id is not a TextView, and
        // NullPointerException if no view with the id is found under parent.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
