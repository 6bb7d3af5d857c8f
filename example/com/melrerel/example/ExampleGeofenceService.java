/*
 * Receives each region crossing that geofencing hands to the app and logs its Geo_Data JSON.
 */
package com.melrerel.example;

import android.content.Intent;
import android.util.Log;

import com.melrerel.geo.AbsGeofenceIntentService;

/** The app's receiver of region crossings. */
public class ExampleGeofenceService extends AbsGeofenceIntentService {

	public ExampleGeofenceService() {
		super("ExampleGeofenceService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Geo_Data is RegionTransitionReport's JSON, e.g.
		// {"region_id":11,"did_enter":true,"lat":32.0853,"lng":34.7818}.
		Log.i(ExampleActivity.TAG, "region crossed: " + intent.getStringExtra("Geo_Data"));
	}
}
