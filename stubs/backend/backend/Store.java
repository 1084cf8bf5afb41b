/*
 * Part of the backend stand-in (see Backend): the in-memory state that every endpoint reads and
 * writes, seeded from stubs/backend/seed.json. Requests are served one at a time under its lock.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.ToIntFunction;

public class Store {

    public static class User {
        public final String id;
        public final String ai = UUID.randomUUID().toString().replace("-", "");
        public String username;
        public String zodiacSign = "";
        public String countryId = "";
        public boolean showCountry = true;
        public boolean mild = false;
        public boolean gameNotifications = true;
        /** Votes this user cast: counted by a_vote (VoteApi), shown as total_votes on the profile. */
        public int votes = 0;

        User(String id, String username) {
            this.id = id;
            this.username = username;
        }
    }

    public static class Question {
        public final int id;
        public final int number;
        public final String option1;
        public final String option2;
        public final String language;
        /** The uploading user's id, or null for the standard questions. */
        public final String userId;
        public boolean visible = true;
        public boolean mild;
        /** Votes per bucket ("all", a gender "men"/"women"/"other", or a zodiac sign code): {option 1, option 2}. */
        public final Map<String, int[]> votes = new HashMap<>();
        /** Stars per user id. */
        public final Map<String, Integer> ratings = new HashMap<>();
        public final List<String> reports = new ArrayList<>();

        Question(int id, int number, String option1, String option2, String language, String userId) {
            this.id = id;
            this.number = number;
            this.option1 = option1;
            this.option2 = option2;
            this.language = language;
            this.userId = userId;
        }

        public int[] votes(String bucket) {
            return votes.computeIfAbsent(bucket, b -> new int[2]);
        }
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, User> usersByAi = new HashMap<>();
    public final List<Question> questions = new ArrayList<>();
    /** Seeded: each with country_id, country_name, and country_url relative to the base URL. */
    public final List<JSONObject> countries = new ArrayList<>();
    /** Seeded: each with app_id, name, description, package_name, and image_url relative to the base URL. */
    public final List<JSONObject> apps = new ArrayList<>();
    /**
     * The counts a user's new-item dots show (a_check_for_notifications, a_check_for_chats,
     * a_check_for_active_games in VoteApi): the modules owning mentions, chats and games set them; 0 until then.
     */
    public ToIntFunction<User> newNotifications = u -> 0, newChats = u -> 0, activeGames = u -> 0;

    static Store seeded() throws IOException, JSONException {
        Store store = new Store();
        JSONObject seed = new JSONObject(Files.readString(Path.of("stubs/backend/seed.json")));
        JSONArray questions = seed.getJSONArray("questions");
        for (int i = 0; i < questions.length(); i++) {
            JSONObject q = questions.getJSONObject(i);
            store.addQuestion(q.getString("option_1"), q.getString("option_2"), q.getString("language"), null)
                    .mild = q.optBoolean("mild");
        }
        JSONArray countries = seed.getJSONArray("countries");
        for (int i = 0; i < countries.length(); i++) {
            store.countries.add(countries.getJSONObject(i));
        }
        JSONArray apps = seed.getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            store.apps.add(apps.getJSONObject(i));
        }
        return store;
    }

    /** Stores a new question under the next id and number. */
    public Question addQuestion(String option1, String option2, String language, String userId) {
        int next = questions.isEmpty() ? 1 : questions.get(questions.size() - 1).id + 1;
        Question q = new Question(next, next, option1, option2, language, userId);
        questions.add(q);
        return q;
    }

    /** The question with this id (ids and numbers are the same here), or null. */
    public Question question(int id) {
        for (Question q : questions) {
            if (q.id == id) {
                return q;
            }
        }
        return null;
    }

    /** The user with this device id, created with its own key and a username on first sight. */
    public User userFor(String id) {
        return users.computeIfAbsent(id, key -> {
            User u = new User(key, "player" + (users.size() + 1));
            usersByAi.put(u.ai, u);
            return u;
        });
    }

    public User userByName(String username) {
        for (User u : users.values()) {
            if (u.username.equalsIgnoreCase(username)) {
                return u;
            }
        }
        return null;
    }

    public JSONObject country(String countryId) {
        for (JSONObject c : countries) {
            if (c.optString("country_id").equals(countryId)) {
                return c;
            }
        }
        return null;
    }
}
