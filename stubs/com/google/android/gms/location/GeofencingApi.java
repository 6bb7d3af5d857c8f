/* Stand-in for Google Play services' GeofencingApi: location services are not on these machines.
 * It keeps the added geofences with their PendingIntent, drops them on removeGeofences, and lets a
 * test or the example play the device's part with deliverTransition. */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class GeofencingApi {
	private final Map<String, PendingIntent> geofences = new LinkedHashMap<>();

	public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
		for (Geofence geofence : request.getGeofences()) {
			geofences.put(geofence.getRequestId(), pendingIntent);
		}
		return new PendingResult<>(new Status(GeofenceStatusCodes.SUCCESS));
	}

	public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
		geofences.values().removeIf(pendingIntent::equals);
		return new PendingResult<>(new Status(GeofenceStatusCodes.SUCCESS));
	}

	public synchronized Set<String> getRegisteredRequestIds() {
		return new LinkedHashSet<>(geofences.keySet());
	}

	/** Sends a transition of the given registered geofences through the PendingIntent they were added with. */
	public synchronized void deliverTransition(Context context, int transition, Location location, String... requestIds)
			throws PendingIntent.CanceledException {
		PendingIntent target = geofences.get(requestIds[0]);
		if (target == null) {
			throw new IllegalStateException("geofence not registered: " + requestIds[0]);
		}
		Intent fillIn = new Intent()
				.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
				.putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new ArrayList<>(Arrays.asList(requestIds)))
				.putExtra(GeofencingEvent.EXTRA_LOCATION, location);
		target.send(context, 0, fillIn);
	}
}
