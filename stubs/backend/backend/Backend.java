/*
 * Stand-in for the app's web backend, which can't be had here: a small HTTP server on 127.0.0.1
 * that answers the JSON posts the app sends to /would_you_rather/a_*.php and
 * /would_you_rather/zodiac_signs/a_*.php. State is kept in memory (Store), seeded from
 * stubs/backend/seed.json; every answer is computed from that state and from what the app sent.
 * The endpoints live in the *Api classes beside this one, each registering its own.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Backend {

    /** One endpoint: what the app posted in, the JSON answer (a JSONObject or JSONArray) out. */
    public interface Endpoint {
        Object answer(Call call) throws Exception;
    }

    /** One request: the posted JSON, whether it came under zodiac_signs/, and the state. */
    public static class Call {
        public final JSONObject in;
        public final boolean zodiac;
        public final Store store;

        Call(JSONObject in, boolean zodiac, Store store) {
            this.in = in;
            this.zodiac = zodiac;
            this.store = store;
        }

        public String str(String key) {
            return in.optString(key, "");
        }

        public int num(String key) {
            try {
                return Integer.parseInt(str(key).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /** The user the request names by user_ai, else by user_id; null when unknown. */
        public Store.User user() {
            Store.User u = store.usersByAi.get(str("user_ai"));
            return u != null ? u : store.users.get(str("user_id"));
        }
    }

    public final Store store;
    /** Modules whose settings and records tests change and read. */
    public StartApi start;
    public VoteApi vote;
    public ProfileApi profile;
    public CommentsApi comments;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final HttpServer server;

    private Backend(Store store) throws IOException {
        this.store = store;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/would_you_rather/", this::serve);
    }

    /** Starts the stand-in on a free loopback port, seeded from stubs/backend/seed.json. */
    public static Backend start() throws IOException, JSONException {
        Backend backend = new Backend(Store.seeded());
        registerAll(backend);
        backend.server.start();
        return backend;
    }

    /** Each *Api class adds its endpoints here. */
    private static void registerAll(Backend b) {
        b.start = StartApi.register(b);
        b.vote = VoteApi.register(b);
        b.comments = CommentsApi.register(b);
        b.store.newNotifications = b.comments::unopenedMentions;
        b.store.newChats = ChatsApi.register(b)::unopenedChats;
        GamesApi games = GamesApi.register(b);
        b.store.activeGames = games::activeGamesWaiting;
        b.profile = ProfileApi.register(b, games);
    }

    public void on(String name, Endpoint endpoint) {
        endpoints.put(name, endpoint);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/would_you_rather/";
    }

    public String zodiacSignsUrl() {
        return baseUrl() + "zodiac_signs/";
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/would_you_rather/".length());
        boolean zodiac = path.startsWith("zodiac_signs/");
        Endpoint endpoint = endpoints.get(zodiac ? path.substring("zodiac_signs/".length()) : path);
        int status = 200;
        String body;
        try {
            String posted = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (endpoint == null) {
                status = 404;
                body = "{\"result\":0}";
            } else {
                JSONObject in = posted.isEmpty() ? new JSONObject() : new JSONObject(posted);
                synchronized (store) {
                    body = String.valueOf(endpoint.answer(new Call(in, zodiac, store)));
                }
            }
        } catch (Exception e) {
            status = 500;
            body = "{\"result\":0}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
