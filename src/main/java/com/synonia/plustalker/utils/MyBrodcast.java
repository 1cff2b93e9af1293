/*
 * On any broadcast it receives, starts MyService and posts a fixed test notification that opens
 * MainActivity when tapped. It uses the same channel id string as MyService and creates that
 * channel first on Android 8 and later.
 */
package com.synonia.plustalker.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.synonia.plustalker.MainActivity;
import com.synonia.plustalker.R;

public class MyBrodcast extends BroadcastReceiver
{


	@Override
	public void onReceive(Context context, Intent intent)
	{
		Intent pushIntent = new Intent(context, MyService.class);
		context.startService(pushIntent);

		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent notificationIntent = new Intent(context, MainActivity.class);
		// CLEAR_TOP finishes activities above an existing MainActivity in its task instead of
		// stacking a new one on them.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_UPDATE_CURRENT keeps one pending intent for request code 0 and refreshes its extras
		// on each receipt.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// From Android 8 a notification is posted only on a channel. This is the one MyService posts on.
		String channelId = context.getString(R.string.notificationId);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
			notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT));
		}
		Notification notification = new NotificationCompat.Builder(context, channelId)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle("Test")
				.setContentText("Test min")
				.setWhen(when)
				.setContentIntent(pendingIntent)
				.build();

		if (notificationManager != null) {
			// The fixed id 125 makes each later broadcast replace this notification instead of
			// adding another.
			notificationManager.notify(125, notification);
		}
	}
}
