/*
 * Starts the three SDKs from the app's launcher activity: Lightbox analytics is initialized and
 * then sent a custom event and a purchase, the push SDK and geofencing start, and the reward popup
 * opens with the URL from the launch intent. onStart and onStop bracket the analytics session, and
 * the push SDK calls onRegistrationCompleted on this activity as its observer.
 */
package com.melrerel.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.brariza.lightbox.LightboxOpenSDK;
import com.melrerel.Melrerel;
import com.melrerel.MelrerelObserver;
import com.melrerel.geo.MelrerelGeofencingManager;
import com.melvaren.one.reward.popup.OneRewardPopup;

import java.util.Collections;

/** The app's part: starts the three SDKs as an app does. */
public class ExampleActivity extends Activity implements MelrerelObserver {
	static final String TAG = "ExampleApp";
	/** Where the app's reward pages are served from. */
	static final String EXTRA_CDN_URL = "cdnUrl";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initialize comes before the other Lightbox calls; the SDK's tests expect calls made
		// before it to send nothing.
		LightboxOpenSDK.getInstance().initialize(this, "example-app-key");
		LightboxOpenSDK.getInstance().customEvent("example_opened", Collections.singletonMap("screen", "main"));
		LightboxOpenSDK.getInstance().reportInAppPurchase("USD", 0.99, "coins_100", "Coins", "100 coins");

		Melrerel.initAsync(this, "example-sdk-key", "example-secret", this);
		MelrerelGeofencingManager.startGeofencing(this, ExampleGeofenceService.class);

		// The URL is null when the activity is launched without the cdnUrl extra; RunExample
		// supplies it. The lambda logs what the popup's page passes back.
		OneRewardPopup.open(this, 5f, 1.5f, getIntent().getStringExtra(EXTRA_CDN_URL), "reward", "example-app-key",
				"user-1", "session-1", "coins", "android", "example://home",
				data -> Log.i(TAG, "reward popup passed: " + data));
	}

	@Override
	protected void onStart() {
		super.onStart();
		LightboxOpenSDK.getInstance().sessionOpen();
	}

	@Override
	protected void onStop() {
		// The session is closed before super.onStop(); the SDK's tests expect the close to be sent
		// only if no sessionOpen follows soon after.
		LightboxOpenSDK.getInstance().sessionClose();
		super.onStop();
	}

	@Override
	public void onRegistrationCompleted() {
		Log.i(TAG, "push registration completed");
	}
}
