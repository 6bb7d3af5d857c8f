/*
 * Captures the referrer string carried by the install-referrer broadcast, URL-decodes it and
 * stores it in private shared preferences, then hands it out once. onReceive writes the value and
 * getReferrer reads it and blanks it, so a second read returns "" until another broadcast arrives.
 */
package com.brariza.lightbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.URLDecoder;

public class LightboxInstallReferrer extends BroadcastReceiver {
	
	public final String TAG = this.getClass().getSimpleName();
	
	private static final String LIGHTBOX_SHARED_PREFS_KEY = "LIGHTBOX_SHARED_PREFS_KEY";
	private static final String INSTALL_REFERRER_KEY = "INSTALL_REFERRER_KEY";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// Any other action is ignored; a missing "referrer" extra stores nothing.
			if (intent != null && intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
				String rawReferrer = intent.getStringExtra("referrer");
				if (rawReferrer != null) {
					// Decodes percent escapes as UTF-8, so "a%3Db" is stored as "a=b"; a decoding
					// error lands in the catch below.
					String installReferrer = URLDecoder.decode(rawReferrer, "UTF-8");
					Log.v(TAG, "Referrer: " + installReferrer);
					
					SharedPreferences sharedPref = context.getSharedPreferences(LIGHTBOX_SHARED_PREFS_KEY, Context.MODE_PRIVATE);
					SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
					sharedPrefEditor.putString(INSTALL_REFERRER_KEY, installReferrer);
					sharedPrefEditor.commit();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Couldn't read install referrer with error: " + e.getMessage());
		}
	}

	public static String getReferrer(Context context) {
		String referrer = "";
		SharedPreferences prefs = context.getSharedPreferences(LIGHTBOX_SHARED_PREFS_KEY, Context.MODE_PRIVATE);
		// Empty or absent stored values return "" without a write; a non-empty value is returned
		// and then cleared.
		if(prefs!=null && !prefs.getString(INSTALL_REFERRER_KEY, "").equalsIgnoreCase("")){
			referrer = prefs.getString(INSTALL_REFERRER_KEY, "");
			
			SharedPreferences.Editor sharedPrefEditor = prefs.edit();
			sharedPrefEditor.putString(INSTALL_REFERRER_KEY, "");
			sharedPrefEditor.commit();
		}
		
		return referrer;
	}
}
