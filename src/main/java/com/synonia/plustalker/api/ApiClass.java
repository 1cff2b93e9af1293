/*
 * Builds every call through send, which checks for a stored session, composes the cookie and CSRF
 * headers from the values LoginActivity saved in Seossions and queues the request on a shared
 * thread pool. The worker parses the answer into a JSONObject and posts OnSuccess or OnFailure to
 * the main looper, so handlers may touch views. The paged overloads add an encoded max_id to the
 * query. ResetAllLogin clears what send relies on, so every call throws until the next sign-in.
 */
package com.synonia.plustalker.api;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import com.synonia.plustalker.R;
import com.synonia.plustalker.utils.AppUtil;
import com.synonia.plustalker.utils.Preferences;
import com.synonia.plustalker.utils.Seossions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the network's JSON API at the address in R.string.api_url. Each call sends one request
 * with the stored session on a background thread and delivers the parsed answer on the main thread.
 */
public class ApiClass extends SecureHttpApi {

    /**
     * Created on first use by getInstance, whose lock keeps two threads from each making one.
     */
    private static ApiClass instance;
    /**
     * A cached pool starts threads as requests need them and reuses idle ones, so several calls
     * run at once and their answers may arrive in any order.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static synchronized ApiClass getInstance() {
        if (instance == null) {
            instance = new ApiClass();
        }
        return instance;
    }

    public void GetSelfUsernameInfo(ResponseHandler handler) throws ApiException {
        send("GET", "users/self/", handler);
    }

    public void GetSelfUserFollowers(ResponseHandler handler) throws ApiException {
        send("GET", "friendships/followers/", handler);
    }

    /**
     * maxId is the paging cursor from the previous answer; encode makes it query-safe, e.g. "a b"
     * becomes "a+b".
     */
    public void GetSelfUserFollowers(String maxId, ResponseHandler handler) throws ApiException {
        send("GET", "friendships/followers/?max_id=" + encode(maxId), handler);
    }

    public void GetSelfUserFollowings(ResponseHandler handler) throws ApiException {
        send("GET", "friendships/following/", handler);
    }

    public void GetSelfUserFollowings(String maxId, ResponseHandler handler) throws ApiException {
        send("GET", "friendships/following/?max_id=" + encode(maxId), handler);
    }

    public void GetSelfFeed(ResponseHandler handler) throws ApiException {
        send("GET", "feed/self/", handler);
    }

    /**
     * The feed page that follows the post with the given id.
     */
    public void GetSelfFeed(String lastId, ResponseHandler handler) throws ApiException {
        send("GET", "feed/self/?max_id=" + encode(lastId), handler);
    }

    public void GetStoriesTray(ResponseHandler handler) throws ApiException {
        send("GET", "feed/reels_tray/", handler);
    }

    public void Unfollow(String userid, ResponseHandler handler) throws ApiException {
        send("POST", "friendships/destroy/" + encode(userid) + "/", handler);
    }

    public void GetFriendshipStatus(String userid, ResponseHandler handler) throws ApiException {
        send("GET", "friendships/show/" + encode(userid) + "/", handler);
    }

    /**
     * Forgets the session: every stored preference, so the next sign-in starts a fresh first load,
     * and the sign-in page's cookies.
     */
    public void ResetAllLogin() {
        Seossions.getInstance(AppUtil.context).removeAllPrefs();
        CookieManager.getInstance().removeAllCookies(null);
    }

    /**
     * UTF-8 is a charset every Java runtime must support, so the checked exception is rethrown
     * unchecked instead of being passed to callers.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A non-2xx answer reaches OnFailure with its status and JSON body, a network error with status
     * 0 and an empty body.
     */
    private void send(String method, String path, ResponseHandler handler) throws ApiException {
        Seossions seossions = Seossions.getInstance(AppUtil.context);
        String session = seossions.getPrefString(Preferences.PREF_SEOSSION);
        // The check runs on the caller's thread, so a missing session surfaces as a thrown
        // ApiException and the handler is never called.
        if (session.isEmpty()) {
            throw new ApiException("Not signed in");
        }
        String csrf = seossions.getPrefString(Preferences.PREF_CSRF);
        String cookie = "sessionid=" + session + "; csrftoken=" + csrf + "; ds_user_id=" + seossions.getPrefString(Preferences.PREF_USERID);
        String url = AppUtil.context.getString(R.string.api_url) + path;
        Handler mainThread = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            // Status stays 0 when no response code was read, which is how a network error reaches
            // OnFailure.
            int status = 0;
            JSONObject body;
            Throwable error = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method);
                connection.setRequestProperty("Cookie", cookie);
                connection.setRequestProperty("X-CSRFToken", csrf);
                if (method.equals("POST")) {
                    // Opening and closing the output stream sends the POST with an empty body.
                    connection.setDoOutput(true);
                    connection.getOutputStream().close();
                }
                status = connection.getResponseCode();
                // Answers below 400 are read from the input stream and the rest from the error
                // stream; a 3xx answer is read like a success but is still reported as a failure
                // by the check below.
                body = new JSONObject(read(status < 400 ? connection.getInputStream() : connection.getErrorStream()));
                if (status / 100 != 2) {
                    error = new IOException("HTTP " + status);
                }
            } catch (IOException | JSONException e) {
                error = e;
                body = new JSONObject();
            }
            int finalStatus = status;
            JSONObject finalBody = body;
            Throwable finalError = error;
            mainThread.post(() -> {
                if (finalError == null) {
                    handler.OnSuccess(finalBody);
                } else {
                    handler.OnFailure(finalStatus, finalError, finalBody);
                }
            });
        });
    }

    /**
     * A null stream, which getErrorStream can return, reads as an empty JSON object; bytes are
     * gathered in 8 KB chunks and decoded only once complete, so characters split across chunks
     * stay intact.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "{}";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
