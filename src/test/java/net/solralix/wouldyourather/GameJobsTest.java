/*
 * Drives the Game and SearchPlayers screens against the test backend with two players, anna and
 * ben, set up before each test. Games are first played through the real game screens, using the
 * start, join and play helpers imported from GuessGamesJobsTest, or stored directly, so the
 * backend store holds the records that Game then lists. Every step that reaches the backend is
 * followed by settle() before anything is read. holdTasks() lets two tests run queued work by
 * hand, so that a tap falls between the start of a list's load and its finish.
 */
package net.solralix.wouldyourather;

import static net.solralix.wouldyourather.GuessGamesJobsTest.click;
import static net.solralix.wouldyourather.GuessGamesJobsTest.join;
import static net.solralix.wouldyourather.GuessGamesJobsTest.playAnswer;
import static net.solralix.wouldyourather.GuessGamesJobsTest.playPopular;
import static net.solralix.wouldyourather.GuessGamesJobsTest.row;
import static net.solralix.wouldyourather.GuessGamesJobsTest.shown;
import static net.solralix.wouldyourather.GuessGamesJobsTest.start;
import static net.solralix.wouldyourather.GuessGamesJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import backend.Store;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Game (active games, history, figures, decline) and SearchPlayers, with two players: anna and ben. */
public class GameJobsTest extends BackendTest {

    /**
     * Set up fresh before each test by players(). Rows, extras and result panels are compared
     * against the usernames given here.
     */
    Store.User anna;
    Store.User ben;

    @Before
    public void players() {
        anna = backend.store.userFor("anna-id");
        anna.username = "anna";
        ben = backend.store.userFor("ben-id");
        ben.username = "ben";
    }

    @Test
    public void searchPlayers() throws Exception {
        // finishedGame() gives ben one loss and anna one win, and the row checks below rely on
        // that. With the 24 extra users, 26 users are stored, and the list reaches 25 rows after
        // paging.
        finishedGame();
        for (int i = 0; i < 24; i++) {
            backend.store.userFor("other-" + i);
        }
        Game game = game(anna);
        click(game, R.id.buttonSearchPlayers);
        SearchPlayers search = follow(game, SearchPlayers.class);
        ListView list = search.getListView();
        // The first page holds 20 rows. Selecting row 19, its last row, scrolls to the end, so the
        // next page is asked for and the list grows to 25.
        assertEquals(20, list.getAdapter().getCount());
        list.setSelection(19);
        settle();
        assertEquals(25, list.getAdapter().getCount());

        search(search, "zzz");
        assertTrue(shown(search, R.id.linearLayoutNoPlayers));
        assertFalse(shown(search, R.id.linearLayoutListView));
        // The search is typed in upper case, and the row found is still "ben", so the search must
        // match regardless of case.
        search(search, "BEN");
        assertTrue(shown(search, R.id.linearLayoutListView));
        View row = row(search, 0);
        assertEquals("ben", text(row, R.id.textViewUsername));
        // ben's record comes from finishedGame: one loss to anna and no wins.
        assertEquals(search.getString(R.string.lost) + ": 1", text(row, R.id.textViewLost));
        assertEquals(search.getString(R.string.won) + ": 0", text(row, R.id.textViewWon));

        // Each play button finishes SearchPlayers and starts the matching game screen.
        // challenged() checks the intent that each button sends.
        row.findViewById(R.id.buttonPlayGuessPercentage).performClick();
        assertTrue(search.isFinishing());
        challenged(search, GuessPercentage.class);
        row.findViewById(R.id.buttonPlayGuessAnswer).performClick();
        challenged(search, GuessAnswer.class);
        row.findViewById(R.id.buttonPlayGuessPopular).performClick();
        challenged(search, GuessPopular.class);
    }

    /** A search tapped while the first list is still loading shows only the searched player. */
    @Test
    public void searchTappedWhileTheFirstListLoadsShowsOnlyItsResult() throws Exception {
        logIn(anna);
        // Queued tasks are held and run by hand: the first before Search is tapped and the second
        // after it. The search therefore starts while the first list is still unfinished. The
        // single row at the end shows that the first list's rows were not kept alongside the
        // search result.
        List<Runnable> held = holdTasks();
        SearchPlayers search = open(SearchPlayers.class, new Intent(RuntimeEnvironment.getApplication(), SearchPlayers.class));
        held.get(0).run();
        ((EditText) search.findViewById(R.id.editTextUsername)).setText("ben");
        click(search, R.id.buttonSearch);
        held.get(1).run();
        settle();

        assertEquals(1, search.getListView().getAdapter().getCount());
        assertEquals("ben", text(row(search, 0), R.id.textViewUsername));
    }

    @Test
    public void game() throws Exception {
        finishedGame();
        // Leaves a Guess answer game that anna has finished and ben has not, which gives ben one
        // active game alongside the finished Guess popular game.
        playAnswer(start(GuessAnswer.class, anna, ben), "1,1,1,1,1", "1,1,1,1,1");
        settle();

        Game game = game(ben);
        assertTrue(shown(game, R.id.linearLayoutGamesInfo));
        assertEquals("0", text(game, R.id.textViewWonNumber));
        assertEquals("0", text(game, R.id.textViewDrawnNumber));
        // Only the finished game counts in the record. ben ranks 2 here, while a player with no
        // games ranks 1 in emptyGamesAndNoUser.
        assertEquals("1", text(game, R.id.textViewLostNumber));
        assertEquals("2", text(game, R.id.textViewRankNumber));
        assertEquals(1, game.getListView().getAdapter().getCount());
        View active = row(game, 0);
        assertEquals("anna", text(active, R.id.textViewUsername));
        assertEquals("Guess answer", text(active, R.id.textViewGameName));

        click(game, R.id.buttonHistory);
        settle();
        assertEquals(1, game.getListView().getAdapter().getCount());
        View played = row(game, 0);
        assertEquals("anna", text(played, R.id.textViewUsername));
        assertEquals("Guess popular", text(played, R.id.textViewGameName));
        // The viewing player's score is read first: ben got 2 right and anna got 5.
        assertEquals("2 - 5", text(played, R.id.textViewResult));
        assertEquals(game.getString(R.string.lost), text(played, R.id.textViewResultText));

        // active holds the row view from this first Game instance, so the same Decline button can
        // be pressed again after the game is gone.
        active.findViewById(R.id.buttonDecline).performClick();
        settle();
        assertEquals(0, backend.store.activeGames.applyAsInt(ben));
        assertTrue(game.isFinishing());
        // Declining restarts Game, and the new instance has no active game left to list.
        Game again = follow(game, Game.class);
        assertTrue(shown(again, R.id.linearLayoutNoActiveGames));

        // a game that is no longer waiting can't be declined again
        active.findViewById(R.id.buttonDecline).performClick();
        settle();
        assertEquals("Error. Please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(game).getNextStartedActivity());
    }

    /** History opened after the Active tab's one row still pages from its page 1: all 23 finished games. */
    @Test
    public void historyAfterAnActiveGameShowsEveryFinishedGame() throws Exception {
        // Gives ben one active game, then stores 23 finished games between anna and ben with
        // scores 3 and 2.
        playAnswer(start(GuessAnswer.class, anna, ben), "1,1,1,1,1", "1,1,1,1,1");
        settle();
        for (int i = 0; i < 23; i++) {
            playStoredGame(backend, anna, ben, 3, 2);
        }
        Game game = game(ben);
        assertEquals(1, game.getListView().getAdapter().getCount());

        click(game, R.id.buttonHistory);
        settle();
        ListView list = game.getListView();
        // The 23 finished games fill a 20-row first page. Scrolling to row 19 loads the remaining
        // 3.
        assertEquals(20, list.getAdapter().getCount());
        list.setSelection(19);
        settle();
        assertEquals(23, list.getAdapter().getCount());
    }

    /** History tapped while the Active tab's first page is still loading shows History alone. */
    @Test
    public void historyTappedWhileActiveGamesLoadShowsNoActiveRows() throws Exception {
        playAnswer(start(GuessAnswer.class, anna, ben), "1,1,1,1,1", "1,1,1,1,1");
        settle();
        // Tasks are held so that History is tapped before the Active tab's load has run, and then
        // all held tasks run together. ben has only the active game, so History must show its
        // empty panel and no list.
        List<Runnable> held = holdTasks();
        Game game = game(ben);
        click(game, R.id.buttonHistory);
        held.forEach(Runnable::run);
        settle();
        assertTrue(shown(game, R.id.linearLayoutNoGamesHistory));
        assertFalse(shown(game, R.id.linearLayoutListView));
    }

    /** A player without games sees both empty panels and no record; Game without a stored user closes. */
    @Test
    public void emptyGamesAndNoUser() throws Exception {
        Game game = game(anna);
        assertTrue(shown(game, R.id.linearLayoutNoActiveGames));
        assertEquals("0", text(game, R.id.textViewWonNumber));
        // With no games at all, the rank still reads 1.
        assertEquals("1", text(game, R.id.textViewRankNumber));
        click(game, R.id.buttonHistory);
        settle();
        assertTrue(shown(game, R.id.linearLayoutNoGamesHistory));
        assertFalse(shown(game, R.id.linearLayoutNoActiveGames));

        // Clearing the "Preferences" store removes the stored login, so game(null) opens Game with
        // no user.
        RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", 0).edit().clear().commit();
        Game none = game(null);
        assertTrue(none.isFinishing());
        assertEquals(none.getString(R.string.error_please_try_again), ShadowToast.getTextOfLatestToast());
    }

    /** anna beats ben 5 - 2 at Guess popular, each playing on their own screen. */
    private void finishedGame() throws Exception {
        // Votes of 2 to 1 make option 1 the popular answer on every question. anna's five 1s all
        // score, while ben's 1,1,2,2,2 scores 2.
        for (Store.Question q : backend.store.questions) {
            q.votes("all")[0] = 2;
            q.votes("all")[1] = 1;
        }
        playPopular(start(GuessPopular.class, anna, ben), "1,1,1,1,1");
        settle();
        playPopular(join(GuessPopular.class, ben), "1,1,2,2,2");
        settle();
    }

    /** Game as Vote's games tab opens it (no extras), for player (null: as stored). */
    private Game game(Store.User player) throws Exception {
        // logIn is skipped for null, which leaves whatever login is already stored in place.
        if (player != null) {
            logIn(player);
        }
        return open(Game.class, new Intent(RuntimeEnvironment.getApplication(), Game.class));
    }

    private static void search(SearchPlayers screen, String name) {
        ((EditText) screen.findViewById(R.id.editTextUsername)).setText(name);
        click(screen, R.id.buttonSearch);
        // The search reaches the backend, so settle() runs before the caller reads any panel or
        // row.
        settle();
    }

    /** The game screen SearchPlayers opened last: a new game (startNewGame "1") against ben, started. */
    private <T extends Activity> void challenged(SearchPlayers search, Class<T> screen) {
        // peekNextStartedActivity reads the intent without taking it off Robolectric's queue,
        // which leaves it in place for follow() below.
        Intent next = shadowOf(search).peekNextStartedActivity();
        assertEquals("1", next.getStringExtra("startNewGame"));
        assertEquals(ben.ai, next.getStringExtra("opponentAi"));
        assertEquals("ben", next.getStringExtra("opponentUsername"));
        // "#1" shows that the challenged game opened on its first question.
        assertEquals("#1", text(follow(search, screen), R.id.textViewCurrentQuestionNumber));
    }
}
