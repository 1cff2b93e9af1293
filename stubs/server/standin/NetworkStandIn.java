package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the photo-sharing network's server, which can't be had here: a small HTTP server on
 * this machine, written from the app's callers. It loads one account from a JSON data file
 * (credentials, profile, users, followers, following, posts, story trays, blocked ids, page size),
 * serves the sign-in page, which sets the session cookies on the right credentials, and the JSON
 * API that api.ApiClass calls. Every API call needs that session; unfollowing really removes the
 * user from the following list.
 */
public class NetworkStandIn {

    private final HttpServer server;
    private final JSONObject account;
    private String session;
    private String csrf;

    /**
     * Serves the data file on the port of the given address (the app's api_url setting).
     */
    public NetworkStandIn(String dataFile, String address) throws IOException, JSONException {
        account = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(address).getPort()), 0);
        server.createContext("/accounts/login/", this::login);
        server.createContext("/api/v1/", this::api);
        server.start();
    }

    /**
     * The loaded account; a test may change it as the network's other users would.
     */
    public JSONObject account() {
        return account;
    }

    public void stop() {
        server.stop(0);
    }

    private void login(HttpExchange exchange) throws IOException {
        String error = "";
        if (exchange.getRequestMethod().equals("POST")) {
            Map<String, String> form = new HashMap<>();
            for (String pair : read(exchange.getRequestBody()).split("&")) {
                String[] parts = pair.split("=", 2);
                form.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
            if (account.optString("username").equals(form.get("username")) && account.optString("password").equals(form.get("password"))) {
                synchronized (account) {
                    session = token();
                    csrf = token();
                }
                exchange.getResponseHeaders().add("Set-Cookie", "sessionid=" + session + "; Path=/");
                exchange.getResponseHeaders().add("Set-Cookie", "csrftoken=" + csrf + "; Path=/");
                exchange.getResponseHeaders().add("Set-Cookie", "ds_user_id=" + account.optJSONObject("profile").optString("pk") + "; Path=/");
                send(exchange, 200, "text/html", "<html><body><p>Signed in.</p></body></html>");
                return;
            }
            error = "<p>The username or password is wrong.</p>";
        }
        send(exchange, 200, "text/html", "<html><body>" + error + "<form method=\"post\" action=\"/accounts/login/\">"
                + "<input name=\"username\"><input name=\"password\" type=\"password\"><button>Sign in</button></form></body></html>");
    }

    private void api(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/v1/".length());
        String query = exchange.getRequestURI().getQuery();
        String maxId = query != null && query.startsWith("max_id=") ? URLDecoder.decode(query.substring(7), "UTF-8") : null;
        String cookies = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        try {
            synchronized (account) {
                if (session == null || !cookies.contains("sessionid=" + session)) {
                    answer(exchange, 403, new JSONObject().put("message", "login_required").put("status", "fail"));
                } else if (exchange.getRequestMethod().equals("POST") && !csrf.equals(exchange.getRequestHeaders().getFirst("X-CSRFToken"))) {
                    answer(exchange, 403, new JSONObject().put("message", "CSRF token missing or incorrect").put("status", "fail"));
                } else if (path.equals("users/self/")) {
                    answer(exchange, 200, new JSONObject().put("user", profile()));
                } else if (path.equals("friendships/followers/") || path.equals("friendships/following/")) {
                    answer(exchange, 200, userPage(account.getJSONArray(path.substring(12, path.length() - 1)), maxId));
                } else if (path.equals("feed/self/")) {
                    answer(exchange, 200, feedPage(maxId));
                } else if (path.equals("feed/reels_tray/")) {
                    answer(exchange, 200, storyTray());
                } else if (path.startsWith("friendships/destroy/") && exchange.getRequestMethod().equals("POST")) {
                    unfollow(exchange, path.substring(20, path.length() - 1));
                } else if (path.startsWith("friendships/show/")) {
                    String pk = path.substring(17, path.length() - 1);
                    answer(exchange, 200, new JSONObject().put("following", contains("following", pk))
                            .put("followed_by", contains("followers", pk)).put("blocking", contains("blocked", pk)));
                } else {
                    answer(exchange, 404, new JSONObject().put("message", "Page not found").put("status", "fail"));
                }
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, "application/json", "{\"message\":\"" + e.getMessage().replace('"', '\'') + "\",\"status\":\"fail\"}");
        }
    }

    private JSONObject profile() throws JSONException {
        JSONObject profile = new JSONObject(account.getJSONObject("profile").toString());
        return profile.put("media_count", account.getJSONArray("posts").length())
                .put("follower_count", account.getJSONArray("followers").length())
                .put("following_count", account.getJSONArray("following").length());
    }

    /**
     * A page of users; next_max_id is the index where the next page starts, or null on the last.
     */
    private JSONObject userPage(JSONArray ids, String maxId) throws JSONException {
        int start = maxId == null ? 0 : Integer.parseInt(maxId);
        int end = Math.min(ids.length(), start + account.getInt("page_size"));
        JSONArray users = new JSONArray();
        for (int i = start; i < end; i++) {
            users.put(user(ids.getString(i)));
        }
        return new JSONObject().put("users", users).put("next_max_id", end < ids.length() ? String.valueOf(end) : JSONObject.NULL);
    }

    /**
     * The posts after the one whose id is maxId.
     */
    private JSONObject feedPage(String maxId) throws JSONException {
        JSONArray posts = account.getJSONArray("posts");
        int start = 0;
        if (maxId != null) {
            while (start < posts.length() && !posts.getJSONObject(start).getString("id").equals(maxId)) {
                start++;
            }
            if (start == posts.length()) {
                throw new IllegalArgumentException("Unknown max_id " + maxId);
            }
            start++;
        }
        int end = Math.min(posts.length(), start + account.getInt("page_size"));
        JSONArray items = new JSONArray();
        for (int i = start; i < end; i++) {
            items.put(posts.getJSONObject(i));
        }
        return new JSONObject().put("items", items).put("more_available", end < posts.length());
    }

    private JSONObject storyTray() throws JSONException {
        JSONArray stories = account.getJSONArray("stories");
        JSONArray tray = new JSONArray();
        for (int i = 0; i < stories.length(); i++) {
            JSONObject story = stories.getJSONObject(i);
            tray.put(new JSONObject().put("user", user(story.getString("user"))).put("items", story.getJSONArray("items")));
        }
        return new JSONObject().put("tray", tray);
    }

    private void unfollow(HttpExchange exchange, String pk) throws IOException, JSONException {
        JSONArray following = account.getJSONArray("following");
        for (int i = 0; i < following.length(); i++) {
            if (following.getString(i).equals(pk)) {
                following.remove(i);
                break;
            }
        }
        answer(exchange, 200, new JSONObject().put("status", "ok").put("friendship_status", new JSONObject().put("following", false)));
    }

    private JSONObject user(String pk) throws JSONException {
        JSONArray users = account.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("pk").equals(pk)) {
                return users.getJSONObject(i);
            }
        }
        throw new IllegalArgumentException("Unknown user " + pk);
    }

    private boolean contains(String list, String pk) throws JSONException {
        JSONArray ids = account.getJSONArray(list);
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getString(i).equals(pk)) {
                return true;
            }
        }
        return false;
    }

    private static String token() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void answer(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, "application/json", body.toString());
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }
}
