/* Stand-in for Google Play services' GeofencingEvent: reads back the transition intent that the
 * GeofencingApi stand-in sends through the registered PendingIntent. */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a geofence event back from an intent's extras: the transition, request ids and location. A
 * missing error code or transition reads as -1, and each triggering geofence carries only its
 * request id.
 */
public class GeofencingEvent {
	static final String EXTRA_TRANSITION = "com.google.android.gms.location.extra.TRANSITION";
	static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.extra.REQUEST_IDS";
	static final String EXTRA_LOCATION = "com.google.android.gms.location.extra.LOCATION";
	static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.extra.ERROR_CODE";

	private final int errorCode;
	private final int transition;
	private final List<Geofence> triggeringGeofences;
	private final Location triggeringLocation;

	private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences, Location triggeringLocation) {
		this.errorCode = errorCode;
		this.transition = transition;
		this.triggeringGeofences = triggeringGeofences;
		this.triggeringLocation = triggeringLocation;
	}

	/** Null when the intent is no geofence transition. */
	public static GeofencingEvent fromIntent(Intent intent) {
		if (!intent.hasExtra(EXTRA_TRANSITION) && !intent.hasExtra(EXTRA_ERROR_CODE)) {
			return null;
		}
		List<Geofence> geofences = new ArrayList<>();
		ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
		if (ids != null) {
			for (String id : ids) {
				geofences.add(new Geofence.Builder().setRequestId(id).build());
			}
		}
		return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1),
				intent.getIntExtra(EXTRA_TRANSITION, -1),
				geofences,
				(Location) intent.getParcelableExtra(EXTRA_LOCATION));
	}

	public boolean hasError() {
		return errorCode != -1;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getGeofenceTransition() {
		return transition;
	}

	public List<Geofence> getTriggeringGeofences() {
		return triggeringGeofences;
	}

	public Location getTriggeringLocation() {
		return triggeringLocation;
	}
}
