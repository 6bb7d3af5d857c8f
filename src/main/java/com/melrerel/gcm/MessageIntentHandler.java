/*
 * Turns a received push into a notification. Tapping it starts PushOpenIntentService with the
 * push's extras and the app's launch activity class name. A push that has no extras, or an app
 * that has no launch activity, produces only a log line.
 */
package com.melrerel.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.melrerel.R;
import com.melrerel.push.PushOpenIntentService;
import com.melrerel.utils.Utils;

/** Shows a received push as a notification whose tap reports the open and starts the app. */
public class MessageIntentHandler {

	private static final String CHANNEL_ID = "melrerel_push";

	public void handleMessage(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras == null || extras.isEmpty()) {
			Utils.Warn("Push message without data");
		} else {
			extractMessageAndHandle(context, extras);
		}
	}

	/**
	 * The notification's tap starts PushOpenIntentService with the push's data (collapse_key, p)
	 * and the app's launch activity, which the service then starts in a new task.
	 */
	public void extractMessageAndHandle(Context context, Bundle data) {
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launchIntent == null) {
			Utils.Error("Push message dropped, the app has no launch activity");
			return;
		}
		// All of the push's extras are copied, so PushOpenIntentService sees collapse_key, p and
		// message unchanged.
		Intent openIntent = new Intent(context, PushOpenIntentService.class)
				.putExtras(data)
				.putExtra(PushOpenIntentService.PUSH_OPEN_CLASS_NAME_EXTRA_KEY, launchIntent.getComponent().getClassName())
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The truncated time serves as both the request code and the notification id. Distinct
		// request codes stop FLAG_UPDATE_CURRENT from overwriting the extras of an earlier push's
		// pending intent. Two pushes within the same millisecond share an id, so the second
		// replaces the first.
		int notificationId = (int) System.currentTimeMillis();
		// FLAG_IMMUTABLE gives the pending intent the explicit mutability that recent Android
		// versions require.
		PendingIntent contentIntent = PendingIntent.getService(context, notificationId, openIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// From Android O a notification needs a channel. Creating the channel again on each push
		// leaves a single channel with this id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.melrerel_push_channel), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		// The title is the app's label and the text is the "message" extra, which is null when the
		// push has none. Auto-cancel removes the notification when it is tapped.
		Notification notification = builder
				.setSmallIcon(R.drawable.melrerel_default_icon)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(data.getString("message"))
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();
		manager.notify(notificationId, notification);
		Utils.Debug("Push message shown as notification " + notificationId);
	}
}
