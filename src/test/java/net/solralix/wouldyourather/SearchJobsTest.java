/*
 * Drives the Top, Search and Apps screens through Robolectric against the test backend's store,
 * using the row, text, visibility, toast and dialog helpers from ProfileJobsTest. Players are
 * seeded with a name and country id, and stored games between them feed the players and countries
 * rankings. The Search tests cover looking up a question by number, the people search with its
 * country filter and paging, a late result from an earlier search, and the empty case. The Apps
 * test checks the listed apps and that opening one starts a market view and records the click.
 * Start.countryName is cleared around each test, because it decides which country row is
 * highlighted.
 */
package net.solralix.wouldyourather;

import static net.solralix.wouldyourather.ProfileJobsTest.dialog;
import static net.solralix.wouldyourather.ProfileJobsTest.row;
import static net.solralix.wouldyourather.ProfileJobsTest.text;
import static net.solralix.wouldyourather.ProfileJobsTest.toast;
import static net.solralix.wouldyourather.ProfileJobsTest.visibility;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.Store;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The jobs of the Search, Top and Apps screens (issue 11), against the backend stand-in. */
public class SearchJobsTest extends BackendTest {

    private Store.User me;

    @Before
    public void logIn() throws Exception {
        me = logIn(backend.store.userFor("my-device"));
        // Cleared before each test as well as after it, so Start's country name is empty at the
        // start of every test.
        Start.countryName = "";
    }

    @After
    public void restoreStart() {
        Start.countryName = "";
    }

    private Store.User player(String name, String countryId) {
        // Each name gives its own device id and so its own user. The username and country id are
        // then overwritten, and an empty id means no country.
        Store.User u = backend.store.userFor(name + "-device");
        u.username = name;
        u.countryId = countryId;
        return u;
    }

    private static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    // Top, opened from Game or Profile with no extras

    @Test
    public void topPlayersAreRankedByStoredGamesAndOpenTheirProfile() throws Exception {
        Store.User ann = player("ann", "1");
        Store.User bob = player("bob", "2");
        // Traced as first player and score, then second player and score: ann beats bob 4 to 1,
        // ann draws me 3 to 3, and bob beats me 5 to 0. That gives ann 1-1-0, bob 1-0-1 and me
        // 0-1-1 as won, drawn, lost, which is the expected ranking.
        playStoredGame(backend, ann, bob, 4, 1);
        playStoredGame(backend, ann, me, 3, 3);
        playStoredGame(backend, bob, me, 5, 0);

        Top top = open(Top.class, intent(Top.class));

        assertEquals(top.getString(R.string.top_players), text(top, R.id.textViewTop));
        String[][] expected = {{"1.", "ann", "1", "1", "0"}, {"2.", "bob", "1", "0", "1"}, {"3.", me.username, "0", "1", "1"}};
        for (int i = 0; i < expected.length; i++) {
            View player = row(top, i);
            assertEquals(expected[i][0], text(player, R.id.textViewNumber));
            assertEquals(expected[i][1], text(player, R.id.textViewUsername));
            assertEquals(expected[i][2], text(player, R.id.textViewWonNumber));
            assertEquals(expected[i][3], text(player, R.id.textViewDrawnNumber));
            assertEquals(expected[i][4], text(player, R.id.textViewLostNumber));
        }
        // Only the three players who have stored games are listed.
        assertEquals(3, top.getListView().getCount());
        // ann has country "1", so her flag shows. me has no country set, so the flag is hidden on
        // the third row.
        assertEquals(View.VISIBLE, visibility(row(top, 0), R.id.imageViewCountry));
        assertEquals(View.GONE, visibility(row(top, 2), R.id.imageViewCountry));
        // The logged-in player's own row has its name shown in the colour #4CAF50.
        assertEquals(Color.parseColor("#4CAF50"), ((TextView) row(top, 2).findViewById(R.id.textViewUsername)).getCurrentTextColor());

        row(top, 0).findViewById(R.id.textViewUsername).performClick();
        Profile profile = follow(top, Profile.class);
        Intent extras = profile.getIntent();
        assertEquals(ann.id, extras.getStringExtra("userIdProfile"));
        // Top passes ann's country id and resolves it to the name "Croatia" in the Profile extras.
        assertEquals("1", extras.getStringExtra("countryIdProfile"));
        assertEquals("Croatia", extras.getStringExtra("countryNameProfile"));
        assertEquals("ann", text(profile, R.id.textViewUsername));
        assertEquals("1", text(profile, R.id.textViewWonNumber));
    }

    @Test
    public void topCountriesSumTheirPlayersStoredGames() throws Exception {
        Store.User ann = player("ann", "1");
        Store.User bob = player("bob", "2");
        Store.User cid = player("cid", "1");
        // Croatia holds ann and cid, and Germany holds bob. ann's 4 to 1 win over bob counts as a
        // Croatian win and a German loss, and the 2 to 2 draw between bob and cid counts as a draw
        // for both. Croatia ends on 1-1-0 and ranks first.
        playStoredGame(backend, ann, bob, 4, 1);
        playStoredGame(backend, bob, cid, 2, 2);
        // Setting Start's country to Germany makes the Germany row show in the colour #4CAF50.
        Start.countryName = "Germany";
        Top top = open(Top.class, intent(Top.class));

        top.findViewById(R.id.buttonCountries).performClick();
        settle();

        assertEquals(top.getString(R.string.top_countries), text(top, R.id.textViewTop));
        // Only the two countries with games are listed; me has no country.
        assertEquals(2, top.getListView().getCount());
        View croatia = row(top, 0);
        assertEquals("1.", text(croatia, R.id.textViewNumber));
        assertEquals("Croatia", text(croatia, R.id.textViewCountry));
        assertEquals("1", text(croatia, R.id.textViewWonNumber));
        assertEquals("1", text(croatia, R.id.textViewDrawnNumber));
        assertEquals("0", text(croatia, R.id.textViewLostNumber));
        View germany = row(top, 1);
        assertEquals("2.", text(germany, R.id.textViewNumber));
        assertEquals("Germany", text(germany, R.id.textViewCountry));
        assertEquals("1", text(germany, R.id.textViewLostNumber));
        assertEquals(Color.parseColor("#4CAF50"), ((TextView) germany.findViewById(R.id.textViewCountry)).getCurrentTextColor());
    }

    // Search, opened from Vote with no extras

    private Search openSearch() {
        return open(Search.class, intent(Search.class));
    }

    private static void type(Search search, int field, String text) {
        ((EditText) search.findViewById(field)).setText(text);
    }

    @Test
    public void questionNumberOpensTheQuestion() {
        Search search = openSearch();

        type(search, R.id.editTextQuestionNumber, "3");
        search.findViewById(R.id.buttonSearchQuestion).performClick();

        Question question = follow(search, Question.class);
        assertEquals("3", question.getIntent().getStringExtra("questionNumber"));
        assertEquals(backend.store.question(3).option1, text(question, R.id.textViewOption1));
        assertEquals(backend.store.question(3).option2, text(question, R.id.textViewOption2));
    }

    @Test
    public void questionNumberRefusesEmptyAndTooLongAndAnUnknownOneShowsTheError() {
        Search search = openSearch();

        // An empty field gives a toast and starts nothing.
        search.findViewById(R.id.buttonSearchQuestion).performClick();
        assertEquals(search.getString(R.string.enter_question_number), toast());
        // Eleven digits is too long and is refused before any screen starts; the null check below
        // covers both refusals.
        type(search, R.id.editTextQuestionNumber, "12345678901");
        search.findViewById(R.id.buttonSearchQuestion).performClick();
        assertEquals(search.getString(R.string.invalid_question_number), toast());
        assertNull(shadowOf(search).getNextStartedActivity());

        // 999 passes the form check, so Question opens, and it is Question that shows the error
        // for the unknown number.
        type(search, R.id.editTextQuestionNumber, "999");
        search.findViewById(R.id.buttonSearchQuestion).performClick();
        Question question = follow(search, Question.class);
        assertEquals(question.getString(R.string.error_please_try_again), toast());
        assertEquals(View.GONE, visibility(question, R.id.linearLayoutQuestion));
    }

    @Test
    public void peopleSearchByNameAndCountryOpensAProfile() {
        Store.User anna = player("annaK", "2");
        player("annaB", "1");
        player("bob", "2");
        Search search = openSearch();
        search.findViewById(R.id.buttonPeople).performClick();
        assertEquals(View.VISIBLE, visibility(search, R.id.linearLayoutPeople));

        // The country dialog's row at position 1 is Germany, so the search below is limited to
        // country "2".
        search.findViewById(R.id.imageViewCountry).performClick();
        settle();
        Dialog countries = dialog();
        row((ListView) countries.findViewById(R.id.listViewCountries), 1).findViewById(R.id.textViewCountry).performClick();
        type(search, R.id.editTextUsername, "anna");
        search.findViewById(R.id.buttonSearchPeople).performClick();
        settle();

        assertEquals(View.VISIBLE, visibility(search, R.id.linearLayoutListView));
        // The name "anna" matches annaK in Germany and annaB in Croatia, and the country filter
        // keeps only annaK. bob is in Germany but does not match the name.
        assertEquals(1, search.getListView().getCount());
        View row = row(search, 0);
        assertEquals("annaK", text(row, R.id.textViewUsername));
        assertEquals(View.VISIBLE, visibility(row, R.id.imageViewCountry));
        row.findViewById(R.id.linearLayoutContainer).performClick();
        Profile profile = follow(search, Profile.class);
        Intent extras = profile.getIntent();
        assertEquals(anna.id, extras.getStringExtra("userIdProfile"));
        assertEquals("1", extras.getStringExtra("showCountryProfile"));
        assertEquals("Germany", extras.getStringExtra("countryNameProfile"));
        assertEquals(backend.baseUrl() + "img/flags/de.png", extras.getStringExtra("countryUrlProfile"));
        assertEquals("annaK", text(profile, R.id.textViewUsername));
        assertEquals(View.VISIBLE, visibility(profile, R.id.linearLayoutGamesInfo));
    }

    @Test
    public void peopleSearchLoadsTheNextPageOnScroll() {
        // Twenty-five "zed" players are seeded so the results span two pages: the first search
        // shows 20 rows, and laying out the list then settling brings the count to 25.
        for (int i = 1; i <= 25; i++) {
            player("zed" + i, "");
        }
        for (int i = 1; i <= 3; i++) {
            player("quark" + i, "");
        }
        Search search = openSearch();

        // a short list first: the longer one that replaces it still pages from page 1
        type(search, R.id.editTextUsername, "quark");
        search.findViewById(R.id.buttonSearchPeople).performClick();
        settle();
        assertEquals(3, search.getListView().getCount());
        // Laying out the list is the step after which settle() may fetch a further page; three
        // rows stay three.
        row(search, 0);
        settle();

        type(search, R.id.editTextUsername, "zed");
        search.findViewById(R.id.buttonSearchPeople).performClick();
        settle();
        assertEquals(20, search.getListView().getCount());
        row(search, 0);
        settle();

        assertEquals(25, search.getListView().getCount());
        // zed25 is last, at position 24, so the rows keep the order in which the players were
        // created. A sort by name would put zed9 last.
        assertEquals("zed25", text(row(search, 24), R.id.textViewUsername));
        assertEquals(View.GONE, visibility(search, R.id.linearLayoutNoPeople));

        // a second search refills the hidden list and pages it again from page 1
        settle();
        // The field still holds "zed", so this repeats the same search; it is again paged up to
        // all 25 rows.
        search.findViewById(R.id.buttonSearchPeople).performClick();
        settle();
        row(search, 0);
        settle();
        assertEquals(25, search.getListView().getCount());
    }

    @Test
    public void peopleSearchTappedWhileAnEarlierOneLoadsShowsOnlyItsResult() {
        player("ann", "1");
        player("bob", "1");
        Search search = openSearch();
        // holdTasks() is used so that the test itself decides when each search's task runs.
        List<Runnable> held = holdTasks();

        type(search, R.id.editTextUsername, "ann");
        search.findViewById(R.id.buttonSearchPeople).performClick();
        // The first search's task runs before the second tap, and the second's after it. The list
        // ends with bob's single row, so the earlier result neither replaces it nor adds to it.
        held.get(0).run();
        type(search, R.id.editTextUsername, "bob");
        search.findViewById(R.id.buttonSearchPeople).performClick();
        held.get(1).run();
        settle();

        assertEquals(1, search.getListView().getCount());
        assertEquals("bob", text(row(search, 0), R.id.textViewUsername));
    }

    @Test
    public void nothingFoundShowsTheEmptyMessageAndAnEmptyNameIsRefused() {
        player("ann", "1");
        Search search = openSearch();

        // An empty username gives a toast before any search runs.
        search.findViewById(R.id.buttonSearchPeople).performClick();
        assertEquals(search.getString(R.string.enter_username), toast());
        type(search, R.id.editTextUsername, "nobody");
        search.findViewById(R.id.buttonSearchPeople).performClick();
        settle();

        // A search with no match shows the no-people message and hides both the list and the
        // loading indicator.
        assertEquals(View.VISIBLE, visibility(search, R.id.linearLayoutNoPeople));
        assertEquals(View.GONE, visibility(search, R.id.linearLayoutListView));
        assertEquals(View.GONE, visibility(search, R.id.linearLayoutLoading));
    }

    // Apps, opened from Vote's menu with no extras

    @Test
    public void appsAreListedAndOpeningOneCountsTheClick() {
        Apps apps = open(Apps.class, intent(Apps.class));

        assertEquals(3, apps.getListView().getCount());
        View wordChain = row(apps, 1);
        assertEquals("Word Chain", text(wordChain, R.id.textViewTitle));
        assertEquals("Link words against the clock", text(wordChain, R.id.textViewDescription));
        // The click is at position 1 with id 0, which is the same row as the Word Chain row
        // checked above.
        apps.getListView().performItemClick(wordChain, 1, 0);
        settle();

        Intent store = shadowOf(apps).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The app opens as an ACTION_VIEW of a market details URI that holds the package name.
        assertEquals("market://details?id=com.example.wordchain", store.getDataString());
        // The click on the row at position 1 is counted once, under the key "2".
        assertEquals(Map.of("2", 1), backend.profile.appClicks);
    }
}
