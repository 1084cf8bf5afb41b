/*
 * Part of the backend stand-in (see Backend): comments, replies, their votes and reports, the
 * answer of a_get_ai_response_for_question computed from the question's stored votes, and the
 * mentions parsed from "@username" in comment and reply texts. Replies are comments with a parent.
 * Comments posted under zodiac_signs/ and the mentions in them are listed only there; ids are shared,
 * so every other call by id (votes, replies, deletes, reports) works from either path.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommentsApi {

    static final int PAGE = 20;
    private static final Pattern MENTION = Pattern.compile("@([\\p{L}\\p{N}]+)");

    public static class Comment {
        public final int id, questionId, parentId;
        public final String questionNumber, text, selectedOption, time = time();
        public final boolean zodiac;
        public final Store.User user;
        /** The vote (+1 or -1) per user id. */
        public final Map<String, Integer> votes = new HashMap<>();
        public final List<String> reports = new ArrayList<>();

        Comment(int id, int questionId, int parentId, String questionNumber, String text, String selectedOption,
                boolean zodiac, Store.User user) {
            this.id = id;
            this.questionId = questionId;
            this.parentId = parentId;
            this.questionNumber = questionNumber;
            this.text = text;
            this.selectedOption = selectedOption;
            this.zodiac = zodiac;
            this.user = user;
        }
    }

    static class Mention {
        final int id;
        final Store.User user;
        final Comment comment;
        boolean opened;

        Mention(int id, Store.User user, Comment comment) {
            this.id = id;
            this.user = user;
            this.comment = comment;
        }
    }

    private final Backend b;
    /** Comments and replies in the order posted. */
    public final List<Comment> comments = new ArrayList<>();
    private final List<Mention> mentions = new ArrayList<>();
    private int lastId;

    private CommentsApi(Backend b) {
        this.b = b;
    }

    static CommentsApi register(Backend b) {
        CommentsApi api = new CommentsApi(b);
        b.on("a_get_comments.php", api::getComments);
        b.on("a_add_comment.php", call -> api.add(call, 0));
        b.on("a_vote_comment.php", api::vote);
        b.on("a_delete_comment.php", api::delete);
        b.on("a_report_comment.php", api::report);
        b.on("a_get_comment_replies.php", api::getReplies);
        b.on("a_add_comment_reply.php", call -> api.add(call, call.num("comment_id")));
        b.on("a_get_ai_response_for_question.php", CommentsApi::aiAnswer);
        b.on("a_get_mentions.php", api::getMentions);
        b.on("a_opened_mention.php", api::openedMention);
        return api;
    }

    /** How many mentions of this user in the base path's comments (where the screens ask) are not opened yet. */
    public int unopenedMentions(Store.User u) {
        return (int) mentions.stream().filter(m -> m.user == u && !m.opened && !m.comment.zodiac).count();
    }

    static JSONObject result(int result) throws JSONException {
        return new JSONObject().put("result", result);
    }

    static String time() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    /** The keys a list row carries about a user: id, name and country flag. */
    static JSONObject withUser(JSONObject o, Store.User u, Backend b) throws JSONException {
        JSONObject c = b.store.country(u.countryId);
        return o.put("user_id", u.id).put("username", u.username).put("show_country", u.showCountry ? 1 : 0)
                .put("country_id", c == null ? "0" : u.countryId)
                .put("country_name", c == null ? "" : c.getString("country_name"))
                .put("country_url", c == null ? "" : b.baseUrl() + c.getString("country_url"));
    }

    private Comment comment(int id) {
        return comments.stream().filter(c -> c.id == id).findFirst().orElse(null);
    }

    private JSONObject json(Comment c) throws JSONException {
        int votes = c.votes.values().stream().mapToInt(Integer::intValue).sum();
        int replies = (int) comments.stream().filter(r -> r.parentId == c.id).count();
        return withUser(new JSONObject().put("comment_id", c.id).put("text", c.text).put("votes", votes)
                .put("selected_option", c.selectedOption).put("replies", replies), c.user, b);
    }

    /** One page of the list: result 0 when there is nothing at all, else result 1 (past the end: empty). */
    private JSONObject page(Backend.Call call, List<Comment> list) throws JSONException {
        if (list.isEmpty()) {
            return result(0);
        }
        JSONArray rows = new JSONArray();
        int from = call.num("page_number") * PAGE;
        for (int i = from; i < Math.min(from + PAGE, list.size()); i++) {
            rows.put(json(list.get(i)));
        }
        return result(1).put("comments", rows);
    }

    /** The question's comments of this path, newest first. */
    private Object getComments(Backend.Call call) throws JSONException {
        List<Comment> list = new ArrayList<>();
        for (Comment c : comments) {
            if (c.parentId == 0 && c.questionId == call.num("question_id") && c.zodiac == call.zodiac) {
                list.add(0, c);
            }
        }
        return page(call, list);
    }

    /** The comment's replies, oldest first. */
    private Object getReplies(Backend.Call call) throws JSONException {
        List<Comment> list = new ArrayList<>();
        for (Comment c : comments) {
            if (c.parentId == call.num("comment_id")) {
                list.add(c);
            }
        }
        return page(call, list);
    }

    /** A comment (parentId 0) or a reply, and a mention for each other user named with @username. */
    private Object add(Backend.Call call, int parentId) throws JSONException {
        Store.User u = call.user();
        Comment parent = comment(parentId);
        if (u == null || parentId != 0 && parent == null) {
            return result(0);
        }
        Store.Question q = call.store.question(call.num("question_id"));
        Comment c = new Comment(++lastId, call.num("question_id"), parentId,
                q != null ? String.valueOf(q.number) : call.str("question_number"), call.str("comment"),
                call.str("selected_option"), parent != null ? parent.zodiac : call.zodiac, u);
        comments.add(c);
        Set<Store.User> named = new HashSet<>();
        for (Matcher m = MENTION.matcher(c.text); m.find(); ) {
            Store.User to = call.store.userByName(m.group(1));
            if (to != null && to != u && named.add(to)) {
                mentions.add(new Mention(++lastId, to, c));
            }
        }
        return result(1);
    }

    /** The user's vote replaces an earlier one of the same user on the same comment. */
    private Object vote(Backend.Call call) throws JSONException {
        Store.User u = call.user();
        Comment c = comment(call.num("comment_id"));
        if (u == null || c == null) {
            return result(0);
        }
        c.votes.put(u.id, Integer.signum(call.num("up_or_down")));
        return result(1);
    }

    /** Own comments only; a comment goes with its replies and the mentions in them. */
    private Object delete(Backend.Call call) throws JSONException {
        Comment c = comment(call.num("comment_id"));
        if (c == null || c.user != call.user()) {
            return result(0);
        }
        comments.removeIf(r -> r == c || r.parentId == c.id);
        mentions.removeIf(m -> !comments.contains(m.comment));
        return result(1);
    }

    private Object report(Backend.Call call) throws JSONException {
        Comment c = comment(call.num("comment_id"));
        if (c == null || call.user() == null) {
            return result(0);
        }
        c.reports.add(call.str("text"));
        return result(1);
    }

    /** The share of the question's votes, overall and, asked from the zodiac screens, in the user's sign bucket. */
    private static Object aiAnswer(Backend.Call call) throws JSONException {
        Store.Question q = call.store.question(call.num("question_id"));
        if (q == null) {
            return result(0);
        }
        int[] all = q.votes.getOrDefault("all", new int[2]);
        if (all[0] + all[1] == 0) {
            return result(1).put("answer", "No one has voted on this question yet, so there is nothing to tell.");
        }
        StringBuilder answer = new StringBuilder(share(q, all));
        int pick = call.num("selected_option");
        if (pick == 1 || pick == 2) {
            int mine = all[pick - 1], other = all[2 - pick];
            answer.append(mine > other ? " Most players chose as you did." : mine < other
                    ? " Most players chose the other option." : " The players are split evenly.");
        }
        Store.User u = call.user();
        int[] group = u == null || !call.in.optBoolean("from_zodiac_signs") ? null : q.votes.get(u.zodiacSign);
        if (group != null && group[0] + group[1] > 0) {
            answer.append(" Among players of your sign, ").append(share(q, group));
        }
        return result(1).put("answer", answer.toString());
    }

    private static String share(Store.Question q, int[] votes) {
        long first = Math.round(100.0 * votes[0] / (votes[0] + votes[1]));
        return first + "% would rather " + q.option1 + " and " + (100 - first) + "% would rather " + q.option2
                + " (" + (votes[0] + votes[1]) + " votes).";
    }

    private JSONObject json(Mention m) throws JSONException {
        Comment c = m.comment;
        return new JSONObject().put("mention_id", m.id).put("question_number", c.questionNumber)
                .put("comment_id", c.id).put("parent_comment_id", c.parentId)
                .put("user_ai_posted", c.user.ai).put("username_posted", c.user.username)
                .put("opened", m.opened ? 1 : 0).put("mention_text", c.user.username + " mentioned you: " + c.text)
                .put("time", c.time);
    }

    /** The user's mentions in this path's comments, newest first; result 0 when there are none. */
    private Object getMentions(Backend.Call call) throws JSONException {
        JSONArray rows = new JSONArray();
        for (int i = mentions.size() - 1; i >= 0; i--) {
            if (mentions.get(i).user == call.user() && mentions.get(i).comment.zodiac == call.zodiac) {
                rows.put(json(mentions.get(i)));
            }
        }
        return rows.length() == 0 ? result(0) : result(1).put("data", rows);
    }

    private Object openedMention(Backend.Call call) throws JSONException {
        for (Mention m : mentions) {
            if (m.id == call.num("mention_id") && m.user == call.user() && m.comment.zodiac == call.zodiac) {
                m.opened = true;
                return result(1);
            }
        }
        return result(0);
    }
}
