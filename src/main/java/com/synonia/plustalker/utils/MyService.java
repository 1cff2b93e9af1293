/*
 * Runs the auto-unfollow loop: on each timer tick, while the enabled preference is set, it
 * prepares the local database, picks one following whose username is absent from followers, and
 * asks ApiClass to unfollow that user id. A repeating alarm set in onCreate restarts the service
 * every fifteen minutes, and each start replaces the timer. Request, success and failure counters
 * live in Seossions preferences and are shown in notifications. When no candidate remains, the
 * preference is cleared, a finish notice is posted and the service stops. Work is posted to
 * handler so database and notification calls run on the main thread.
 */
package com.synonia.plustalker.utils;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.synonia.plustalker.MainActivity;
import com.synonia.plustalker.R;
import com.synonia.plustalker.api.ApiClass;
import com.synonia.plustalker.api.ApiException;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MyService extends Service
{
	public static ApiClass api = ApiClass.getInstance();

	/**
	 * Created with the service on the main thread, so posted work runs there instead of on the
	 * Timer's own thread.
	 */
	Handler handler = new Handler();
	Timer timer = new Timer();

	@Override
	public void onCreate() {
		super.onCreate();
		Intent alarmIntent = new Intent(this, MyService.class);
		AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		// Request code 0 and the same intent give the same PendingIntent on every onCreate, so
		// setting the alarm again replaces the earlier one rather than adding another.
		PendingIntent pendingintent = PendingIntent.getService (this, 0, alarmIntent, 0);
		Calendar calendar = Calendar.getInstance();

		if (mgr != null) {

			// Repeats every 15 minutes starting now. RTC_WAKEUP wakes the device for
			// each alarm.
			mgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingintent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The period is the stored preference read as milliseconds. An unset value reads as 0 and
		// takes the setup dialog's default of 36000, since scheduleAtFixedRate refuses a period of 0.
		int period = Seossions.getInstance(getBaseContext()).getPrefInt(Preferences.PREF_AUTO_UNFOLLOW_HOUR);
		// A start while the service runs replaces the running schedule instead of adding a second.
		timer.cancel();
		// A cancelled Timer accepts no new tasks, so a fresh one is needed before scheduling.
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				handler.post(() -> {

					Seossions seossions = Seossions.getInstance(getBaseContext());
					if(seossions.getPrefBoolean(Preferences.PREF_AUTO_UNF_ENABLED ,false))
					{
						DataBaseHelper dataBaseHelper = new DataBaseHelper(AppUtil.context);
						dataBaseHelper.createDatabase();
						dataBaseHelper.openDatabase();
						SQLiteDatabase db = dataBaseHelper.getWritableDatabase();

						// The IS NOT NULL filter matters: NOT IN against a list holding a NULL
						// yields no rows, which would end the run at once.
						Cursor cursor = db.rawQuery("SELECT * FROM followings WHERE username NOT IN(SELECT username FROM followers WHERE username IS NOT NULL)", null);
						// Only one user is handled per tick, so with the default 36000 ms period
						// at most one is unfollowed every 36 seconds.
						if(cursor.getCount() > 0)
						{
							cursor.moveToFirst();
							unfollowUser(cursor.getString(cursor.getColumnIndex("userid")));
						}
						else
						{
							// Clearing the flag makes later ticks and alarm restarts stop the
							// service straight away.
							seossions.setUserPrefBoolean(Preferences.PREF_AUTO_UNF_ENABLED, false);
							notifyFinish();
							stopSelf();
						}
						cursor.close();
						dataBaseHelper.close();
					}
					else
					{
						stopSelf();
					}
				});
			}
		}, 0, period == 0 ? 36000 : period);

		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		timer.cancel();
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if(notificationManager != null)
		{
			notificationManager.cancel("aun", 0);
		}
	}

	public void unfollowUser(String userid)
	{
		Seossions seossions = Seossions.getInstance(getBaseContext());
		// The request counter rises before the API call, so it counts attempts, including ones
		// that then throw ApiException.
		seossions.setUserPrefInt(Preferences.PREF_AUTO_UNFOLLOW_REQ, seossions.getPrefInt(Preferences.PREF_AUTO_UNFOLLOW_REQ) + 1);
		handler.post(this::notifyUser);

		DataBaseHelper dataBaseHelper = new DataBaseHelper(AppUtil.context);
		dataBaseHelper.createDatabase();
		dataBaseHelper.openDatabase();
		SQLiteDatabase db = dataBaseHelper.getWritableDatabase();

		try
		{
			api.Unfollow(userid, new ApiClass.ResponseHandler() {
				@Override
				public void OnSuccess(JSONObject response)
				{
					handler.post(() -> {
						// The row is removed only on success; after a failure it stays and can be
						// picked again on a later tick.
						db.execSQL("DELETE FROM followings WHERE userid = ?", new Object[]{userid});
						dataBaseHelper.close();

						seossions.setUserPrefInt(Preferences.PREF_AUTO_UNFOLLOW_SUC_REQ, seossions.getPrefInt(Preferences.PREF_AUTO_UNFOLLOW_SUC_REQ) + 1);
						notifyUser();
					});
				}

				@Override
				public void OnFailure(int statusCode, Throwable error, JSONObject response)
				{
					handler.post(() -> {
						dataBaseHelper.close();
						seossions.setUserPrefInt(Preferences.PREF_AUTO_UNFOLLOW_FAIL_REQ, seossions.getPrefInt(Preferences.PREF_AUTO_UNFOLLOW_FAIL_REQ) + 1);
						notifyUser();
					});
				}
			});
		}
		catch (ApiException e) {
			// This path closes the database but raises neither the success nor the failure
			// counter.
			e.printStackTrace();
			dataBaseHelper.close();
		}
	}

	public void notifyFinish()
	{
		String str = getString(R.string.notify_finish);
		createNotification(str);
	}

	public void notifyUser()
	{
		Seossions seossions = Seossions.getInstance(getBaseContext());
		// Three lines, each a label plus the current counter, read fresh from preferences on each
		// call.
		String str = getString(R.string.auto_unfollow_req) + seossions.getPrefInt(Preferences.PREF_AUTO_UNFOLLOW_REQ)
				+"\n"+ getString(R.string.auto_unfollow_success_req) + seossions.getPrefInt(Preferences.PREF_AUTO_UNFOLLOW_SUC_REQ)
				+"\n"+ getString(R.string.auto_unfollow_fail_req) + seossions.getPrefInt(Preferences.PREF_AUTO_UNFOLLOW_FAIL_REQ);
		createNotification(str);
	}

	private String CHANNEL_ID;
	/**
	 * Needs CHANNEL_ID set first, which createNotification does; below Android 8 it does nothing,
	 * and an existing channel is left as it is.
	 */
	private void createNotificationChannel()
	{
		CharSequence name = CHANNEL_ID;
		String description = "channelDesc";

		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
			channel.setDescription(description);
			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this

			NotificationManager notificationManager = getSystemService(NotificationManager.class);

			if(notificationManager.getNotificationChannel(CHANNEL_ID)==null) // If channel is not created
				notificationManager.createNotificationChannel(channel);
		}
	}

	public void createNotification(String message)
	{
		CHANNEL_ID = getString(R.string.notificationId);
		if(message!=null)
		{
			createNotificationChannel();
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("CancelAutoUnfollow", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
					.setSmallIcon(R.drawable.ic_applogo)
					.setContentTitle(getString(R.string.app_name))
					.setContentText(message)
					.setPriority(NotificationCompat.PRIORITY_DEFAULT)
					// Set the intent that will fire when the user taps the notification
					.setContentIntent(pendingIntent)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
					.setOngoing(false)
					.setAutoCancel(false);

			// Tag "aun" with an id taken from the current time gives nearly every call its own id,
			// so notifications pile up rather than replace one another; the int cast keeps only
			// the low 32 bits.
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

			// notificationId is a unique int for each notification that you must define
			notificationManager.notify("aun",(int) (System.currentTimeMillis() / 4) , builder.build());
		}
	}

	/**
	 * Returning null gives binding clients no interface to call.
	 */
	@Override
	public IBinder onBind(Intent intent) { return null; }
}
