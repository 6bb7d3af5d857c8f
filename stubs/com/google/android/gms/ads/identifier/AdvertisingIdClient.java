/* Stand-in for Google Play services' AdvertisingIdClient (an ad service these machines lack):
 * an id made once per install and kept in the app's preferences, beside the user's
 * limit-ad-tracking choice (off unless that setting is stored). */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
	private static final String PREFS = "gms_ads_identifier";
	private static final String ID_KEY = "advertising_id";
	public static final String LIMIT_AD_TRACKING_KEY = "limit_ad_tracking";

	public static Info getAdvertisingIdInfo(Context context) throws IOException {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString(ID_KEY, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(ID_KEY, id).commit();
		}
		return new Info(id, prefs.getBoolean(LIMIT_AD_TRACKING_KEY, false));
	}

	public static class Info {
		private final String id;
		private final boolean limitAdTracking;

		Info(String id, boolean limitAdTracking) {
			this.id = id;
			this.limitAdTracking = limitAdTracking;
		}

		public String getId() {
			return id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTracking;
		}
	}
}
