/*
 * Decides at start whether a stored session exists and, if not, shows the sign-in page in a
 * WebView whose client reads the page's cookies after each load. When a non-empty sessionid cookie
 * appears, it goes into Seossions together with the csrftoken and ds_user_id cookies, and ApiClass
 * later reads them to sign its requests. openDashboard then puts the session on the shared
 * ProfileData user and replaces this activity with MainActivity.
 */
package com.synonia.plustalker;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.synonia.plustalker.api.ApiUser;
import com.synonia.plustalker.listeners.ProfileData;
import com.synonia.plustalker.utils.PluWebView;
import com.synonia.plustalker.utils.Preferences;
import com.synonia.plustalker.utils.Seossions;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the network's sign-in page. Once the page's cookies hold a session, the session is stored
 * and the dashboard opens; a stored session goes straight on.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Seossions seossions = Seossions.getInstance(getBaseContext());

        // The return matters: with a stored session no layout or WebView is built, and the
        // activity finishes inside openDashboard.
        if (!seossions.getPrefString(Preferences.PREF_SEOSSION).isEmpty()) {
            openDashboard(seossions.getPrefString(Preferences.PREF_SEOSSION));
            return;
        }

        setContentView(R.layout.activity_login);
        PluWebView webView = findViewById(R.id.loginWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // getCookie gives one header-style string for the page's address, which
                // readCookies splits; this runs after every page load, so the check below repeats
                // until a session cookie appears.
                Map<String, String> cookies = readCookies(CookieManager.getInstance().getCookie(url));
                String session = cookies.get("sessionid");
                if (session != null && !session.isEmpty()) {
                    seossions.setUserPrefString(Preferences.PREF_SEOSSION, session);
                    seossions.setUserPrefString(Preferences.PREF_CSRF, cookies.get("csrftoken"));
                    seossions.setUserPrefString(Preferences.PREF_USERID, cookies.get("ds_user_id"));
                    openDashboard(session);
                }
            }
        });
        webView.loadUrl(getString(R.string.login_url));
    }

    /**
     * For "a=1; b=x=y; flag" it gives a→1 and b→x=y, since the split stops at the first '='; the
     * part without '=' is dropped, and a null header gives an empty map.
     */
    private static Map<String, String> readCookies(String header) {
        Map<String, String> cookies = new HashMap<>();
        if (header != null) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2) {
                    cookies.put(pair[0], pair[1]);
                }
            }
        }
        return cookies;
    }

    private void openDashboard(String session) {
        ApiUser selfUser = new ApiUser();
        selfUser.setToken(session);
        ProfileData.getInstance().setSelf_user(selfUser);
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes the sign-in screen from the back stack, so Back from the dashboard
        // does not return here.
        finish();
    }
}
