package com.melrerel;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gcm.GCMRegistrar;
import com.melrerel.asyncs.Setup;
import com.melrerel.utils.Utils;

/** The app's calls into the push SDK. */
public class Melrerel {

	private static final String DEVICE_ALIAS_PREFS_KEY = "deviceAlias";

	/**
	 * Starts the SDK: keeps the app's key, secret and observer, then asks GCM, off the main thread,
	 * to register; GCM hands the registration id to GCMIntentService.onRegistered.
	 */
	public static void initAsync(Context context, String appSDKKey, String appSecretKey, MelrerelObserver observer) {
		MelrerelManager.setmContext(context.getApplicationContext());
		MelrerelManager.setAppSDKId(appSDKKey);
		MelrerelManager.getSharedPreferences().edit()
				.putString("mSetAppSDKKey", appSDKKey)
				.putString("mSetAppSecretKey", appSecretKey)
				.commit();
		Setup.getInstance().setmObserver(observer);
		new Thread() {
			@Override
			public void run() {
				registerWithGcm();
			}
		}.start();
	}

	/**
	 * Opting out of "pushToken" drops the kept push token and asks GCM to register again, so the
	 * token GCM gives then reaches the server.
	 */
	public static void OptOut(String type, boolean optOut) {
		SharedPreferences pref = MelrerelManager.getSharedPreferences();
		if (pref == null) {
			Utils.Error("OptOut called before initAsync");
		} else if ("pushToken".equals(type) && optOut) {
			pref.edit().remove(MelrerelManager.PUSH_TOKEN_PREFS_KEY).commit();
			registerWithGcm();
		} else {
			Utils.Warn("OptOut not supported for " + type);
		}
	}

	/** The alias kept for this device, "" when none. */
	public static String getDeviceAlias() {
		return MelrerelManager.getSharedPreferences().getString(DEVICE_ALIAS_PREFS_KEY, "");
	}

	private static void registerWithGcm() {
		Context context = MelrerelManager.getmContext();
		GCMRegistrar.register(context, MelrerelManager.getSenderId(context));
	}
}
