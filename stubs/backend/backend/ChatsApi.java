/*
 * Part of the backend stand-in (see Backend): chats between two users and their messages. A
 * question shared with players lands as a message carrying the question in the chat with each of
 * them, the chat created on first use. The same under both paths; the app uses only the base one.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ChatsApi {

    static class Chat {
        final int id;
        final Store.User a, b;
        final List<Message> messages = new ArrayList<>();

        Chat(int id, Store.User a, Store.User b) {
            this.id = id;
            this.a = a;
            this.b = b;
        }

        Store.User partner(Store.User u) {
            return u == a ? b : a;
        }
    }

    static class Message {
        final int id;
        final Store.User sender, receiver;
        /** The shared question, or null for a plain message. */
        final Store.Question question;
        final String text, time = CommentsApi.time();
        boolean opened;

        Message(int id, Store.User sender, Store.User receiver, Store.Question question, String text) {
            this.id = id;
            this.sender = sender;
            this.receiver = receiver;
            this.question = question;
            this.text = text;
        }
    }

    private final Backend b;
    /** Most recently active first. */
    private final List<Chat> chats = new ArrayList<>();
    private int lastId;

    private ChatsApi(Backend b) {
        this.b = b;
    }

    static ChatsApi register(Backend b) {
        ChatsApi api = new ChatsApi(b);
        b.on("a_share_question.php", api::share);
        b.on("a_get_chats.php", api::getChats);
        b.on("a_get_messages.php", api::getMessages);
        b.on("a_add_message.php", api::addMessage);
        b.on("a_set_messages_opened.php", api::setOpened);
        return api;
    }

    /** How many messages to this user are not opened yet. */
    public int unopenedChats(Store.User u) {
        return chats.stream().mapToInt(c -> unopened(c, u)).sum();
    }

    private static int unopened(Chat c, Store.User u) {
        return (int) c.messages.stream().filter(m -> m.receiver == u && !m.opened).count();
    }

    /** The chat with this id that the user takes part in, or null. */
    private Chat chat(Backend.Call call, Store.User u) {
        return chats.stream().filter(c -> c.id == call.num("chat_id") && (c.a == u || c.b == u))
                .findFirst().orElse(null);
    }

    /** Adds the message and moves its chat to the top. */
    private void send(Chat c, Store.User sender, Store.Question question, String text) {
        c.messages.add(new Message(++lastId, sender, c.partner(sender), question, text));
        chats.remove(c);
        chats.add(0, c);
    }

    private Object share(Backend.Call call) throws JSONException {
        Store.User u = call.user();
        Store.Question q = call.store.question(call.num("question_id"));
        if (u == null || q == null) {
            return CommentsApi.result(0);
        }
        int sent = 0;
        for (String ai : call.str("selected_players_ai").split(",")) {
            Store.User to = call.store.usersByAi.get(ai);
            if (to == null) {
                continue;
            }
            Chat c = chats.stream().filter(x -> x.a == u && x.b == to || x.a == to && x.b == u).findFirst()
                    .orElseGet(() -> new Chat(++lastId, u, to));
            send(c, u, q, call.str("message_text"));
            sent++;
        }
        return CommentsApi.result(sent > 0 ? 1 : 0);
    }

    private JSONObject json(Chat c, Store.User u) throws JSONException {
        Store.User partner = c.partner(u);
        return CommentsApi.withUser(new JSONObject().put("chat_id", c.id).put("user_ai", partner.ai)
                .put("unopened", unopened(c, u)), partner, b);
    }

    /** One page of the user's chats; result 0 when the page is empty. */
    private Object getChats(Backend.Call call) throws JSONException {
        Store.User u = call.user();
        List<Chat> mine = chats.stream().filter(c -> c.a == u || c.b == u).toList();
        JSONArray rows = new JSONArray();
        int from = call.num("page_number") * CommentsApi.PAGE;
        for (int i = from; i < Math.min(from + CommentsApi.PAGE, mine.size()); i++) {
            rows.put(json(mine.get(i), u));
        }
        return rows.length() == 0 ? CommentsApi.result(0) : CommentsApi.result(1).put("chats", rows);
    }

    private JSONObject json(Chat c, Message m) throws JSONException {
        Store.Question q = m.question;
        return new JSONObject().put("message_id", m.id).put("chat_id", c.id).put("question_id", q == null ? 0 : q.id)
                .put("question_number", q == null ? "" : String.valueOf(q.number))
                .put("option_1", q == null ? "" : q.option1).put("option_2", q == null ? "" : q.option2)
                .put("shared_question", q == null ? 0 : 1).put("text", m.text).put("time", m.time)
                .put("user_ai_sender", m.sender.ai).put("user_ai_receiver", m.receiver.ai);
    }

    /** The chat's messages, newest first (Chat shows them in reverse). */
    private Object getMessages(Backend.Call call) throws JSONException {
        Chat c = chat(call, call.user());
        if (c == null || c.messages.isEmpty()) {
            return CommentsApi.result(0);
        }
        JSONArray rows = new JSONArray();
        for (int i = c.messages.size() - 1; i >= 0; i--) {
            rows.put(json(c, c.messages.get(i)));
        }
        return CommentsApi.result(1).put("messages", rows);
    }

    /** A plain message to the chat's partner (user_ai_receiver is that partner). */
    private Object addMessage(Backend.Call call) throws JSONException {
        Store.User u = call.user();
        Chat c = chat(call, u);
        if (c == null) {
            return CommentsApi.result(0);
        }
        send(c, u, null, call.str("message_text"));
        return CommentsApi.result(1);
    }

    private Object setOpened(Backend.Call call) throws JSONException {
        Store.User u = call.user();
        Chat c = chat(call, u);
        if (c == null) {
            return CommentsApi.result(0);
        }
        c.messages.forEach(m -> m.opened |= m.receiver == u);
        return CommentsApi.result(1);
    }
}
