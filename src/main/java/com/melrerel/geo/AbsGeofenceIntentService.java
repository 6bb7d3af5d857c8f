package com.melrerel.geo;

import android.app.IntentService;

/**
 * The app extends this service and gives its class to MelrerelGeofencingManager.startGeofencing;
 * each region crossing reaches it as an intent with the JSON String extra "Geo_Data".
 */
public abstract class AbsGeofenceIntentService extends IntentService {

	public AbsGeofenceIntentService(String name) {
		super(name);
	}
}
