/*
 * Tests LightboxOpenSDK against a fresh local StandInServer for each test. Because the SDK is a
 * process-wide singleton, setUp clears its private fields by reflection and points it at the new
 * server. Each test then reads the requests the SDK sends in the background and checks their form
 * fields, waiting up to 5 s per request. tearDown clears the URL override and stops the server, so
 * no test inherits another's target.
 */
package com.brariza.lightbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.melrerel.AndroidHost;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LightboxOpenSDKTest {
	private final LightboxOpenSDK sdk = LightboxOpenSDK.getInstance();
	private Application app;
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new StandInServer(null);
		AndroidHost.pointSdksAt(server);
		// the singleton outlives each test's application: start it anew
		reset("_context", null);
		reset("_advertisingId", null);
		reset("_isLimitAdTrackingEnabled", false);
		reset("_activitiesActiveCount", 0);
		reset("_isInForeground", false);
	}

	/**
	 * The name must match a private field of LightboxOpenSDK; otherwise getDeclaredField throws.
	 */
	private void reset(String name, Object value) throws ReflectiveOperationException {
		Field field = LightboxOpenSDK.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(sdk, value);
	}

	@After
	public void tearDown() {
		System.clearProperty("lightbox.server.url");
		server.stop();
	}

	private Map<String, String> next(String path) throws InterruptedException {
		StandInServer.Received request = server.next(5000);
		// Every request path has the form /dist/1.3/<path>/com.melrerel.
		assertEquals("/dist/1.3/" + path + "/com.melrerel", request.path);
		return request.form;
	}

	@Test
	public void initializeSendsDeviceFieldsAndReferrerOnce() throws Exception {
		// The referrer broadcast is delivered and the main looper idled, so the receiver runs
		// before initialize. The test expects the URL-encoded
		// "utm_source%3Dmail%26utm_medium%3Dlink" to arrive decoded as
		// "utm_source=mail&utm_medium=link".
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-42");
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3Dmail%26utm_medium%3Dlink"));
		shadowOf(Looper.getMainLooper()).idle();

		sdk.initialize(app, "app-key");
		Map<String, String> form = next("initialize");
		assertEquals("app-key", form.get("appSecret"));
		assertEquals("1.0.1", form.get("appVersion"));
		assertEquals("android-42", form.get("androidId"));
		assertEquals("False", form.get("DoNotTrack"));
		assertFalse(form.get("advertisingId").isEmpty());
		assertEquals("utm_source=mail&utm_medium=link", form.get("installReferrer"));

		// The referrer is expected only once: a second initialize sends it as "".
		sdk.initialize(app, "app-key");
		assertEquals("", next("initialize").get("installReferrer"));
	}

	@Test
	public void givenAdvertisingIdIsSent() throws Exception {
		sdk.initialize(app, "app-key", "ad-id-1");
		Map<String, String> form = next("initialize");
		assertEquals("ad-id-1", form.get("advertisingId"));
		assertEquals("False", form.get("DoNotTrack"));
	}

	@Test
	public void limitedAdTrackingSendsDoNotTrackWithoutId() throws Exception {
		// Turns on limited ad tracking in the "gms_ads_identifier" preferences. The request is
		// then expected to carry DoNotTrack "True" and no advertisingId field at all.
		app.getSharedPreferences("gms_ads_identifier", Context.MODE_PRIVATE).edit()
				.putBoolean(AdvertisingIdClient.LIMIT_AD_TRACKING_KEY, true).commit();
		sdk.initialize(app, "app-key");
		Map<String, String> form = next("initialize");
		assertEquals("True", form.get("DoNotTrack"));
		assertNull(form.get("advertisingId"));
	}

	@Test
	public void failedHttpsSendIsLoggedAndRaisesNothing() throws Exception {
		// Nothing accepts https connections on localhost port 1. The test polls the
		// "LightboxOpenSDK" log every 50 ms, at most 100 times (5 s), for the send failure, and
		// initialize itself must not throw.
		System.setProperty("lightbox.server.url", "https://localhost:1/dist/1.3/");
		sdk.initialize(app, "app-key");
		String failure = null;
		for (int tries = 0; failure == null && tries < 100; tries++) {
			Thread.sleep(50);
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LightboxOpenSDK")) {
				if (item.msg.startsWith("Unable to send Activity")) {
					failure = item.msg;
				}
			}
		}
		// If no failure was logged, String.valueOf gives "null" as the assertion message.
		assertTrue(String.valueOf(failure), failure != null && failure.contains("refused"));
	}

	@Test
	public void sessionCloseWaitsForNextOpen() throws Exception {
		sdk.initialize(app, "app-key");
		next("initialize");

		sdk.sessionOpen();
		assertEquals("SO", next("event/SO").get("type"));
		sdk.sessionClose();
		// A sessionOpen that soon follows a sessionClose is expected to cancel the pending close
		// and to send no second SO, so nothing arrives within 1.5 s.
		sdk.sessionOpen();
		assertNull(server.next(1500));

		sdk.sessionClose();
		// SC is expected to be held back for more than 500 ms, yet to arrive within next's 5 s
		// wait.
		assertNull(server.next(500));
		assertEquals("SC", next("event/SC").get("type"));
	}

	@Test
	public void purchaseAndCustomEventsSendTheirFields() throws Exception {
		sdk.initialize(app, "app-key");
		next("initialize");

		sdk.reportInAppPurchase("USD", 0.99, "coins_100", "Coins", "100 coins");
		Map<String, String> iap = next("event/IAP");
		assertEquals("IAP", iap.get("type"));
		assertEquals("USD", iap.get("currencyType"));
		assertEquals("0.99", iap.get("amount"));
		assertEquals("coins_100", iap.get("itemProductId"));
		assertEquals("Coins", iap.get("itemTitle"));
		assertEquals("100 coins", iap.get("itemDescription"));

		sdk.customEvent("level_done", Collections.singletonMap("level", "3"));
		Map<String, String> custom = next("event/custom");
		assertEquals("level_done", custom.get("eventName"));
		// The parameter map is sent as JSON text, and a null map is sent as "{}".
		assertEquals("{\"level\":\"3\"}", custom.get("eventParam"));
		sdk.customEvent("opened", null);
		assertEquals("{}", next("event/custom").get("eventParam"));
	}

	@Test
	public void callsBeforeInitializeSendNothing() throws Exception {
		// No call made before initialize may reach the server within 1.5 s.
		sdk.sessionOpen();
		sdk.sessionClose();
		sdk.reportInAppPurchase("USD", 1, "p", "t", "d");
		sdk.customEvent("e", null);
		assertNull(server.next(1500));
	}
}
