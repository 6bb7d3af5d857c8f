/*
 * Static helpers that log at info, debug, warn or error level under the "Melrerel" tag, plus a
 * connectivity check.
 */
package com.melrerel.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {
	private static final String TAG = "Melrerel";

	public static void Log(String message) {
		android.util.Log.i(TAG, message);
	}

	public static void Debug(String message) {
		android.util.Log.d(TAG, message);
	}

	public static void Warn(String message) {
		android.util.Log.w(TAG, message);
	}

	public static void Error(String message) {
		android.util.Log.e(TAG, message);
	}

	/**
	 * The exception's stack trace is logged at debug level only.
	 */
	public static void DebugException(Exception e) {
		android.util.Log.d(TAG, "exception", e);
	}

	public static boolean isNetworkingAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo is null when there is no active network, and a network that is
		// still connecting counts as unavailable.
		return network != null && network.isConnected();
	}
}
