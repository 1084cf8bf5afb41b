/*
 * Drives the Question and Upload screens through Robolectric against the test backend's store. A
 * login helper writes the "u", "uaie" and "g" preferences the screens read, and a second helper
 * opens Question with a question number and an optional "openCommentsAfterVote" extra. The tests
 * check the shown options and percentages, the tallies stored after a vote, the extras handed to
 * Comments, and the error shown for an unknown number. The upload tests check that an uploaded
 * question is stored in the chosen language and is later served among the players' questions, and
 * that a missing option is refused with nothing sent.
 */
package net.solralix.wouldyourather;

import static net.solralix.wouldyourather.VoteJobsTest.click;
import static net.solralix.wouldyourather.VoteJobsTest.shown;
import static net.solralix.wouldyourather.VoteJobsTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.scottyab.aescrypt.AESCrypt;

import java.time.Duration;

import backend.Store;
import net.solralix.wouldyourather.network.AppUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Question's and Upload's jobs against the backend stand-in. */
public class QuestionJobsTest extends BackendTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A user the stand-in knows, kept in the preferences as Start and MainActivity keep it. */
    private Store.User login(String g) throws Exception {
        // The same device id always yields the same user, whose id and ai are then written under
        // "u" and "uaie". The ai is encrypted with AESCrypt using the literal "uai" as password,
        // and the caller's value goes under "g".
        Store.User user = backend.store.userFor("device-1");
        context.getSharedPreferences("Preferences", 0).edit().putString("u", user.id)
                .putString("uaie", AESCrypt.encrypt("uai", user.ai)).putString("g", g).commit();
        return user;
    }

    /** Opens Question as Profile, Chat, Search and Notifications do. */
    private Question question(String number, String openCommentsAfterVote) {
        Intent intent = new Intent(context, Question.class).putExtra("questionNumber", number)
                .putExtra("parentCommentIdMention", "").putExtra("isOpenedFromZodiacSigns", false);
        // The extra is left out entirely when null, so Question also gets tested without the key
        // present.
        if (openCommentsAfterVote != null) {
            intent.putExtra("openCommentsAfterVote", openCommentsAfterVote);
        }
        return open(Question.class, intent);
    }

    @Test
    public void openedWithANumberShowsThatQuestion() throws Exception {
        login("m");
        Question question = question("4", null);
        assertEquals(View.VISIBLE, shown(question, R.id.linearLayoutQuestion));
        assertEquals("Question number: 4", text(question, R.id.textViewQuestionNumber));
        assertEquals("read minds", text(question, R.id.textViewOption1));
        assertEquals("see the future", text(question, R.id.textViewOption2));
    }

    @Test
    public void aVoteShowsBothPercentages() throws Exception {
        login("w");
        Store.Question q = backend.store.question(4);
        // Seeds 2 and 1. After the vote for option 1 the tally is 3 and 1, which is 3/4 = 75% and
        // 1/4 = 25%.
        q.votes("all")[0] = 2;
        q.votes("all")[1] = 1;
        Question question = question("4", null);
        click(question, R.id.textViewOption1);
        assertEquals("75%", text(question, R.id.textViewPercent1));
        assertEquals("25%", text(question, R.id.textViewPercent2));
        assertArrayEquals(new int[]{3, 1}, q.votes("all"));
        // With "g" set to "w", the same vote is also counted in the "women" tally, as 1 for option
        // 1 and 0 for option 2.
        assertArrayEquals(new int[]{1, 0}, q.votes("women"));
        // The vote leaves the Question screen open; it does not finish it.
        assertFalse(question.isFinishing());
    }

    @Test
    public void openCommentsAfterVoteOpensComments() throws Exception {
        login("m");
        Question question = question("2", "1");
        // With "openCommentsAfterVote" set to "1", the vote itself starts Comments. Voting for
        // option 2 sends "option_2" and both option texts, and question 2's id equals its number
        // "2".
        click(question, R.id.textViewOption2);
        Intent in = follow(question, Comments.class).getIntent();
        assertEquals("2", in.getStringExtra("questionId"));
        assertEquals("2", in.getStringExtra("questionNumber"));
        assertEquals("option_2", in.getStringExtra("selectedOption"));
        assertEquals("live by the sea", in.getStringExtra("questionOption1"));
        assertEquals("live in the mountains", in.getStringExtra("questionOption2"));
        assertFalse(in.getBooleanExtra("isOpenedFromZodiacSigns", true));
    }

    @Test
    public void anUnknownNumberGivesTheErrorToast() throws Exception {
        login("m");
        // Number 999 is not in the store, so the error toast shows and the question layout stays
        // hidden.
        Question question = question("999", null);
        assertEquals("Error, please try again", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, shown(question, R.id.linearLayoutQuestion));
    }

    @Test
    public void anUploadedQuestionComesBackAmongThePlayersQuestionsInItsLanguage() throws Exception {
        // The question language is set before Vote opens, and the stored question later carries
        // "de".
        AppUtils.setSelectedQuestionLanguage(context, "de");
        Vote vote = voteFromStart("m");
        click(vote, R.id.linearLayoutUpload);
        Upload upload = follow(vote, Upload.class);
        ((EditText) upload.findViewById(R.id.editTextOption1)).setText("immer singen");
        ((EditText) upload.findViewById(R.id.editTextOption2)).setText("immer tanzen");
        click(upload, R.id.buttonUpload);
        assertEquals("Question uploaded.", ShadowToast.getTextOfLatestToast());
        assertTrue(upload.isFinishing());
        // The upload is appended, so it is the last entry of the store's question list.
        Store.Question stored = backend.store.questions.get(backend.store.questions.size() - 1);
        assertEquals("immer singen", stored.option1);
        assertEquals("de", stored.language);

        click(vote, R.id.buttonPlayersQuestion);
        VoteMoreQuestionsByUsers more = follow(vote, VoteMoreQuestionsByUsers.class);
        // Main-looper time is advanced by two seconds and then settled before the new screen's
        // option texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
        assertEquals("immer singen", text(more, R.id.textViewOption1));
        assertEquals("immer tanzen", text(more, R.id.textViewOption2));
    }

    @Test
    public void uploadRefusesAnEmptyOptionWithAToastAndSendsNothing() throws Exception {
        login("m");
        // The count taken before the tap shows that the refused upload added no question to the
        // store.
        int questions = backend.store.questions.size();
        Upload upload = open(Upload.class, new Intent(context, Upload.class));
        ((EditText) upload.findViewById(R.id.editTextOption1)).setText("sing every song");
        click(upload, R.id.buttonUpload);
        assertEquals("Please enter both options.", ShadowToast.getTextOfLatestToast());
        // Exactly one toast is shown, the refusal, and the Upload screen stays open.
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(upload.isFinishing());
        assertEquals(questions, backend.store.questions.size());
    }
}
