/*
 * Part of the backend stand-in (see Backend): profiles and what Settings, Top, Search and Apps ask for:
 * a_get_profile_info, a_get_uploaded_questions, a_change_question_visibility,
 * a_delete_uploaded_question, a_change_username, a_get_countries, a_send_user_country,
 * a_send_show_country, a_set_mild, a_change_game_notifications, a_get_top_players,
 * a_get_top_countries, a_search_people, a_get_apps and a_add_app_click. Games figures come from GamesApi.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import static backend.GamesApi.result;

public class ProfileApi {

    private final Store store;
    private final String base;
    private final GamesApi games;
    /** Clicks per app_id (a_add_app_click). */
    public final Map<String, Integer> appClicks = new HashMap<>();

    private ProfileApi(Backend b, GamesApi games) {
        store = b.store;
        base = b.baseUrl();
        this.games = games;
    }

    static ProfileApi register(Backend b, GamesApi games) {
        ProfileApi api = new ProfileApi(b, games);
        b.on("a_get_profile_info.php", api::profileInfo);
        b.on("a_get_uploaded_questions.php", api::uploadedQuestions);
        b.on("a_change_question_visibility.php", api::changeVisibility);
        b.on("a_delete_uploaded_question.php", api::deleteQuestion);
        b.on("a_change_username.php", api::changeUsername);
        b.on("a_get_countries.php", api::countries);
        b.on("a_send_user_country.php", call -> api.store.country(call.str("country_id")) == null ? result(0)
                : update(call, u -> u.countryId = call.str("country_id")));
        b.on("a_send_show_country.php", call -> update(call, u -> u.showCountry = call.str("show_country").equals("1")));
        b.on("a_set_mild.php", call -> update(call, u -> u.mild = call.str("mild").equals("1")));
        b.on("a_change_game_notifications.php",
                call -> update(call, u -> u.gameNotifications = call.str("receive_game_notifications").equals("1")));
        b.on("a_get_top_players.php", api::topPlayers);
        b.on("a_get_top_countries.php", api::topCountries);
        b.on("a_search_people.php", api::searchPeople);
        b.on("a_get_apps.php", api::apps);
        b.on("a_add_app_click.php", api::appClick);
        return api;
    }

    /** A player as the lists read them: user_ai, user_id, username, show_country and the country ("0" when none). */
    static JSONObject user(Store store, String base, Store.User u) throws JSONException {
        JSONObject c = store.country(u.countryId);
        return new JSONObject().put("user_ai", u.ai).put("user_id", u.id).put("username", u.username)
                .put("show_country", u.showCountry ? "1" : "0").put("country_id", c == null ? "0" : u.countryId)
                .put("country_name", c == null ? "" : c.getString("country_name"))
                .put("country_url", c == null ? "" : base + c.getString("country_url"));
    }

    /** The players other than the caller whose name holds the searched text, in country_id ("0": any). */
    static List<Store.User> people(Backend.Call call) {
        String name = call.str("username").trim().toLowerCase();
        String country = call.str("country_id");
        List<Store.User> found = new ArrayList<>();
        for (Store.User u : call.store.users.values()) {
            if (u != call.user() && u.username.toLowerCase().contains(name)
                    && (country.isEmpty() || country.equals("0") || country.equals(u.countryId))) {
                found.add(u);
            }
        }
        return found;
    }

    private static JSONObject update(Backend.Call call, Consumer<Store.User> change) throws JSONException {
        Store.User u = call.user();
        if (u == null) {
            return result(0);
        }
        change.accept(u);
        return result(1);
    }

    private JSONObject profileInfo(Backend.Call call) throws JSONException {
        Store.User u = call.user();
        if (u == null) {
            return result(0);
        }
        int[] r = games.records().getOrDefault(u, new int[3]);
        return result(1).put("total_games", r[0] + r[1] + r[2]).put("total_votes", u.votes);
    }

    /** All the profile user's uploaded questions, newest first: the request names no viewer, so the
     *  "only by number" ones are listed too (they stay out of the players' questions). */
    private JSONObject uploadedQuestions(Backend.Call call) throws JSONException {
        Store.User u = call.user();
        JSONArray list = new JSONArray();
        for (int i = store.questions.size() - 1; i >= 0; i--) {
            Store.Question q = store.questions.get(i);
            if (u != null && u.id.equals(q.userId)) {
                int[] votes = q.votes("all");
                list.put(new JSONObject().put("question_number", q.number).put("question_id", q.id)
                        .put("option_1", q.option1).put("option_2", q.option2).put("votes_option_1", votes[0])
                        .put("votes_option_2", votes[1]).put("public", q.visible ? "1" : "0"));
            }
        }
        return result(list.length() == 0 ? 0 : 1).put("questions", list);
    }

    /** The caller's own uploaded question with this id (= number), else null. */
    private Store.Question own(Backend.Call call, String key) {
        Store.Question q = store.question(call.num(key));
        Store.User u = call.user();
        return q != null && u != null && u.id.equals(q.userId) ? q : null;
    }

    private JSONObject changeVisibility(Backend.Call call) throws JSONException {
        Store.Question q = own(call, "question_id");
        if (q != null) {
            q.visible = call.str("public").equals("1");
        }
        return result(q == null ? 0 : 1).put("message_code", "").put("missing", "");
    }

    private JSONObject deleteQuestion(Backend.Call call) throws JSONException {
        Store.Question q = own(call, "question_number");
        return result(q != null && store.questions.remove(q) ? 1 : 0);
    }

    private JSONObject changeUsername(Backend.Call call) throws JSONException {
        Store.User u = call.user();
        String name = call.str("new_username");
        Store.User holder = store.userByName(name);
        if (u == null) {
            return result(0).put("message", "");
        } else if (name.trim().isEmpty()) {
            return result(0).put("message", "Enter a new username.");
        } else if (holder != null && holder != u) {
            return result(0).put("message", "This username is already taken.");
        }
        u.username = name;
        return result(1).put("message", "");
    }

    /** A country as the country lists read it: country_id, name and the flag's url. */
    private JSONObject country(JSONObject c) throws JSONException {
        return new JSONObject().put("country_id", c.getString("country_id")).put("name", c.getString("country_name"))
                .put("url", base + c.getString("country_url"));
    }

    private JSONObject countries(Backend.Call call) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject c : store.countries) {
            list.put(country(c));
        }
        return result(1).put("countries", list);
    }

    private JSONObject topPlayers(Backend.Call call) throws JSONException {
        Map<Store.User, int[]> records = games.records();
        List<Store.User> players = new ArrayList<>(store.users.values());
        players.removeIf(u -> !records.containsKey(u));
        players.sort(Comparator.comparing(records::get, GamesApi.BETTER));
        JSONArray list = new JSONArray();
        for (Store.User u : players.subList(0, Math.min(100, players.size()))) {
            int[] r = records.get(u);
            list.put(user(store, base, u).put("number", GamesApi.rank(records.values(), r))
                    .put("games_won", r[0]).put("games_drawn", r[1]).put("games_lost", r[2]));
        }
        return result(1).put("players", list);
    }

    /** The players' records summed per country. */
    private JSONObject topCountries(Backend.Call call) throws JSONException {
        Map<String, int[]> sums = new HashMap<>();
        for (Map.Entry<Store.User, int[]> e : games.records().entrySet()) {
            int[] sum = sums.computeIfAbsent(e.getKey().countryId, id -> new int[3]);
            for (int i = 0; i < 3; i++) {
                sum[i] += e.getValue()[i];
            }
        }
        List<JSONObject> countries = new ArrayList<>(store.countries);
        countries.removeIf(c -> !sums.containsKey(c.optString("country_id")));
        countries.sort(Comparator.comparing(c -> sums.get(c.optString("country_id")), GamesApi.BETTER));
        JSONArray list = new JSONArray();
        for (JSONObject c : countries) {
            int[] r = sums.get(c.optString("country_id"));
            list.put(country(c).put("number", GamesApi.rank(sums.values(), r))
                    .put("games_won", r[0]).put("games_drawn", r[1]).put("games_lost", r[2]));
        }
        return result(1).put("countries", list);
    }

    private JSONObject searchPeople(Backend.Call call) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (Store.User u : people(call)) {
            rows.add(user(store, base, u));
        }
        return GamesApi.page("users", rows, call.num("page_number"));
    }

    /** An app as Apps reads it; url opens its store page. */
    private JSONObject app(JSONObject a) throws JSONException {
        return new JSONObject().put("url_image", base + a.getString("image_url")).put("title", a.getString("name"))
                .put("description", a.getString("description"))
                .put("url", "market://details?id=" + a.getString("package_name"));
    }

    private JSONObject apps(Backend.Call call) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject a : store.apps) {
            list.put(app(a));
        }
        return result(1).put("text", "").put("apps", list);
    }

    private JSONObject appClick(Backend.Call call) throws JSONException {
        for (JSONObject a : store.apps) {
            if (app(a).getString("url").equals(call.str("url"))) {
                appClicks.merge(a.getString("app_id"), 1, Integer::sum);
                return result(1);
            }
        }
        return result(0);
    }
}
