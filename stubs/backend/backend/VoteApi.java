/*
 * Part of the backend stand-in (see Backend): the voting screens' requests (Vote,
 * VoteMoreQuestionsByUsers, Question, Upload) and, under zodiac_signs/, VoteZodiacSigns'. Both paths
 * share the same questions and votes; a zodiac answer carries per-sign counts instead of per-gender.
 * Votes are counted in the buckets "all", the gender sent and the zodiac sign sent.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.ToIntFunction;

public class VoteApi {

    static final List<String> GENDERS = List.of("men", "women", "other");
    /** The sign codes SelectZodiacSign stores under "zs" (compared without case), as the per-sign keys name them. */
    static final List<String> SIGNS = List.of("aries", "taurus", "gemini", "cancer", "leo", "virgo", "libra",
            "scorpio", "sagittarius", "capricorn", "aquarius", "pisces");

    /** What the app sent to a_send_feedback, a_send_ad_info and a_add_click, in order. */
    public final List<JSONObject> feedback = new ArrayList<>(), adInfo = new ArrayList<>(), clicks = new ArrayList<>();

    static VoteApi register(Backend b) {
        VoteApi api = new VoteApi();
        b.on("a_get_multiple_questions.php", call -> questions(call, false));
        b.on("a_get_multiple_questions_by_users.php", call -> questions(call, true));
        b.on("a_get_info_more_questions_by_users.php",
                call -> b.start.banner(call.store, b.baseUrl()).put("result", 1));
        b.on("a_vote.php", VoteApi::vote);
        b.on("a_rate_question.php", VoteApi::rate);
        b.on("a_report_question.php", VoteApi::report);
        b.on("a_send_feedback.php", call -> result(!call.str("feedback").isBlank() && api.feedback.add(call.in)));
        b.on("a_send_ad_info.php", call -> result(api.adInfo.add(call.in)));
        b.on("a_add_click.php", call -> result(api.clicks.add(call.in)));
        b.on("a_get_question.php", VoteApi::getQuestion);
        b.on("a_upload_question.php", VoteApi::upload);
        b.on("a_update_user_zodiac_sign.php", VoteApi::zodiacSign);
        b.on("a_check_for_notifications.php", call -> check(call, call.store.newNotifications));
        b.on("a_check_for_chats.php", call -> check(call, call.store.newChats));
        b.on("a_check_for_active_games.php", call -> check(call, call.store.activeGames));
        return api;
    }

    /** A question as the screens read it: ids and numbers as Strings, total votes, per-gender or per-sign votes. */
    static JSONObject json(Store.Question q, boolean zodiac) throws JSONException {
        JSONObject o = new JSONObject().put("question_id", "" + q.id).put("question_number", "" + q.number)
                .put("option_1", q.option1).put("option_2", q.option2)
                .put("votes_1", q.votes("all")[0]).put("votes_2", q.votes("all")[1]);
        for (String bucket : zodiac ? SIGNS : GENDERS) {
            o.put("option_1_votes_" + bucket, q.votes(bucket)[0]).put("option_2_votes_" + bucket, q.votes(bucket)[1]);
        }
        return o;
    }

    static JSONObject result(boolean ok) throws JSONException {
        return new JSONObject().put("result", ok ? 1 : 0);
    }

    static Store.Question question(Backend.Call call) {
        return call.store.question(call.num("question_id"));
    }

    /**
     * Up to `number` visible questions, standard or uploaded, in the language sent (standard ones fall
     * back to English), only mild ones when `mild` is "1", leaving out the voted_questions ids unless
     * no other is left; result 0 when none is sent.
     */
    static JSONObject questions(Backend.Call call, boolean byUsers) throws JSONException {
        List<String> voted = Arrays.asList(call.str("voted_questions").split(","));
        String asked = call.str("language");
        String language = byUsers || call.store.questions.stream()
                .anyMatch(q -> q.userId == null && q.language.equals(asked)) ? asked : "en";
        List<Store.Question> all = new ArrayList<>(), fresh = new ArrayList<>();
        for (Store.Question q : call.store.questions) {
            if ((q.userId != null) == byUsers && q.visible && q.language.equals(language)
                    && (q.mild || !call.str("mild").equals("1"))) {
                all.add(q);
                if (!voted.contains("" + q.id)) {
                    fresh.add(q);
                }
            }
        }
        List<Store.Question> pick = fresh.isEmpty() ? all : fresh;
        JSONArray questions = new JSONArray();
        for (Store.Question q : pick.subList(0, Math.max(0, Math.min(call.num("number"), pick.size())))) {
            questions.put(json(q, call.zodiac));
        }
        return result(questions.length() > 0).put("questions", questions);
    }

    static JSONObject vote(Backend.Call call) throws JSONException {
        Store.Question q = question(call);
        int option = Arrays.asList("option_1", "option_2").indexOf(call.str("option_1_or_option_2"));
        if (q == null || option < 0) {
            return result(false);
        }
        String sign = call.str("zodiac_sign").toLowerCase(Locale.ROOT);
        for (String bucket : new String[]{"all", call.str("gender"), sign}) {
            if (!bucket.isEmpty()) {
                q.votes(bucket)[option]++;
            }
        }
        if (call.user() != null) {
            call.user().votes++;
        }
        return result(true);
    }

    static JSONObject rate(Backend.Call call) throws JSONException {
        Store.User user = call.user();
        Store.Question q = question(call);
        if (user != null && q != null) {
            q.ratings.put(user.id, call.num("rating"));
        }
        return result(user != null && q != null);
    }

    static JSONObject report(Backend.Call call) throws JSONException {
        Store.Question q = question(call);
        if (call.user() != null && q != null) {
            q.reports.add(call.str("text"));
        }
        return result(call.user() != null && q != null);
    }

    /** a_get_question: the question with question_number, result 0 for an unknown number. */
    static JSONObject getQuestion(Backend.Call call) throws JSONException {
        for (Store.Question q : call.store.questions) {
            if (q.number == call.num("question_number")) {
                return json(q, call.zodiac).put("result", 1);
            }
        }
        return result(false);
    }

    /** a_upload_question: stored as a player's question of the uploader, in the language sent. */
    static JSONObject upload(Backend.Call call) throws JSONException {
        Store.User user = call.user();
        boolean ok = user != null && !call.str("option_1").isBlank() && !call.str("option_2").isBlank();
        if (ok) {
            call.store.addQuestion(call.str("option_1"), call.str("option_2"), call.str("language"), user.id);
        }
        return result(ok);
    }

    static JSONObject zodiacSign(Backend.Call call) throws JSONException {
        Store.User user = call.user();
        if (user != null) {
            user.zodiacSign = call.str("zodiac_sign");
        }
        return result(user != null);
    }

    /** The three new-item checks: the count of the hook in Store, 0 for an unknown user. */
    static JSONObject check(Backend.Call call, ToIntFunction<Store.User> count) throws JSONException {
        Store.User user = call.user();
        return new JSONObject().put("result", user == null ? 0 : count.applyAsInt(user));
    }
}
