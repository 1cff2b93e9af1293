/*
 * Tests auto-unfollow from start to finish on a signed-in dashboard: the setup dialog on the
 * unfollowers screen, the service ticking against the sample server, cancelling from its
 * notification, and the restart after a boot broadcast. Each test first calls openDashboard so
 * that the session and the tables exist. Most tests then start MyService through startService,
 * which enables auto-unfollow in the prefs and shortens the tick before the service is created.
 * The controller is kept in one field so the After method can destroy whichever service a test
 * built. Progress is read back from the request counters in the prefs and from the posted
 * notifications.
 */
package com.synonia.plustalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.widget.AppCompatSpinner;

import com.synonia.plustalker.utils.MyService;
import com.synonia.plustalker.utils.Preferences;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Auto-unfollow from the unfollowers screen, its service, and the boot broadcast.
 */
public class AutoUnfollowTest extends AppTestBase {

    /**
     * Null until a test builds the service, either through startService or directly in the last
     * boot test.
     */
    private ServiceController<MyService> service;

    @After
    public void stopService() {
        // Tests that never build the service leave this null, so the check keeps destroy from
        // running on nothing.
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Starts the service as the setup dialog does, but ticking every 150 ms rather than 36 s.
     */
    private void startService(Intent intent) {
        // Both prefs are written before create, because the test relies on the service reading
        // them once it starts. The enabled flag is also what the later tests wait to see the
        // service clear.
        prefs.setUserPrefBoolean(Preferences.PREF_AUTO_UNF_ENABLED, true);
        prefs.setUserPrefInt(Preferences.PREF_AUTO_UNFOLLOW_HOUR, 150);
        // The intent is null in most tests and is the boot receiver's intent in the restart test.
        // Start id 1 is used here, and one test later sends id 2 to the same instance.
        service = Robolectric.buildService(MyService.class, intent).create().startCommand(0, 1);
    }

    private List<Notification> notifications() {
        // Every notification that Robolectric's notification manager shadow has recorded for the
        // app so far.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private boolean notified(String text) {
        // Compares the whole EXTRA_TEXT exactly, so a summary that spans several lines must be
        // given with its newlines in place.
        return notifications().stream().anyMatch(n -> text.equals(n.extras.getString(Notification.EXTRA_TEXT)));
    }

    @Test
    public void theSetupDialogRefusesFasterSpeedsAndStartsTheService() throws Exception {
        MainActivity main = openDashboard();
        open(main, R.id.unFollowers);
        // With auto-unfollow off, the delete button on the unfollowers screen opens the setup
        // dialog. The same button shows the cancel prompt later in this test.
        main.findViewById(R.id.delete).performClick();
        Dialog dialog = lastDialog();
        AppCompatSpinner speed = dialog.findViewById(R.id.spnCount);
        // Four speeds are offered, and this free account may not pick the last one. The spinner
        // therefore falls back to 0 and a toast points to the package.
        assertEquals(4, speed.getCount());
        speed.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.get_package), lastToast());
        assertEquals(0, speed.getSelectedItemPosition());

        // A leftover request count of 9 shows that confirming the dialog resets the counter to 0.
        prefs.setUserPrefInt(Preferences.PREF_AUTO_UNFOLLOW_REQ, 9);
        dialog.findViewById(R.id.txtDialogOk).performClick();
        assertTrue(prefs.getPrefBoolean(Preferences.PREF_AUTO_UNF_ENABLED, false));
        // 36000 is the tick period the dialog stores, the 36 s that startService shortens to 150.
        assertEquals(36000, prefs.getPrefInt(Preferences.PREF_AUTO_UNFOLLOW_HOUR));
        assertEquals(0, prefs.getPrefInt(Preferences.PREF_AUTO_UNFOLLOW_REQ));
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.auto_started), lastToast());

        // While it runs, the same button offers to cancel it.
        main.findViewById(R.id.delete).performClick();
        // awesomeDialog returns the latest dialog that has a message view, which here is the
        // cancel prompt and not the earlier setup dialog.
        awesomeDialog().findViewById(R.id.dialogPositiveButton).performClick();
        assertFalse(prefs.getPrefBoolean(Preferences.PREF_AUTO_UNF_ENABLED, true));
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.cancelled), lastToast());
    }

    @Test
    public void theServiceUnfollowsEveryNonFollowerThenStops() throws Exception {
        openDashboard();
        startService(null);
        // Its alarm starts it again every 15 minutes.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Firing the next scheduled alarm must bring MyService back among the started services.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The service clears the enabled flag itself once no non-follower remains. waitFor idles
        // the main looper meanwhile.
        waitFor(() -> !prefs.getPrefBoolean(Preferences.PREF_AUTO_UNF_ENABLED, true));

        // Only the ten mutual followers are still followed, on the server and in the app.
        assertEquals(10, server.account().getJSONArray("following").length());
        // The sample account follows 40 accounts and 30 of them do not follow back, so 10 rows
        // remain.
        assertEquals(10, rows("SELECT * FROM followings"));
        int requests = prefs.getPrefInt(Preferences.PREF_AUTO_UNFOLLOW_REQ);
        // There is at least one request per non-follower, which is 30. The success counter equals
        // the total because none failed, which matches the Failed: 0 line of the summary.
        assertTrue(requests >= 30);
        assertEquals(requests, prefs.getPrefInt(Preferences.PREF_AUTO_UNFOLLOW_SUC_REQ));
        assertTrue(notified(app.getString(R.string.notify_finish)));
        assertTrue(notified("Requests: " + requests + "\nUnfollowed: " + requests + "\nFailed: 0"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void startingItAgainWhileItRunsKeepsOneTickAPeriod() throws Exception {
        openDashboard();
        // start is taken before the service begins, so the elapsed time divided by 150 ms bounds
        // how many ticks could have run.
        long start = System.currentTimeMillis();
        startService(null);
        // A second start command, with id 2, reaches the already running service and must not
        // begin a second tick loop.
        service.startCommand(0, 2);
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();

        // One request a tick, plus the first tick that the earlier start may have sent.
        int requests = prefs.getPrefInt(Preferences.PREF_AUTO_UNFOLLOW_REQ);
        // Example: about 1500 ms elapsed gives at most 1500/150 + 2 = 12 requests. Two loops
        // ticking side by side would send roughly twice that.
        assertTrue(requests > 1 && requests <= (System.currentTimeMillis() - start) / 150 + 2);
    }

    @Test
    public void cancellingFromTheNotificationStopsItMidway() throws Exception {
        openDashboard();
        startService(null);
        // Waiting for two successful requests makes the cancel land midway, with followings still
        // left to remove.
        waitFor(() -> prefs.getPrefInt(Preferences.PREF_AUTO_UNFOLLOW_SUC_REQ) >= 2);

        // The latest notification's content intent is what tapping it opens. Its saved intent
        // brings MainActivity up showing the cancel prompt.
        Notification notification = notifications().get(notifications().size() - 1);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        awesomeDialog().findViewById(R.id.dialogPositiveButton).performClick();
        assertFalse(prefs.getPrefBoolean(Preferences.PREF_AUTO_UNF_ENABLED, true));
        assertEquals(MyService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());

        // After the service stops itself, two rounds of sleeping and idling let any request
        // already sent finish before the count is sampled.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        for (int settle = 0; settle < 2; settle++) {
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
        }
        int unfollowed = server.account().getJSONArray("following").length();
        // A further 400 ms, longer than two 150 ms ticks, must leave the following list unchanged,
        // so no tick runs after the cancel.
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(unfollowed, server.account().getJSONArray("following").length());
        // More than the 10 mutual followers are still followed, so the run stopped before
        // unfollowing all 30.
        assertTrue(unfollowed > 10);
    }

    @Test
    public void aBootBroadcastRestartsARunningAutoUnfollow() throws Exception {
        openDashboard();
        prefs.setUserPrefBoolean(Preferences.PREF_AUTO_UNF_ENABLED, true);
        // With the flag on, the boot receiver must start MyService and post notification id 125.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), restart.getComponent().getClassName());
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(125) != null);
        // The captured restart intent is handed to the service to show that a start from boot
        // ticks like any other start.
        startService(restart);
        waitFor(() -> prefs.getPrefInt(Preferences.PREF_AUTO_UNFOLLOW_SUC_REQ) >= 1);
    }

    @Test
    public void aBootBroadcastWithoutAutoUnfollowStartsTheServiceWhichStopsItself() throws Exception {
        openDashboard();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        // The enabled flag is not set here, so the service started by the boot broadcast must stop
        // itself.
        service = Robolectric.buildService(MyService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }
}
