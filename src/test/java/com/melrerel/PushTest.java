/*
 * Robolectric tests of the push path: registering with the server, reacting to new or failed GCM
 * registrations, showing pushes and reporting their opens, and the cases where the client sends
 * nothing. Each test uses a StandInServer fed from regions.json, which AndroidHost points the SDKs
 * at, and seeds or reads the melrerel_pref preferences directly. After GCM intents run through
 * AndroidHost, server.next shows what reached the server, and null after a short wait means no
 * request was sent.
 */
package com.melrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.melrerel.asyncs.Setup;
import com.melrerel.gcm.GCMIntentService;
import com.melrerel.gcm.GCMListenerService;
import com.melrerel.gcm.MelrerelInstanceIDListenerService;

import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	private Application app;
	private StandInServer server;
	private SharedPreferences pref;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new StandInServer(Paths.get("src/test/resources/regions.json"));
		MelrerelManager.setmContext(app);
		// Setup is reached through getInstance, so its observer is reset here; otherwise an
		// observer set by an earlier test could still be called.
		Setup.getInstance().setmObserver(null);
		AndroidHost.pointSdksAt(server);
		pref = app.getSharedPreferences("melrerel_pref", 0);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Seeds the state of an app already registered with the given token; commit writes at once, so
	 * the service run next sees it.
	 */
	private void registered(String token) {
		pref.edit().putString("mSetAppSDKKey", "sdk-key").putString("mSetAppSecretKey", "secret")
				.putBoolean("REGISTERED_ON_MELREREL", true).putString("registration_values_pt", token).commit();
	}

	/**
	 * Runs GCMIntentService on a registration intent with a single extra, as GCM delivers either a
	 * new token or a failure.
	 */
	private void gcmDelivers(String extra, String value) throws Exception {
		AndroidHost.runService(new Intent(REGISTRATION).setClass(app, GCMIntentService.class).putExtra(extra, value));
	}

	@Test
	public void startRegistersWithServerAndCallsObserver() throws Exception {
		AtomicInteger completed = new AtomicInteger();
		Melrerel.initAsync(app, "sdk-key", "secret", completed::incrementAndGet);

		// Runs the next service the SDK started, here the registration delivery, and returns its
		// intent so the generated token can be matched.
		Intent registration = AndroidHost.runNextService(5000);
		StandInServer.Received request = server.next(5000);
		assertEquals("sdk-key", request.xKey);
		String token = registration.getStringExtra("registration_id");
		// A first registration sends the token under actions.register_device, and the top-level
		// key is the device id.
		assertEquals(token, request.json.getJSONObject("actions").getJSONObject("register_device").getString("pushToken"));
		assertEquals(MelrerelManager.getDeviceID(), request.json.getString("key"));
		for (String flag : new String[] {"REGISTERED_ON_MELREREL", "pushEnabled", "inboxEnabled", "badgeEnabled", "soundEnabled", "ready"}) {
			assertTrue(flag, pref.getBoolean(flag, false));
		}
		assertEquals(1, completed.get());
		assertEquals(1, MelrerelManager.getAppId_V3());
		assertEquals(token, pref.getString("registration_values_pt", null));
	}

	@Test
	public void knownTokenSendsNothingAndNewTokenIsSent() throws Exception {
		registered("token-1");
		// The stored token arriving again sends nothing within 300 ms; a different token goes out
		// as set_attributes, since the app is already registered.
		gcmDelivers("registration_id", "token-1");
		assertNull(server.next(300));

		gcmDelivers("registration_id", "token-2");
		JSONObject attributes = server.next(5000).json.getJSONObject("actions").getJSONObject("set_attributes");
		assertEquals("token-2", attributes.getString("pushToken"));
		assertEquals("token-2", pref.getString("registration_values_pt", null));
	}

	@Test
	public void gcmErrorRegistersWithoutTokenOnlyWhenNotRegistered() throws Exception {
		// Credentials but no REGISTERED_ON_MELREREL flag: a GCM error still registers with an
		// empty pushToken and sets the flag, so a second error sends nothing.
		pref.edit().putString("mSetAppSDKKey", "sdk-key").putString("mSetAppSecretKey", "secret").commit();
		gcmDelivers("error", "SERVICE_NOT_AVAILABLE");
		assertEquals("", server.next(5000).json.getJSONObject("actions").getJSONObject("register_device").getString("pushToken"));
		assertTrue(pref.getBoolean("REGISTERED_ON_MELREREL", false));

		gcmDelivers("error", "SERVICE_NOT_AVAILABLE");
		assertNull(server.next(300));
	}

	@Test
	public void pushShowsNotificationWhoseTapReportsOpenAndStartsApp() throws Exception {
		registered("token-1");
		ComponentName main = new ComponentName(app, "com.example.MainActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);

		// Two pushes by the two service paths, the first with message id 77 in extra p; both are
		// expected as separate notifications.
		AndroidHost.runService(new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, GCMIntentService.class)
				.putExtra("collapse_key", "do_not_collapse").putExtra("p", "77").putExtra("message", "Hello"));
		AndroidHost.runService(new Intent().setClass(app, GCMListenerService.class)
				.putExtra("collapse_key", "78").putExtra("message", "Again"));

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> notifications = shadowOf(manager).getAllNotifications();
		assertEquals(2, notifications.size());
		// The order of getAllNotifications is not relied on, so the Hello notification is picked
		// by its text.
		Notification first = notifications.get(0).extras.getString(Notification.EXTRA_TEXT).equals("Hello") ? notifications.get(0) : notifications.get(1);

		// Sending the tap's intent starts a service that runNextService runs; expected are a
		// push_open report with message id 77 from extra p and the launcher activity started with
		// FLAG_ACTIVITY_NEW_TASK.
		first.contentIntent.send();
		AndroidHost.runNextService(1000);
		JSONObject pushOpen = server.next(5000).json.getJSONObject("actions").getJSONObject("push_open");
		assertEquals(77, pushOpen.getLong("message_id"));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals("com.example.MainActivity", started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void tokenRefreshInFreshProcessSendsNewToken() throws Exception {
		registered("old-token");
		// Android may start the service in a fresh process, where no activity set the context
		MelrerelManager.setmContext(null);
		// With the app already registered, the refresh starts a new registration whose token
		// differs from the stored one and is sent as set_attributes.
		AndroidHost.runService(new Intent().setClass(app, MelrerelInstanceIDListenerService.class));
		Intent registration = AndroidHost.runNextService(5000);

		String token = registration.getStringExtra("registration_id");
		assertTrue(!token.equals("old-token"));
		assertEquals(token, server.next(5000).json.getJSONObject("actions").getJSONObject("set_attributes").getString("pushToken"));
	}

	@Test
	public void callReturnsNullWithoutCredentialsWhenDeletedOrOffline() throws Exception {
		JSONObject request = new JSONObject().put("actions", new JSONObject().put("push_open", new JSONObject()));
		assertNull(MelrerelManager.getClient().call_V3(request));

		// deleted is stored as the string true; a call then gives null and sends nothing unless
		// the request carries app_conf, which still goes through.
		pref.edit().putString("mSetAppSDKKey", "sdk-key").putString("mSetAppSecretKey", "secret").putString("deleted", "true").commit();
		assertNull(MelrerelManager.getClient().call_V3(request));
		assertNull(server.next(300));
		request.put("app_conf", true);
		assertNotNull(MelrerelManager.getClient().call_V3(request));

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		assertNull(MelrerelManager.getClient().call_V3(request));
	}

	@Test
	public void freshInstallUrlGetsSchemeSeparator() throws Exception {
		// Removing client_api_url makes the client build its default URL; being offline keeps the
		// call from the server, so only the logged URL is checked.
		pref.edit().putString("mSetAppSDKKey", "sdk-key").putString("mSetAppSecretKey", "secret").remove("client_api_url").commit();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		MelrerelManager.getClient().call_V3(new JSONObject());
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Melrerel")) {
			// The expected tail includes ://, so a URL logged without the scheme separator matches
			// no log item.
			logged |= item.msg.endsWith(": https://localhost/api/v3");
		}
		assertTrue(logged);
	}
}
