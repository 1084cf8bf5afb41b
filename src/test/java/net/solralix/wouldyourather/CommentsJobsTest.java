/*
 * Runs the comments, replies and notifications screens end to end against the backend: startApp
 * runs Start so the backend creates the device user, and other users' comments, replies and
 * deletions are posted over HTTP the way their own phones would. Screens open with the extras Vote
 * passes, and rows are read from the live ListView after scrolling to them, so paging and view
 * recycling are part of what is checked. Results are checked on screen, in toasts and dialogs, and
 * in the backend's comment list and store counters.
 */
package net.solralix.wouldyourather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import backend.CommentsApi.Comment;
import backend.Store;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs of Comments, Replies and Notifications (issue 10), run against the backend stand-in. */
public class CommentsJobsTest extends BackendTest {

    // Comments

    @Test
    public void listsCommentsAndPagesOnScroll() throws Exception {
        // Every test that needs a device user first runs startApp, which also returns that user.
        startApp();
        Store.User other = backend.store.userFor("other");
        // Posted in order 1 to 25, so "comment 25" is the newest.
        for (int i = 1; i <= 25; i++) comment(other, 1, "comment " + i);
        Comments screen = open(Comments.class, fromVote(1));
        ListView list = screen.getListView();
        // The first page shows 20 comments, newest first.
        assertEquals(20, list.getCount());
        assertEquals("comment 25", text(row(screen, 0, R.id.textViewComment)));
        assertEquals(other.username, text(row(screen, 0, R.id.textViewUsername)));
        // Scrolling to the last loaded row is what loads page two here; after settle() all 25
        // show, with the oldest last at index 24.
        list.setSelection(19);
        settle();
        assertEquals(25, list.getCount());
        assertEquals("comment 1", text(row(screen, 24, R.id.textViewComment)));
        assertEquals(View.GONE, screen.findViewById(R.id.linearLayoutNoComments).getVisibility());
    }

    @Test
    public void addsComment() throws Exception {
        Store.User me = startApp();
        Comments screen = open(Comments.class, fromVote(1));
        ((EditText) screen.findViewById(R.id.editTextComment)).setText("Easy choice");
        screen.findViewById(R.id.imageButtonSend).performClick();
        settle();
        assertEquals(screen.getString(R.string.commented), ShadowToast.getTextOfLatestToast());
        Comment stored = last();
        assertEquals("Easy choice", stored.text);
        assertEquals(me, stored.user);
        // The "option_1" extra from fromVote is stored as "1".
        assertEquals("1", stored.selectedOption);
        // After a send, the screen starts a fresh Comments, which lists the new comment first. Its
        // delete link shows because the device user wrote it.
        Comments reloaded = follow(screen, Comments.class);
        assertEquals("Easy choice", text(row(reloaded, 0, R.id.textViewComment)));
        assertEquals(View.VISIBLE, row(reloaded, 0, R.id.textViewDelete).getVisibility());
    }

    @Test
    public void votesTheTappedCommentUpAndDown() throws Exception {
        Store.User me = startApp();
        Store.User other = backend.store.userFor("other");
        Comment older = comment(other, 1, "older");
        Comment newer = comment(other, 1, "newer");
        Comments screen = open(Comments.class, fromVote(1));
        // Newest first, so row 1 is "older" and row 0 is "newer".
        row(screen, 1, R.id.imageViewVoteUp).performClick();
        settle();
        assertEquals("+1", text(row(screen, 1, R.id.textViewVotes)));
        // Votes are kept per user id: 1 for up, -1 for down. Voting on one comment leaves the
        // other's map empty.
        assertEquals(Integer.valueOf(1), older.votes.get(me.id));
        assertTrue(newer.votes.isEmpty());
        row(screen, 0, R.id.imageViewVoteDown).performClick();
        settle();
        assertEquals("-1", text(row(screen, 0, R.id.textViewVotes)));
        assertEquals(Integer.valueOf(-1), newer.votes.get(me.id));
        assertEquals(Integer.valueOf(1), older.votes.get(me.id));
    }

    @Test
    public void votesTappedBeforeEitherIsSentGoToTheirOwnComments() throws Exception {
        Store.User me = startApp();
        Store.User other = backend.store.userFor("other");
        Comment older = comment(other, 1, "older");
        Comment newer = comment(other, 1, "newer");
        Comments screen = open(Comments.class, fromVote(1));
        // holdTasks holds background work back, so both taps are queued before either request
        // runs.
        List<Runnable> held = holdTasks();
        row(screen, 1, R.id.imageViewVoteUp).performClick();
        row(screen, 0, R.id.imageViewVoteDown).performClick();
        // Run only after both taps: each vote must still reach the comment that was tapped. A
        // target read at run time from state shared between taps would send both votes to one
        // comment.
        held.forEach(Runnable::run);
        settle();
        assertEquals(Integer.valueOf(1), older.votes.get(me.id));
        assertEquals(Integer.valueOf(-1), newer.votes.get(me.id));
    }

    @Test
    public void deletesOnlyOwnComment() throws Exception {
        Store.User me = startApp();
        comment(backend.store.userFor("other"), 1, "theirs");
        Comment mine = comment(me, 1, "mine");
        Comments screen = open(Comments.class, fromVote(1));
        // The other user's comment, at row 1, has no delete link.
        assertEquals(View.GONE, row(screen, 1, R.id.textViewDelete).getVisibility());
        // The device user's comment is newer, so it sits at row 0.
        row(screen, 0, R.id.textViewDelete).performClick();
        settle();
        assertEquals(screen.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
        // Checked by identity in the backend list, then on a reloaded screen that lists only
        // "theirs".
        assertFalse(backend.comments.comments.contains(mine));
        Comments reloaded = follow(screen, Comments.class);
        assertEquals(1, reloaded.getListView().getCount());
        assertEquals("theirs", text(row(reloaded, 0, R.id.textViewComment)));
    }

    @Test
    public void reportsComment() throws Exception {
        startApp();
        Comment theirs = comment(backend.store.userFor("other"), 1, "rude words");
        Comments screen = open(Comments.class, fromVote(1));
        // Submits "offensive" in the report dialog, and the backend keeps it as the first report
        // of that comment.
        report(screen, 0, "offensive");
        assertEquals(screen.getString(R.string.reported), ShadowToast.getTextOfLatestToast());
        assertEquals("offensive", theirs.reports.get(0));
    }

    @Test
    public void failedDeleteAndReportShowTheErrorToast() throws Exception {
        Store.User me = startApp();
        Comment mine = comment(me, 1, "soon gone");
        Comments screen = open(Comments.class, fromVote(1));
        // Deletes the comment on the backend first, so the row is still shown but the app's own
        // delete can no longer succeed.
        post(backend.baseUrl() + "a_delete_comment.php", new JSONObject().put("comment_id", mine.id).put("user_id", me.id));
        row(screen, 0, R.id.textViewDelete).performClick();
        settle();
        assertEquals(screen.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        // Unlike a successful delete, the failure does not start a reloaded screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
        ShadowToast.reset();
        // The report on the same deleted row, sent with an empty reason, also ends in the error
        // toast.
        report(screen, 0, "");
        assertEquals(screen.getString(R.string.error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensRepliesAndCommenterProfile() throws Exception {
        startApp();
        Store.User other = backend.store.userFor("other");
        Comment theirs = comment(other, 1, "what a question");
        reply(other, theirs, "first");
        reply(other, theirs, "second");
        Comments screen = open(Comments.class, fromVote(1));
        // The replies link shows view_replies with the count in brackets: (2) for two replies.
        assertEquals(screen.getString(R.string.view_replies) + " (2)", text(row(screen, 0, R.id.textViewReplies)));
        row(screen, 0, R.id.linearLayoutReplies).performClick();
        Replies replies = follow(screen, Replies.class);
        assertEquals(other.username, text(replies.findViewById(R.id.textViewUsername)));
        assertEquals("what a question", text(replies.findViewById(R.id.textViewComment)));
        assertEquals(2, replies.getListView().getCount());
        // The Reply link passes the comment id as a string extra named commentId.
        row(screen, 0, R.id.textViewReply).performClick();
        assertEquals("" + theirs.id, shadowOf(screen).getNextStartedActivity().getStringExtra("commentId"));
        // Tapping the commenter's name opens Profile with their id and username as extras.
        row(screen, 0, R.id.textViewUsername).performClick();
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(Profile.class.getName(), profile.getComponent().getClassName());
        assertEquals(other.id, profile.getStringExtra("userIdProfile"));
        assertEquals(other.username, profile.getStringExtra("usernameProfile"));
    }

    @Test
    public void showsAiAnswerWhenStartSaysSo() throws Exception {
        // Set before Start runs, and the button text comes from the same start data.
        backend.start.showAiInComments = true;
        int[] votes = backend.store.question(1).votes("all");
        // With 3 and 1 votes, option 1 has 3 of 4, which is the 75% the answer must start with.
        votes[0] = 3;
        votes[1] = 1;
        startApp();
        Comments screen = open(Comments.class, fromVote(1));
        TextView button = screen.findViewById(R.id.buttonCheckAIAnswer);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linearLayoutAIAnswer).getVisibility());
        assertEquals(backend.start.aiButtonTextInComments, text(button));
        // Pressing the button shows the answer and hides the button.
        button.performClick();
        settle();
        assertTrue(text(screen.findViewById(R.id.textViewAIAnswer)).startsWith("75% would rather"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.textViewAIAnswer).getVisibility());
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void emptyQuestionShowsNoCommentsRefusesEmptyTextAndHidesAi() throws Exception {
        startApp();
        Comments screen = open(Comments.class, fromVote(1));
        // With no comments, the empty panel replaces the list, and the AI panel stays hidden since
        // this test never turns it on.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linearLayoutNoComments).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.linearLayoutListView).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.linearLayoutAIAnswer).getVisibility());
        ((EditText) screen.findViewById(R.id.editTextComment)).setText("   ");
        screen.findViewById(R.id.imageButtonSend).performClick();
        settle();
        assertEquals(screen.getString(R.string.enter_comment), ShadowToast.getTextOfLatestToast());
        assertTrue(backend.comments.comments.isEmpty());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    // Replies

    @Test
    public void listsRepliesOldestFirst() throws Exception {
        startApp();
        Store.User other = backend.store.userFor("other");
        Comment theirs = comment(other, 1, "top");
        reply(other, theirs, "first");
        reply(other, theirs, "second");
        Replies screen = openReplies();
        // Replies come oldest first, the reverse of comments, so "first" is at row 0.
        assertEquals(2, screen.getListView().getCount());
        assertEquals("first", text(row(screen, 0, R.id.textViewComment)));
        assertEquals(other.username, text(row(screen, 1, R.id.textViewUsername)));
        // The other user's reply shows no delete link.
        assertEquals(View.GONE, row(screen, 1, R.id.textViewDelete).getVisibility());
    }

    @Test
    public void addsReplyAndCommentsCountsIt() throws Exception {
        Store.User me = startApp();
        Comment theirs = comment(backend.store.userFor("other"), 1, "top");
        // Kept as a controller so that this same Comments can be stopped and restarted later.
        ActivityController<Comments> comments = Robolectric.buildActivity(Comments.class, fromVote(1)).setup();
        settle();
        row(comments.get(), 0, R.id.textViewReply).performClick();
        Replies screen = follow(comments.get(), Replies.class);
        ((EditText) screen.findViewById(R.id.editTextComment)).setText("my answer");
        screen.findViewById(R.id.imageButtonSend).performClick();
        settle();
        assertEquals(screen.getString(R.string.replied), ShadowToast.getTextOfLatestToast());
        // The new reply is tied to the tapped comment through parentId and belongs to the device
        // user.
        assertEquals(theirs.id, last().parentId);
        assertEquals(me, last().user);
        Replies reloaded = follow(screen, Replies.class);
        assertEquals("my answer", text(row(reloaded, 0, R.id.textViewComment)));
        // The header name opens the Profile of the parent comment's author.
        reloaded.findViewById(R.id.textViewUsername).performClick();
        assertEquals(theirs.user.username, text(follow(reloaded, Profile.class).findViewById(R.id.textViewUsername)));
        // Restarting the kept screen is what refreshes its reply count; the singular view_reply
        // label is used for one reply, unlike view_replies for two.
        comments.pause().stop().restart();
        Comments recounted = follow(comments.get(), Comments.class);
        assertEquals(screen.getString(R.string.view_reply) + " (1)", text(row(recounted, 0, R.id.textViewReplies)));
        // Destroyed so the activity built by hand does not outlive the test.
        comments.destroy();
    }

    @Test
    public void votesReply() throws Exception {
        Store.User me = startApp();
        Store.User other = backend.store.userFor("other");
        Comment theirs = comment(other, 1, "top");
        Comment first = reply(other, theirs, "first");
        Comment second = reply(other, theirs, "second");
        Replies screen = openReplies();
        // Oldest first, so row 1 is the "second" reply.
        row(screen, 1, R.id.imageViewVoteUp).performClick();
        settle();
        assertEquals("+1", text(row(screen, 1, R.id.textViewVotes)));
        assertEquals(Integer.valueOf(1), second.votes.get(me.id));
        row(screen, 0, R.id.imageViewVoteDown).performClick();
        settle();
        assertEquals("-1", text(row(screen, 0, R.id.textViewVotes)));
        assertEquals(Integer.valueOf(-1), first.votes.get(me.id));
    }

    @Test
    public void replyVotesTappedBeforeEitherIsSentGoToTheirOwnReplies() throws Exception {
        Store.User me = startApp();
        Store.User other = backend.store.userFor("other");
        Comment theirs = comment(other, 1, "top");
        Comment first = reply(other, theirs, "first");
        Comment second = reply(other, theirs, "second");
        Replies screen = openReplies();
        // Both taps are queued before either runs, and each vote must still reach the reply that
        // was tapped.
        List<Runnable> held = holdTasks();
        row(screen, 1, R.id.imageViewVoteUp).performClick();
        row(screen, 0, R.id.imageViewVoteDown).performClick();
        held.forEach(Runnable::run);
        settle();
        assertEquals(Integer.valueOf(1), second.votes.get(me.id));
        assertEquals(Integer.valueOf(-1), first.votes.get(me.id));
    }

    @Test
    public void deletesOwnReply() throws Exception {
        Store.User me = startApp();
        Comment theirs = comment(backend.store.userFor("other"), 1, "top");
        Comment mine = reply(me, theirs, "mine");
        Replies screen = openReplies();
        // The only reply is the device user's own, at row 0.
        row(screen, 0, R.id.textViewDelete).performClick();
        settle();
        assertEquals(screen.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(backend.comments.comments.contains(mine));
        Replies reloaded = follow(screen, Replies.class);
        // After deleting the only reply, the reloaded screen shows the no-replies panel.
        assertEquals(View.VISIBLE, reloaded.findViewById(R.id.linearLayoutNoReplies).getVisibility());
    }

    @Test
    public void reportsReply() throws Exception {
        startApp();
        Store.User other = backend.store.userFor("other");
        Comment rude = reply(other, comment(other, 1, "top"), "rude");
        Replies screen = openReplies();
        // The reason typed in the dialog becomes the reply's first report.
        report(screen, 0, "mean");
        assertEquals(screen.getString(R.string.reported), ShadowToast.getTextOfLatestToast());
        assertEquals("mean", rude.reports.get(0));
    }

    @Test
    public void noRepliesPanelAndEmptyReplyRefused() throws Exception {
        startApp();
        comment(backend.store.userFor("other"), 1, "top");
        Replies screen = openReplies();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linearLayoutNoReplies).getVisibility());
        ((EditText) screen.findViewById(R.id.editTextComment)).setText(" ");
        screen.findViewById(R.id.imageButtonSend).performClick();
        settle();
        assertEquals(screen.getString(R.string.enter_reply), ShadowToast.getTextOfLatestToast());
        // Still only the top comment: the blank reply was refused with enter_reply, and no screen
        // was started.
        assertEquals(1, backend.comments.comments.size());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    // Notifications

    @Test
    public void mentionOpensQuestionThenCommentsThenItsThread() throws Exception {
        Store.User me = startApp();
        Store.User other = backend.store.userFor("other");
        Comment top = comment(other, 2, "top");
        // The reply on question 2 mentions the device user by @username, so it shows up as a
        // notification.
        reply(other, top, "@" + me.username + " what do you think?");
        // Built as a controller so the screen can later be paused and resumed in place.
        ActivityController<Notifications> controller = Robolectric.buildActivity(Notifications.class, new Intent()).setup();
        settle();
        Notifications screen = controller.get();
        // A row reads "<name> mentioned you: <text>", and the dot marks it as unread.
        assertEquals(other.username + " mentioned you: @" + me.username + " what do you think?",
                text(row(screen, 0, R.id.textViewNotification)));
        assertEquals(View.VISIBLE, row(screen, 0, R.id.circleNotificationView).getVisibility());
        row(screen, 0, R.id.linearLayoutContainer).performClick();
        settle();
        // Opening the row clears the device user's new-notification count.
        assertEquals(0, backend.store.newNotifications.applyAsInt(me));
        // The notification opens the question first; choosing an option then leads to Comments,
        // which goes on into the thread holding the mention.
        Question question = follow(screen, Question.class);
        assertEquals(backend.store.question(2).option1, text(question.findViewById(R.id.textViewOption1)));
        question.findViewById(R.id.textViewOption1).performClick();
        settle();
        Comments comments = follow(question, Comments.class);
        assertEquals("top", text(row(comments, 0, R.id.textViewComment)));
        Replies thread = follow(comments, Replies.class);
        assertEquals("@" + me.username + " what do you think?", text(row(thread, 0, R.id.textViewComment)));
        controller.pause().resume();
        settle();
        // After the resume reload, the dot is INVISIBLE rather than GONE, so the row keeps its
        // layout.
        assertEquals(View.INVISIBLE, row(screen, 0, R.id.circleNotificationView).getVisibility());
        controller.destroy();
    }

    @Test
    public void mentionInCommentOpensNoThreadAndNoMentionsShowsDialogOnce() throws Exception {
        Store.User me = startApp();
        // a mention in a comment on the zodiac screens is not listed here
        post(backend.zodiacSignsUrl() + "a_add_comment.php", new JSONObject().put("question_id", 1)
                .put("comment", "hi @" + me.username).put("user_id", backend.store.userFor("other").id));
        Notifications empty = open(Notifications.class, new Intent());
        assertEquals(empty.getString(R.string.no_notifications), text(ShadowDialog.getLatestDialog().findViewById(R.id.textViewTitle)));
        // Exactly one dialog has been shown, so the no_notifications dialog appears once per open.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // A mention in a top-level comment on question 1 is listed.
        comment(backend.store.userFor("other"), 1, "hi @" + me.username);
        Notifications screen = open(Notifications.class, new Intent());
        row(screen, 0, R.id.linearLayoutContainer).performClick();
        Question question = follow(screen, Question.class);
        question.findViewById(R.id.textViewOption2).performClick();
        settle();
        Comments comments = follow(question, Comments.class);
        assertEquals("hi @" + me.username, text(row(comments, 0, R.id.textViewComment)));
        // Since the mention is not in a reply, Comments opens no thread.
        assertNull(shadowOf(comments).getNextStartedActivity());
    }

    /** Runs Start as a phone does: the stand-in makes the user, the app keeps its id and key. */
    private Store.User startApp() {
        // Seeds the "g" preference before Start runs. Start must go on to SelectMode, and the
        // returned user is the one whose id Start saved under "u".
        prefs().edit().putString("g", "m").commit();
        Start start = open(Start.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(SelectMode.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        return backend.store.users.get(prefs().getString("u", ""));
    }

    private static SharedPreferences prefs() {
        // The app's "Preferences" file, the same one startApp reads the saved id from.
        return RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
    }

    /** The extras Vote's comments button passes, after a vote for option 1. */
    private Intent fromVote(int number) {
        // All extras are strings: the numeric id and number are turned into text. "option_1" is
        // the choice a vote for option 1 passes.
        Store.Question q = backend.store.question(number);
        return new Intent(RuntimeEnvironment.getApplication(), Comments.class).putExtra("questionId", "" + q.id)
                .putExtra("questionOption1", q.option1).putExtra("questionOption2", q.option2)
                .putExtra("selectedOption", "option_1").putExtra("questionNumber", "" + q.number);
    }

    /** Comments on question 1, then the first comment's Reply link. */
    private Replies openReplies() {
        // Needs at least one comment on question 1; row 0 is its newest, whose thread opens.
        Comments comments = open(Comments.class, fromVote(1));
        row(comments, 0, R.id.textViewReply).performClick();
        return follow(comments, Replies.class);
    }

    /** The view with this id in the row the list shows at this position. */
    private static View row(ListActivity screen, int position, int id) {
        ListView list = screen.getListView();
        // Scrolls the row into view first, because a ListView only has child views for rows on
        // screen.
        list.setSelection(position);
        settle();
        // Children are indexed from the first visible row, so the position is shifted by it. The
        // view returned is valid only until the list scrolls again and recycles it.
        return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void report(ListActivity screen, int position, String reason) {
        // Opens the report dialog from the row, types the reason and submits it.
        row(screen, position, R.id.textViewReport).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(reason);
        dialog.findViewById(R.id.button).performClick();
        settle();
        // The dialog must close after submitting, whether the report succeeded or not, as the
        // failed report in failedDeleteAndReportShowTheErrorToast shows.
        assertFalse(dialog.isShowing());
    }

    private Comment comment(Store.User by, int question, String text) throws Exception {
        // Always records selected_option "2" for the commenter.
        post(backend.baseUrl() + "a_add_comment.php", new JSONObject().put("question_id", question).put("comment", text)
                .put("user_id", by.id).put("selected_option", "2"));
        // Relies on the new comment being the last entry of the backend's list.
        return last();
    }

    private Comment reply(Store.User by, Comment to, String text) throws Exception {
        // Sends the parent's question id and id with the reply; its selected option is "1".
        post(backend.baseUrl() + "a_add_comment_reply.php", new JSONObject().put("question_id", to.questionId).put("comment_id", to.id)
                .put("comment", text).put("user_id", by.id).put("selected_option", "1"));
        return last();
    }

    private Comment last() {
        // Throws if no comment has been stored yet.
        return backend.comments.comments.get(backend.comments.comments.size() - 1);
    }

    /** Posts to the stand-in as another device would. */
    private void post(String url, JSONObject in) throws Exception {
        // Used for other users' actions; the result must be 1, so a refused request fails the test
        // right here.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Enabling output makes this a POST whose body is the JSON.
        c.setDoOutput(true);
        c.getOutputStream().write(in.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(1, new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getInt("result"));
    }
}
