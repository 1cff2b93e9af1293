package com.synonia.plustalker;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.PicassoProvider;
import com.synonia.plustalker.billing.StoreBilling;
import com.synonia.plustalker.utils.AppUtil;
import com.synonia.plustalker.utils.DataBaseHelper;
import com.synonia.plustalker.utils.Preferences;
import com.synonia.plustalker.utils.Seossions;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.NetworkStandIn;

/**
 * Starts the stand-in server with the sample account for each test and signs in as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    protected NetworkStandIn server;
    protected Seossions prefs;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = Seossions.getInstance(app);
        prefs.setContext(app);
        // Android installs the manifest's providers; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.synonia.plustalker.com.squareup.picasso");
        server = new NetworkStandIn("stubs/sample-account.json", app.getString(R.string.api_url));
    }

    @After
    public void stopServer() {
        server.stop();
        StoreBilling.answerPaidForTest(false);
    }

    /**
     * Buys a plan with the billing stand-in set to answer paid by this test's own call.
     */
    protected void becomePremium() {
        StoreBilling.answerPaidForTest(true);
        Robolectric.buildActivity(PremiumActivity.class).setup().get().findViewById(R.id.premiumYearly).performClick();
    }

    /**
     * Rows that a query selects from the app's database.
     */
    protected int rows(String sql) {
        try (DataBaseHelper helper = new DataBaseHelper(AppUtil.context)) {
            helper.createDatabase();
            try (Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null)) {
                return cursor.getCount();
            }
        }
    }

    /**
     * Database handles that are open in this process.
     */
    @SuppressWarnings("unchecked")
    protected static int openDatabases() throws Exception {
        Field active = SQLiteDatabase.class.getDeclaredField("sActiveDatabases");
        active.setAccessible(true);
        Map<SQLiteDatabase, Object> databases = (Map<SQLiteDatabase, Object>) active.get(null);
        synchronized (databases) {
            return (int) databases.keySet().stream().filter(SQLiteDatabase::isOpen).count();
        }
    }

    /**
     * The text of the latest toast, an AppUtil.Toast or a plain one.
     */
    protected String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast.getView() != null) {
            return ((TextView) toast.getView().findViewById(R.id.txtToastMessage)).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    protected Dialog lastDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The latest AwesomeInfoDialog or AwesomeErrorDialog shown, if any.
     */
    protected Dialog awesomeDialog() {
        Dialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.dialogMessage) != null) {
                found = dialog;
            }
        }
        return found;
    }

    /**
     * Runs the main looper until the condition holds, while the API's threads answer.
     */
    protected void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The browser's part of signing in: posts the sign-in form and keeps the cookies it sets.
     */
    protected void postSignInForm(String username, String password) throws Exception {
        String url = app.getString(R.string.login_url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("username=" + username + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        connection.getResponseCode();
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                for (String cookie : header.getValue()) {
                    CookieManager.getInstance().setCookie(url, cookie);
                }
            }
        }
    }

    /**
     * Signs in on the sign-in page; returns the intent it starts, if any.
     */
    protected Intent signIn(String username, String password) throws Exception {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        postSignInForm(username, password);
        WebView webView = login.get().findViewById(R.id.loginWebView);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, app.getString(R.string.login_url));
        return shadowOf(login.get()).getNextStartedActivity();
    }

    /**
     * Taps a dashboard button and lets the screen it opens come up; returns that screen's list.
     */
    protected ListView open(MainActivity main, int button) {
        main.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main.findViewById(R.id.listview);
    }

    protected static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Pulls to refresh and waits for the full reload to end.
     */
    protected void reload(MainActivity main) throws Exception {
        long last = prefs.getPrefLong(Preferences.PREF_LAST_RELOAD_TIME);
        Thread.sleep(2);
        main.reloadData();
        waitFor(() -> prefs.getPrefLong(Preferences.PREF_LAST_RELOAD_TIME) != last);
    }

    /**
     * Signs in with the sample account and waits for the first full reload to end.
     */
    protected MainActivity openDashboard() throws Exception {
        Intent next = signIn("sample.user", "sample-pass");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitFor(() -> prefs.getPrefLong(Preferences.PREF_LAST_RELOAD_TIME) != 0);
        return main;
    }
}
