/*
 * Covers signing in, the profile header, the full reload into the database, the reload's failure
 * paths and logout, all against the sample account on the server. Every test except the
 * wrong-credentials one goes through openDashboard. That call signs in and waits for the first
 * reload to set PREF_LAST_RELOAD_TIME. Row counts are read back with SQL on the app's tables, and
 * failures are judged by the toast or awesome dialog they show. Several tests break the session or
 * the account data after sign-in so that the next reload or request fails.
 */
package com.synonia.plustalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.synonia.plustalker.utils.MyService;
import com.synonia.plustalker.utils.Preferences;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Sign in, the dashboard's profile, the full reload and logout.
 */
public class SignInAndReloadTest extends AppTestBase {

    /**
     * These are the sample account's totals: 16 followers, 40 followings and 7 posts. They must
     * hold after the first load and after any reload that replaces the tables completely.
     */
    private void assertFullyLoaded() {
        assertEquals(16, rows("SELECT * FROM followers"));
        assertEquals(40, rows("SELECT * FROM followings"));
        assertEquals(7, rows("SELECT * FROM posts"));
        // Two of the three anonymous pictures are on later follower pages.
        assertEquals(3, rows("SELECT * FROM followers WHERE has_anonymous='true'"));
    }

    @Test
    public void signingInShowsTheProfileAndTheFirstLoadFillsEveryTable() throws Exception {
        MainActivity main = openDashboard();

        assertEquals("Sam Sample", text(main, R.id.txtUserFullName));
        assertEquals("@sample.user", text(main, R.id.txtUserName));
        assertEquals("Sam Sample", text(main, R.id.headerUserFullname));
        assertEquals("@sample.user", text(main, R.id.headerUsername));
        assertEquals("7", text(main, R.id.headerPosts));
        assertEquals("16", text(main, R.id.headerFollowers));
        assertEquals("40", text(main, R.id.headerFollowing));
        assertFullyLoaded();
        // The first load also fills the first_ tables, the baseline that the new-follower and
        // new-unfollower screens compare with.
        assertEquals(16, rows("SELECT * FROM first_followers"));
        assertEquals(40, rows("SELECT * FROM first_followings"));
        assertEquals(3, rows("SELECT * FROM first_followers WHERE has_anonymous='true'"));
        // Stories are kept as JSON in the prefs, and its tray holds the two stories.
        assertEquals(2, new JSONObject(prefs.getPrefString(Preferences.PREF_USER_STORIE)).getJSONArray("tray").length());
        assertEquals(View.GONE, main.findViewById(R.id.textProgressbarCircle).getVisibility());

        // 845 likes and 121 comments over 7 posts, and the same after a second reload.
        for (int reload = 0; reload < 2; reload++) {
            // Example: 845 likes over 7 posts is 120.7, shown as 120. 121 comments over 7 posts is
            // 17.3, shown as 17. So both averages are truncated, not rounded.
            assertEquals("845", text(main, R.id.headerLikes));
            assertEquals("120", text(main, R.id.headerLikesPerPost));
            assertEquals("17", text(main, R.id.headerCommentsPerPost));
            reload(main);
        }
        assertFullyLoaded();
    }

    @Test
    public void onlyALoadOlderThan23HoursStartsAnotherOnResume() throws Exception {
        MainActivity main = openDashboard();
        // The last reload is 23 h 59 min old, one minute short of the limit, so setCountsAndDates
        // starts no reload.
        prefs.setUserPrefLong(Preferences.PREF_LAST_RELOAD_TIME, System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(23 * 60 + 59));
        main.setCountsAndDates();
        assertFalse(prefs.getPrefBoolean(Preferences.PREF_RELOADING, true));

        // At 24 h old the limit is passed, so a reload starts and sets PREF_RELOADING.
        prefs.setUserPrefLong(Preferences.PREF_LAST_RELOAD_TIME, System.currentTimeMillis() - TimeUnit.HOURS.toMillis(24));
        main.setCountsAndDates();
        assertTrue(prefs.getPrefBoolean(Preferences.PREF_RELOADING, false));
        // Resuming while that reload runs starts no second one over the rows it has written.
        waitFor(() -> rows("SELECT * FROM followers") > 0);
        // Called again once rows exist; the rows the running reload has written must still be
        // there afterwards.
        main.setCountsAndDates();
        assertTrue(rows("SELECT * FROM followers") > 0);
        waitFor(() -> !prefs.getPrefBoolean(Preferences.PREF_RELOADING, true));
        assertFullyLoaded();
    }

    @Test
    public void anAccountWithNoFollowersFollowingOrPostsLoads() throws Exception {
        for (String list : new String[]{"followers", "following", "posts"}) {
            // Emptying the three lists before sign-in makes the first load run over empty pages.
            server.account().put(list, new JSONArray());
        }
        MainActivity main = openDashboard();
        assertEquals("0", text(main, R.id.headerFollowers));
        assertEquals(0, rows("SELECT * FROM followers") + rows("SELECT * FROM followings") + rows("SELECT * FROM posts"));
    }

    @Test
    public void aFollowerWithoutAUsernameEndsTheReloadAsAFailure() throws Exception {
        MainActivity main = openDashboard();
        // Removing the username from the first user record makes the next reload fail.
        server.account().getJSONArray("users").getJSONObject(0).remove("username");
        main.reloadData();
        waitFor(() -> awesomeDialog() != null);
        assertEquals(app.getString(R.string.update_failed), ((TextView) awesomeDialog().findViewById(R.id.dialogMessage)).getText().toString());
        // On failure the refresh spinner must stop, and the feature buttons must not stay blocked
        // as they are during a reload.
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.swipeRefresh)).isRefreshing());

        // The feature buttons open their screens again.
        open(main, R.id.fans);
        assertEquals(View.VISIBLE, main.findViewById(R.id.frame_main).getVisibility());
    }

    @Test
    public void wrongCredentialsStayOnTheSignInPage() throws Exception {
        // signIn returns null because LoginActivity starts nothing, and no session is stored.
        assertNull(signIn("sample.user", "wrong"));
        assertEquals("", prefs.getPrefString(Preferences.PREF_SEOSSION));
    }

    @Test
    public void aStoredSessionSkipsTheSignInPage() throws Exception {
        openDashboard();
        // With the session stored by openDashboard, LoginActivity forwards to MainActivity and
        // finishes.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void aRefusedReloadShowsTheServersMessageAndItsRetryReloads() throws Exception {
        MainActivity main = openDashboard();
        String session = prefs.getPrefString(Preferences.PREF_SEOSSION);
        // An unknown session value makes the server refuse the reload.
        prefs.setUserPrefString(Preferences.PREF_SEOSSION, "expired");
        main.reloadData();

        // While it runs, the feature buttons answer still_reloading.
        main.findViewById(R.id.fans).performClick();
        assertEquals(app.getString(R.string.still_reloading), lastToast());
        assertEquals(View.GONE, main.findViewById(R.id.frame_main).getVisibility());

        waitFor(() -> awesomeDialog() != null);
        Dialog dialog = awesomeDialog();
        assertEquals("login_required", ((TextView) dialog.findViewById(R.id.dialogMessage)).getText().toString());
        // The refused reload has already emptied followers, while first_followers keeps the 16
        // rows from the first load.
        assertEquals(0, rows("SELECT * FROM followers"));
        assertEquals(16, rows("SELECT * FROM first_followers"));

        // The real session is restored so the retry can succeed. last is read before the click so
        // the wait sees the retry's new time.
        prefs.setUserPrefString(Preferences.PREF_SEOSSION, session);
        long last = prefs.getPrefLong(Preferences.PREF_LAST_RELOAD_TIME);
        dialog.findViewById(R.id.dialogPositiveButton).performClick();
        assertFalse(dialog.isShowing());
        waitFor(() -> prefs.getPrefLong(Preferences.PREF_LAST_RELOAD_TIME) != last);
        assertFullyLoaded();
    }

    @Test
    public void aRefusedProfileAsksToSignInAgain() throws Exception {
        MainActivity main = openDashboard();
        prefs.setUserPrefString(Preferences.PREF_SEOSSION, "expired");
        main.getUserInfo();
        waitFor(() -> app.getString(R.string.login_again).equals(lastToast()));
    }

    @Test
    public void withoutNetworkAReloadOnlySaysSo() throws Exception {
        MainActivity main = openDashboard();
        // A null active network makes the app see no connection. The reload then stops at the
        // toast, and the tables keep the first load.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.reloadData();
        assertEquals(app.getString(R.string.failed_internet), lastToast());
        assertFullyLoaded();
    }

    @Test
    public void logoutWipesTheAccountAndReturnsToTheSignInPage() throws Exception {
        MainActivity main = openDashboard();
        // Logout asks for confirmation through an awesome dialog, and its positive button
        // confirms.
        main.findViewById(R.id.imgLogout).performClick();
        awesomeDialog().findViewById(R.id.dialogPositiveButton).performClick();

        // The three sampled tables, including first_followings, must be empty. The session is
        // blank and PREF_FIRST_LOAD is true again, so the next sign-in does a first load.
        assertEquals(0, rows("SELECT * FROM followers") + rows("SELECT * FROM first_followings") + rows("SELECT * FROM posts"));
        assertEquals("", prefs.getPrefString(Preferences.PREF_SEOSSION));
        assertTrue(prefs.getPrefBoolean(Preferences.PREF_FIRST_LOAD, true));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Logout also stops MyService.
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(main.isFinishing());

        // Opened with the logout's intent and no session left, the login screen loads the sign-in
        // URL in its web view.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        WebView webView = login.findViewById(R.id.loginWebView);
        assertEquals(app.getString(R.string.login_url), shadowOf(webView).getLastLoadedUrl());
    }
}
