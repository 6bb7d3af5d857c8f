/*
 * Runs the example app end to end in one Robolectric test. It points both SDKs at a local
 * StandInServer, registers ExampleActivity as the launcher, starts it together with the reward
 * popup it opens, and runs every service started during startup. It then drives a push, a tap on
 * its notification and a geofence entry, running each started service on this thread through
 * AndroidHost. Finally it tears everything down.
 */
package com.melrerel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.melrerel.AndroidHost;
import com.melrerel.gcm.GCMIntentService;
import com.melvaren.one.reward.popup.OneRewardPopup;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

/**
 * Runs the example app under Robolectric, the Android host here, against the stand-in server on a
 * free local port, and plays the device's part once each: a push, its tap and a geofence enter.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		StandInServer server = new StandInServer(Paths.get("example/regions.json"));
		Application app = RuntimeEnvironment.getApplication();

		// This is set before the activity is built, because the activity's onCreate starts the
		// SDKs.
		AndroidHost.pointSdksAt(server);

		// the app's manifest: the example activity is its launcher
		ComponentName main = new ComponentName(app, ExampleActivity.class);
		// Without this launcher filter, getLaunchIntentForPackage returns null and
		// MessageIntentHandler drops the push.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);

		ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class,
				new Intent(app, ExampleActivity.class).putExtra(ExampleActivity.EXTRA_CDN_URL, "http://" + server.getAddress() + "/reward")).setup();
		// OneRewardPopup.open only asks for the popup activity to start; here it is taken from the
		// activity's started intents and built so that it actually runs.
		ActivityController<OneRewardPopup> popup =
				Robolectric.buildActivity(OneRewardPopup.class, shadowOf(activity.get()).getNextStartedActivity()).setup();
		// Keeps running started services until none starts within 2000 ms.
		for (Intent started; (started = AndroidHost.nextStartedService(2000)) != null; ) {
			AndroidHost.runService(started);
		}

		System.out.println("== a push message arrives");
		// The intent is shaped like a GCM receive, with the message id in "p", and is handed to
		// GCMIntentService directly.
		AndroidHost.runService(new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, GCMIntentService.class)
				.putExtra("collapse_key", "do_not_collapse").putExtra("p", "1001").putExtra("message", "Welcome back"));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// get(0) throws if the push produced no notification.
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);

		System.out.println("== the user taps the notification");
		// Sending the content intent only queues PushOpenIntentService; runNextService runs it,
		// and that service starts the launch activity printed below.
		notification.contentIntent.send();
		AndroidHost.runNextService(2000);
		System.out.println("started activity: " + shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		System.out.println("== the device enters region 11");
		Location location = new Location("gps");
		location.setLatitude(32.0853);
		location.setLongitude(34.7818);
		LocationServices.GeofencingApi.deliverTransition(app, Geofence.GEOFENCE_TRANSITION_ENTER, location, "11");
		// The crossing starts two services in turn, and each is run after waiting up to 2000 ms.
		AndroidHost.runNextService(2000);
		AndroidHost.runNextService(2000);

		System.out.println("== the user leaves the app");
		OneRewardPopup.close();
		popup.pause().stop().destroy();
		activity.pause().stop();
		// The pause lets background threads finish before logging is detached and the server
		// stops.
		Thread.sleep(2000);
		ShadowLog.stream = null;
		server.stop();
	}
}
