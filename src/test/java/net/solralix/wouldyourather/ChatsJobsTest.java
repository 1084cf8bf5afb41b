/*
 * Drives the share-with-players, chat list and single chat screens under Robolectric against the
 * backend that BackendTest provides. One user is logged in on the device, while other users act
 * only through share(), which posts straight to the backend as their own phone would, so there is
 * data before a screen opens. Assertions read rows built directly from each adapter, the latest
 * toast and the latest dialog. The store's newChats counter shows who actually received a message.
 */
package net.solralix.wouldyourather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.scottyab.aescrypt.AESCrypt;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import backend.Store;
import net.solralix.wouldyourather.model.ChatInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** ShareQuestionWithPlayers, Chats and Chat, each user in turn on the device. */
public class ChatsJobsTest extends BackendTest {

    /**
     * Sets username and countryId on the object userFor returns and saves nothing afterwards; the
     * screens later show these names, so the backend must read this same object.
     */
    private Store.User user(String id, String username, String countryId) {
        Store.User u = backend.store.userFor(id);
        u.username = username;
        u.countryId = countryId;
        return u;
    }

    /** Stores the user on the device as Start does. */
    /** The other user shares a question from their own device (the request ShareQuestionWithPlayers sends). */
    private void share(Store.User from, Store.User to, int questionId, String text) throws Exception {
        // The endpoint name is resolved against backend.baseUrl(), so the request reaches the same
        // backend the app under test talks to.
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "a_share_question.php").openConnection();
        // Enabling output is what lets getOutputStream be called, and it turns HttpURLConnection's
        // request into a POST.
        c.setDoOutput(true);
        // Try-with-resources closes the body stream before getInputStream below, so the whole JSON
        // body is written before the response is read.
        try (OutputStream out = c.getOutputStream()) {
            // Sends one recipient per call as "selected_players_ai", using the ai field of each
            // user. The question id goes as a string.
            out.write(new JSONObject().put("user_ai", from.ai).put("selected_players_ai", to.ai)
                    .put("message_text", text).put("question_id", String.valueOf(questionId)).toString()
                    .getBytes(StandardCharsets.UTF_8));
        }
        // A result other than 1 fails the test here, not later on a screen assertion that would be
        // harder to trace.
        assertEquals(1, new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getInt("result"));
    }

    /**
     * Inflates a fresh row with no recycled view and no parent, so it is detached from any
     * ListView. performClick on its children still runs the listeners that getView set on them.
     */
    private static View row(ListAdapter adapter, int position) {
        return adapter.getView(position, null, null);
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if the row
     * has no such id.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Returns the newest toast of the whole test, which may be stale; tests call
     * ShadowToast.reset() where an earlier toast would match by accident.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Searches in the share screen's player dialog and taps the result with this name. */
    private static void pick(Activity share, String search, String username) {
        // Each call opens a fresh add-player dialog and then takes whichever dialog was shown
        // last.
        share.findViewById(R.id.buttonAddPlayer).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextUsername)).setText(search);
        dialog.findViewById(R.id.buttonSearch).performClick();
        // The results list is read only after settle(), so it holds the search response rather
        // than an empty list.
        settle();
        ListAdapter results = ((ListView) dialog.findViewById(R.id.listView)).getAdapter();
        // Matches on the exact username, so a search for "b" that lists both bob and bea picks
        // only the named one.
        for (int i = 0; i < results.getCount(); i++) {
            View r = row(results, i);
            if (text(r, R.id.textViewUsername).equals(username)) {
                r.findViewById(R.id.linearLayoutContainer).performClick();
                // Choosing a player must close the dialog; if it stayed open, later calls to pick
                // would find the wrong dialog as the latest.
                assertFalse(dialog.isShowing());
                return;
            }
        }
        // Reached only when no result row has this username.
        throw new AssertionError(username + " not found");
    }

    @Test
    public void shareQuestionWithPlayersFromTheShareDialog() throws Exception {
        Store.User me = user("me", "alice", "0");
        Store.User bob = user("bob", "bob", "0"), bea = user("bea", "bea", "0"), carl = user("carl", "carl", "0");
        // The route is the real one: log in, open Vote, tap share, then the dialog's
        // share-with-players button, which must start ShareQuestionWithPlayers.
        logIn(me);
        Vote vote = open(Vote.class, new Intent(RuntimeEnvironment.getApplication(), Vote.class));
        vote.findViewById(R.id.imageButtonShare).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonShareWithPlayers).performClick();
        Activity share = follow(vote, ShareQuestionWithPlayers.class);
        GridView chosen = share.findViewById(R.id.gridViewSelectedPlayers);

        // Sending with nobody chosen only shows the add_player toast; there is no settle(), so no
        // request is awaited.
        share.findViewById(R.id.buttonSendToUsers).performClick();
        assertEquals(share.getString(R.string.add_player), toast());

        pick(share, "b", "bob");
        // The second pick of bob finds him in the search again, but the share screen refuses him
        // with player_is_already_added and the grid keeps one bob.
        pick(share, "b", "bob");
        assertEquals(share.getString(R.string.player_is_already_added), toast());
        pick(share, "b", "bea");
        // The grid now holds bob, bea and carl in pick order, so position 2 is carl.
        pick(share, "carl", "carl");
        assertEquals(View.VISIBLE, chosen.getVisibility());
        assertEquals(3, chosen.getAdapter().getCount());
        // Removing position 2 drops carl. Bob and bea stay at 0 and 1, which the next two
        // assertions check.
        row(chosen.getAdapter(), 2).findViewById(R.id.imageButtonRemove).performClick();
        assertEquals(2, chosen.getAdapter().getCount());
        assertEquals("bea", text(row(chosen.getAdapter(), 1), R.id.textViewUsername));

        EditText message = share.findViewById(R.id.editTextMessage);
        // The message is padded with spaces, yet the chat shows "Which one?" further down, so the
        // spaces are dropped between send and display.
        message.setText(" Which one? ");
        share.findViewById(R.id.buttonSendToUsers).performClick();
        settle();
        Dialog sent = ShadowDialog.getLatestDialog();
        // The confirmation dialog shows the sent text, and the message field is cleared so the
        // same text is not sent twice.
        assertEquals(share.getString(R.string.sent), text(sent.getWindow().getDecorView(), R.id.textViewUploaded));
        assertEquals("", message.getText().toString());
        // Only the two players left in the grid get a new chat; carl, removed before sending, gets
        // none.
        assertEquals(1, backend.store.newChats.applyAsInt(bob));
        assertEquals(1, backend.store.newChats.applyAsInt(bea));
        assertEquals(0, backend.store.newChats.applyAsInt(carl));

        // The play button of the sent dialog finishes the share screen and goes on to Chats.
        sent.findViewById(R.id.imageViewPlay).performClick();
        assertTrue(share.isFinishing());
        Chats chats = follow(share, Chats.class);
        // The single request made two chats, with bea listed above bob; each partner gets one row.
        assertEquals("bea", text(row(chats.getListAdapter(), 0), R.id.textViewUsername));
        assertEquals("bob", text(row(chats.getListAdapter(), 1), R.id.textViewUsername));
        assertEquals(2, chats.getListAdapter().getCount());
        // Bob's chat opens with the shared message as its first row, on the right side because it
        // is the device user's own, and carrying the same option text that Vote showed.
        row(chats.getListAdapter(), 1).findViewById(R.id.linearLayoutContainer).performClick();
        View shared = row(follow(chats, Chat.class).getListAdapter(), 0);
        assertEquals("Which one?", text(shared, R.id.textViewTextRight));
        assertEquals(text(vote.getWindow().getDecorView(), R.id.textViewOption1), text(shared, R.id.textViewOption1));
    }

    @Test
    public void shareRefusesAnEmptySearchAnUnknownNameAndAMissingQuestion() throws Exception {
        Store.User bob = user("bob", "bob", "0");
        logIn(user("me", "alice", "0"));
        // Opened with no question extras, the screen shows error_please_try_again at once.
        Activity share = open(ShareQuestionWithPlayers.class, new Intent(RuntimeEnvironment.getApplication(), ShareQuestionWithPlayers.class));
        assertEquals(share.getString(R.string.error_please_try_again), toast());
        share.findViewById(R.id.buttonAddPlayer).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An empty search is refused locally with enter_username, before any settle().
        dialog.findViewById(R.id.buttonSearch).performClick();
        assertEquals(share.getString(R.string.enter_username), toast());
        ((EditText) dialog.findViewById(R.id.editTextUsername)).setText("zed");
        dialog.findViewById(R.id.buttonSearch).performClick();
        settle();
        assertEquals(share.getString(R.string.no_players_found), toast());
        // Dismissed so that pick below opens and handles a new dialog of its own.
        dialog.dismiss();

        pick(share, "bob", "bob");
        // Reset, so the next assertion cannot pass on the toast from opening the screen.
        ShadowToast.reset();
        // With a player chosen but still no question, the send fails with the same error, and
        // bob's newChats stays 0.
        share.findViewById(R.id.buttonSendToUsers).performClick();
        settle();
        assertEquals(share.getString(R.string.error_please_try_again), toast());
        assertEquals(0, backend.store.newChats.applyAsInt(bob));
    }

    @Test
    public void chatsListThePartnersLatestFirstWithTheUnopenedBadgeThatOpeningClears() throws Exception {
        Store.User me = user("me", "alice", "0"), bob = user("bob", "bob", "0"), carl = user("carl", "carl", "0");
        // Four shares in order: bob to alice (question 1), carl to alice, bob to carl, then bob to
        // alice again (question 4). Only three of them reach alice.
        share(bob, me, 1, "first");
        share(carl, me, 2, "");
        share(bob, carl, 3, "not for alice");
        share(bob, me, 4, "second");
        logIn(me);
        Chats chats = open(Chats.class, new Intent(RuntimeEnvironment.getApplication(), Chats.class));
        // The loading panel must be hidden once the list is filled.
        assertEquals(View.GONE, chats.findViewById(R.id.linearLayoutLoading).getVisibility());
        // Two rows, one per partner; the bob-to-carl share is not alice's and is not listed.
        assertEquals(2, chats.getListAdapter().getCount());
        View first = row(chats.getListAdapter(), 0), second = row(chats.getListAdapter(), 1);
        // Bob is first because his last share to alice is the newest. His badge reads 2 for his
        // two messages, and carl's reads 1.
        assertEquals("bob", text(first, R.id.textViewUsername));
        assertEquals(View.VISIBLE, first.findViewById(R.id.linearLayoutUnopened).getVisibility());
        assertEquals("2", text(first, R.id.textViewUnopened));
        assertEquals("carl", text(second, R.id.textViewUsername));
        assertEquals("1", text(second, R.id.textViewUnopened));

        // The badge hides on this same row view as soon as it is tapped, before Chat loads.
        first.findViewById(R.id.linearLayoutContainer).performClick();
        assertEquals(View.GONE, first.findViewById(R.id.linearLayoutUnopened).getVisibility());
        Chat chat = follow(chats, Chat.class);
        assertEquals("bob", text(chat.getWindow().getDecorView(), R.id.textViewUsernameTop));
        // The ChatInfo passed to Chat already carries unopened 0.
        assertEquals(0, ((ChatInfo) chat.getIntent().getSerializableExtra("chatInfo")).unopened);
        // Alice's remaining count is 1, matching carl's single unopened share.
        assertEquals(1, backend.store.newChats.applyAsInt(me));
        // A fresh Chats still shows bob's badge hidden, so the opened state lives on the backend
        // and not only in the tapped row view.
        View reopened = row(open(Chats.class, new Intent(RuntimeEnvironment.getApplication(), Chats.class)).getListAdapter(), 0);
        assertEquals(View.GONE, reopened.findViewById(R.id.linearLayoutUnopened).getVisibility());
    }

    @Test
    public void chatsShowTheEmptyDialogAndLoadTheNextPageOnScroll() throws Exception {
        Store.User me = user("me", "alice", "0");
        logIn(me);
        // With no chats, the screen shows the no_chats dialog.
        Chats empty = open(Chats.class, new Intent(RuntimeEnvironment.getApplication(), Chats.class));
        Dialog none = ShadowDialog.getLatestDialog();
        assertTrue(none.isShowing());
        assertEquals(empty.getString(R.string.no_chats), text(none.getWindow().getDecorView(), R.id.textViewTitle));

        // 21 partners share once each in order, so player21's share is the newest.
        for (int i = 1; i <= 21; i++) {
            share(user("p" + i, "player" + i, "0"), me, 1, "");
        }
        Chats chats = open(Chats.class, new Intent(RuntimeEnvironment.getApplication(), Chats.class));
        // The first page holds 20 rows, newest first.
        assertEquals(20, chats.getListAdapter().getCount());
        assertEquals("player21", text(row(chats.getListAdapter(), 0), R.id.textViewUsername));
        ListView list = chats.getListView();
        // Calls the list's scroll listener directly: first visible 12 plus 8 visible equals the 20
        // total, so the last row is on screen. That call loads the next page, which holds player1,
        // the oldest.
        shadowOf(list).getOnScrollListener().onScroll(list, 12, 8, 20);
        settle();
        assertEquals(21, chats.getListAdapter().getCount());
        assertEquals("player1", text(row(chats.getListAdapter(), 20), R.id.textViewUsername));
        // The latest dialog is still the no_chats one, so neither the second open nor paging
        // showed another.
        assertEquals(none, ShadowDialog.getLatestDialog());
    }

    @Test
    public void chatShowsTheMessagesOpensTheSharedQuestionSendsAndOpensThePartnersProfileWithTheFlag() throws Exception {
        // Bob's countryId "1" is why a flag shows on his profile at the end; alice keeps "0".
        Store.User me = user("me", "alice", "0"), bob = user("bob", "bob", "1");
        share(bob, me, 2, "Sea or mountains?");
        logIn(me);
        Chats chats = open(Chats.class, new Intent(RuntimeEnvironment.getApplication(), Chats.class));
        row(chats.getListAdapter(), 0).findViewById(R.id.linearLayoutContainer).performClick();
        Chat chat = follow(chats, Chat.class);
        // Bob's message is a received one: its text is on the left, the right text is gone, and
        // the shared question 2 is shown with its two options.
        assertEquals(1, chat.getListAdapter().getCount());
        View shared = row(chat.getListAdapter(), 0);
        assertEquals("bob", text(shared, R.id.textViewUsername));
        assertEquals("Sea or mountains?", text(shared, R.id.textViewTextLeft));
        assertEquals(View.GONE, shared.findViewById(R.id.textViewTextRight).getVisibility());
        assertEquals(View.VISIBLE, shared.findViewById(R.id.textViewSharedQuestion).getVisibility());
        assertEquals("live by the sea", text(shared, R.id.textViewOption1));
        assertEquals("live in the mountains", text(shared, R.id.textViewOption2));

        // Tapping the question opens Question with questionNumber "2" passed as a string, and
        // sharing stays available there.
        shared.findViewById(R.id.linearLayoutQuestionContainer).performClick();
        Activity question = follow(chat, Question.class);
        assertEquals("2", question.getIntent().getStringExtra("questionNumber"));
        assertEquals("live by the sea", text(question.getWindow().getDecorView(), R.id.textViewOption1));
        assertEquals(View.VISIBLE, question.findViewById(R.id.imageButtonShare).getVisibility());

        EditText input = chat.findViewById(R.id.editTextMessage);
        // Whitespace only is refused with enter_message, and nothing is sent.
        input.setText("   ");
        chat.findViewById(R.id.imageButtonSend).performClick();
        settle();
        assertEquals(chat.getString(R.string.enter_message), toast());
        input.setText("The sea");
        // A real send shows sent, finishes this Chat and starts a new one, and raises bob's
        // newChats to 1.
        chat.findViewById(R.id.imageButtonSend).performClick();
        settle();
        assertEquals(chat.getString(R.string.sent), toast());
        assertTrue(chat.isFinishing());
        assertEquals(1, backend.store.newChats.applyAsInt(bob));
        Chat reloaded = follow(chat, Chat.class);
        // Alice's reply comes after bob's share, at index 1, on the right and with no question
        // container.
        View mine = row(reloaded.getListAdapter(), 1);
        assertEquals("alice", text(mine, R.id.textViewUsername));
        assertEquals("The sea", text(mine, R.id.textViewTextRight));
        assertEquals(View.GONE, mine.findViewById(R.id.linearLayoutQuestionContainer).getVisibility());

        // Tapping the partner's name in his row opens his Profile with the country flag visible.
        row(reloaded.getListAdapter(), 0).findViewById(R.id.textViewUsername).performClick();
        Activity profile = follow(reloaded, Profile.class);
        assertEquals("bob", text(profile.getWindow().getDecorView(), R.id.textViewUsername));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.imageViewCountry).getVisibility());
    }
}
