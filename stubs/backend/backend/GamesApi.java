/*
 * Part of the backend stand-in (see Backend): the three two-player guess games (a_new_guess_*,
 * a_get_guess_*, a_send_guess_*_result_user_1/2) and the games lists and figures (a_get_active_games,
 * a_get_games_history, a_get_games_info, a_decline_game, a_search_players_game). Player 1 creates a
 * game and plays its questions; once their result is in, the game waits in player 2's active games;
 * player 2 plays the same questions, and the game moves to both players' history.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class GamesApi {

    static final int PAGE_SIZE = 20;
    static final int QUESTIONS_PER_GAME = 5;
    /** Records (won, drawn, lost), better first: more won, then more drawn, then fewer lost. */
    static final Comparator<int[]> BETTER = Comparator.<int[]>comparingInt(r -> -r[0])
            .thenComparingInt(r -> -r[1]).thenComparingInt(r -> r[2]);

    /** One game; its state goes "created" → "waiting" (player 1's result in) → "finished", or "declined". */
    static class Game {
        final String id;
        final String type;
        final Store.User user1;
        final Store.User user2;
        final List<Store.Question> questions = new ArrayList<>();
        /** Per question: the "all" votes for option 1 and 2 as they stood when the game was made. */
        final List<int[]> votes = new ArrayList<>();
        /** guess_percentage: whose share is asked, option 1 or 2. */
        final int option;
        String answers1 = "";
        String guesses1 = "";
        String answers2 = "";
        String guesses2 = "";
        int score1;
        int score2;
        String state = "created";
        Instant time = Instant.now();

        Game(String id, String type, Store.User user1, Store.User user2, int option) {
            this.id = id;
            this.type = type;
            this.user1 = user1;
            this.user2 = user2;
            this.option = option;
        }
    }

    private final Store store;
    private final String base;
    private final Map<String, Game> games = new LinkedHashMap<>();
    private final Map<Store.User, Instant> lastPlayed = new HashMap<>();
    private final Random random = new Random();

    private GamesApi(Backend b) {
        store = b.store;
        base = b.baseUrl();
    }

    static GamesApi register(Backend b) {
        GamesApi api = new GamesApi(b);
        for (String type : new String[] {"guess_answer", "guess_percentage", "guess_popular"}) {
            b.on("a_new_" + type + ".php", call -> api.create(call, type));
            b.on("a_get_" + type + ".php", call -> api.load(call, type));
            b.on("a_send_" + type + "_result_user_1.php", call -> api.sendUser1(call, type));
            b.on("a_send_" + type + "_result_user_2.php", call -> api.sendUser2(call, type));
        }
        b.on("a_get_active_games.php", api::activeGames);
        b.on("a_get_games_history.php", api::history);
        b.on("a_get_games_info.php", api::gamesInfo);
        b.on("a_decline_game.php", api::decline);
        b.on("a_search_players_game.php", api::searchPlayers);
        return api;
    }

    /** How many games wait for this user's turn (the "new item" check reads it). */
    public int activeGamesWaiting(Store.User u) {
        int count = 0;
        for (Game g : games.values()) {
            if (g.user2 == u && g.state.equals("waiting")) {
                count++;
            }
        }
        return count;
    }

    private JSONObject create(Backend.Call call, String type) throws JSONException {
        Store.User u = call.user();
        Store.User opponent = store.usersByAi.get(call.str("opponent_ai"));
        if (u == null || opponent == null || opponent == u) {
            return result(0).put("message", "");
        }
        Game g = new Game(String.valueOf(games.size() + 1), type, u, opponent, 1 + random.nextInt(2));
        List<Store.Question> pool = new ArrayList<>();
        for (Store.Question q : store.questions) {
            if (q.visible) {
                pool.add(q);
            }
        }
        Collections.shuffle(pool, random);
        if (call.str("mild").equals("1")) {
            pool.sort(Comparator.comparing((Store.Question q) -> !q.mild));
        }
        for (Store.Question q : pool.subList(0, Math.min(QUESTIONS_PER_GAME, pool.size()))) {
            g.questions.add(q);
            g.votes.add(q.votes("all").clone());
        }
        games.put(g.id, g);
        JSONObject out = result(1).put("message", "").put("game_id", g.id).put("questions", questions(g));
        return type.equals("guess_percentage") ? out.put("option", g.option) : out;
    }

    private JSONObject load(Backend.Call call, String type) throws JSONException {
        Game g = waiting(call, type);
        if (g == null) {
            return result(0).put("message", "");
        }
        return result(1).put("message", "").put("questions", questions(g)).put("option", g.option)
                .put("user_1_correct", g.score1);
    }

    private JSONObject sendUser1(Backend.Call call, String type) throws JSONException {
        Game g = games.get(call.str("game_id"));
        if (g == null || !g.type.equals(type) || g.user1 != call.user() || !g.state.equals("created")) {
            return result(0);
        }
        g.answers1 = call.str("user_1_answers");
        g.guesses1 = call.str("user_1_opponent_answers");
        g.score1 = call.num("user_1_correct");
        played(g, g.user1, "waiting");
        return result(1);
    }

    private JSONObject sendUser2(Backend.Call call, String type) throws JSONException {
        Game g = waiting(call, type);
        if (g == null) {
            return result(0);
        }
        g.answers2 = call.str("user_2_answers");
        g.guesses2 = call.str("user_2_opponent_answers");
        // guess_answer: player 1's score depends on player 2's answers, so player 2's screen sends both.
        if (type.equals("guess_answer")) {
            g.score1 = call.num("user_1_correct");
        }
        g.score2 = call.num("user_2_correct");
        played(g, g.user2, "finished");
        return result(1);
    }

    /** The game named by game_id, of this type, waiting for user_ai_2 in a game made by user_ai_1; else null. */
    private Game waiting(Backend.Call call, String type) {
        Game g = games.get(call.str("game_id"));
        return g != null && g.type.equals(type) && g.state.equals("waiting") && g.user1.ai.equals(call.str("user_ai_1"))
                && g.user2.ai.equals(call.str("user_ai_2")) ? g : null;
    }

    private void played(Game g, Store.User u, String state) {
        g.state = state;
        g.time = Instant.now();
        lastPlayed.put(u, g.time);
    }

    private JSONObject activeGames(Backend.Call call) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (Game g : newestFirst()) {
            if (g.user2 == call.user() && g.state.equals("waiting")) {
                rows.add(ProfileApi.user(store, base, g.user1).put("game_id", g.id).put("game_name", g.type));
            }
        }
        return page("games", rows, call.num("page_number"));
    }

    private JSONObject history(Backend.Call call) throws JSONException {
        Store.User u = call.user();
        List<JSONObject> rows = new ArrayList<>();
        for (Game g : newestFirst()) {
            if ((g.user1 == u || g.user2 == u) && g.state.equals("finished")) {
                rows.add(ProfileApi.user(store, base, g.user1 == u ? g.user2 : g.user1).put("game_name", g.type)
                        .put("user_ai_1", g.user1.ai).put("user_1_correct", g.score1).put("user_2_correct", g.score2));
            }
        }
        return page("games", rows, call.num("page_number"));
    }

    /** Game's own record (by user_ai) and another player's profile (by user_id). */
    private JSONObject gamesInfo(Backend.Call call) throws JSONException {
        Store.User u = call.user();
        if (u == null) {
            return result(0);
        }
        Map<Store.User, int[]> records = records();
        int[] r = records.getOrDefault(u, new int[3]);
        return result(1).put("user_ai", u.ai).put("games_won", r[0]).put("games_drawn", r[1]).put("games_lost", r[2])
                .put("rank", rank(records.values(), r)).put("total_games", r[0] + r[1] + r[2]).put("total_votes", u.votes);
    }

    private JSONObject decline(Backend.Call call) throws JSONException {
        Game g = games.get(call.str("game_id"));
        if (g == null || g.user2 != call.user() || !g.state.equals("waiting")) {
            return result(0);
        }
        g.state = "declined";
        return result(1);
    }

    /** Players to challenge: by name and country like a_search_people, the most recently played first. */
    private JSONObject searchPlayers(Backend.Call call) throws JSONException {
        List<Store.User> found = ProfileApi.people(call);
        found.sort(Comparator.comparing((Store.User u) -> lastPlayed.getOrDefault(u, Instant.EPOCH)).reversed());
        Map<Store.User, int[]> records = records();
        List<JSONObject> rows = new ArrayList<>();
        for (Store.User u : found) {
            int[] r = records.getOrDefault(u, new int[3]);
            rows.add(ProfileApi.user(store, base, u).put("won", r[0]).put("drawn", r[1]).put("lost", r[2])
                    .put("last_played", lastPlayed.containsKey(u) ? lastPlayed.get(u).toString().substring(0, 10) : ""));
        }
        return page("users", rows, call.num("page_number"));
    }

    /** The game's questions as the screens read them: the votes snapshot for the two vote guesses,
     *  player 1's answers and guesses for player 2 of guess_answer. */
    private static JSONArray questions(Game g) throws JSONException {
        JSONArray out = new JSONArray();
        String[] answers = g.answers1.split(",");
        String[] guesses = g.guesses1.split(",");
        for (int i = 0; i < g.questions.size(); i++) {
            JSONObject q = new JSONObject().put("option_1", g.questions.get(i).option1)
                    .put("option_2", g.questions.get(i).option2);
            if (!g.type.equals("guess_answer")) {
                q.put("votes_1", g.votes.get(i)[0]).put("votes_2", g.votes.get(i)[1]);
            } else if (g.state.equals("waiting")) {
                q.put("own_answer", answers[i]).put("opponent_answer", guesses[i]);
            }
            out.put(q);
        }
        return out;
    }

    private List<Game> newestFirst() {
        List<Game> list = new ArrayList<>(games.values());
        list.sort(Comparator.comparing((Game g) -> g.time).reversed());
        return list;
    }

    /** Won, drawn and lost per player, from the finished games. */
    Map<Store.User, int[]> records() {
        Map<Store.User, int[]> records = new HashMap<>();
        for (Game g : games.values()) {
            if (g.state.equals("finished")) {
                // won = 0, drawn = 1, lost = 2; d is 1 when player 1 scored more, -1 when less.
                int d = Integer.compare(g.score1, g.score2);
                records.computeIfAbsent(g.user1, u -> new int[3])[1 - d]++;
                records.computeIfAbsent(g.user2, u -> new int[3])[1 + d]++;
            }
        }
        return records;
    }

    /** 1 + how many of these records are better than r. */
    static int rank(Iterable<int[]> records, int[] r) {
        int rank = 1;
        for (int[] other : records) {
            if (BETTER.compare(other, r) < 0) {
                rank++;
            }
        }
        return rank;
    }

    static JSONObject result(int result) throws JSONException {
        return new JSONObject().put("result", result);
    }

    /** One page of rows under key; result 0 when the page is empty, which the lists take as "nothing (more)". */
    static JSONObject page(String key, List<JSONObject> rows, int page) throws JSONException {
        int from = Math.max(0, page) * PAGE_SIZE;
        if (from >= rows.size()) {
            return result(0);
        }
        return result(1).put(key, new JSONArray(rows.subList(from, Math.min(rows.size(), from + PAGE_SIZE))));
    }
}
