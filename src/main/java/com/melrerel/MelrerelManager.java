package com.melrerel;

import android.content.Context;
import android.content.SharedPreferences;

import com.melrerel.connection.MelrerelClient;

import java.util.UUID;

/**
 * Static state of the push SDK: the context, the "melrerel_pref" preferences, the server's
 * settings and the one client.
 */
public class MelrerelManager {

	public static final String PREFS_NAME = "melrerel_pref";
	public static final String APP_ID_PREFS_KEY = "app_id_v3";
	public static final String CLIENT_API_URL_PREFS_KEY = "client_api_url";
	/** The push token the server was last sent, the key GCMIntentService reads. */
	public static final String PUSH_TOKEN_PREFS_KEY = "registration_values_pt";
	private static final String DEVICE_ID_PREFS_KEY = "device_id";
	private static final String BASE_URL_SUFFIX = "/api/v3";
	private static final int CONNECTION_TIMEOUT_MILLIS = 30000;

	public static Context mContext;
	private static String appSDKKey;
	private static final MelrerelClient client = new MelrerelClient();

	public static Context getmContext() {
		return mContext;
	}

	public static void setmContext(Context context) {
		mContext = context;
	}

	/** The "melrerel_pref" preferences, or null while no context is set. */
	public static SharedPreferences getSharedPreferences() {
		return mContext == null ? null : mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static void setConfiguration(String key, boolean value) {
		getSharedPreferences().edit().putBoolean(key, value).commit();
	}

	public static void setReady(boolean ready) {
		setConfiguration("ready", ready);
	}

	public static String getSenderId(Context context) {
		return context.getString(R.string.melrerelSenderId);
	}

	/** The SDK key given to initAsync in this process, null before it. */
	public static String getAppSDKId() {
		return appSDKKey;
	}

	static void setAppSDKId(String key) {
		appSDKKey = key;
	}

	/** The application id the server's registration reply gave, 0 before it. */
	public static long getAppId_V3() {
		return getSharedPreferences().getLong(APP_ID_PREFS_KEY, 0);
	}

	/** The API url the server's registration reply gave, "" before it. */
	public static String getClientApiURL() {
		return getSharedPreferences().getString(CLIENT_API_URL_PREFS_KEY, "");
	}

	public static String GetUrl() {
		return mContext.getString(R.string.melrerel_base_url);
	}

	public static String getBaseUrlSuffix() {
		return BASE_URL_SUFFIX;
	}

	public static String getPrefixSecure() {
		return "https";
	}

	public static String getPrefixNonSecure() {
		return "http";
	}

	public static int getConnectionTimeout() {
		return CONNECTION_TIMEOUT_MILLIS;
	}

	/** An id made once for this device and kept in the preferences. */
	public static synchronized String getDeviceID() {
		SharedPreferences pref = getSharedPreferences();
		String id = pref.getString(DEVICE_ID_PREFS_KEY, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			pref.edit().putString(DEVICE_ID_PREFS_KEY, id).commit();
		}
		return id;
	}

	public static MelrerelClient getClient() {
		return client;
	}
}
