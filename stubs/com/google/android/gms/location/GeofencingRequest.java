/* Stand-in for Google Play services' GeofencingRequest (location services are not on these machines). */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingRequest {
	public static final int INITIAL_TRIGGER_ENTER = 1;

	private final List<Geofence> geofences;

	private GeofencingRequest(List<Geofence> geofences) {
		this.geofences = geofences;
	}

	public List<Geofence> getGeofences() {
		return geofences;
	}

	public static class Builder {
		private final List<Geofence> geofences = new ArrayList<>();

		public Builder addGeofences(List<Geofence> list) {
			geofences.addAll(list);
			return this;
		}

		public Builder setInitialTrigger(int initialTrigger) {
			return this;
		}

		/** Like Play services, a request without geofences is refused. */
		public GeofencingRequest build() {
			if (geofences.isEmpty()) {
				throw new IllegalArgumentException("a geofencing request needs at least one geofence");
			}
			return new GeofencingRequest(new ArrayList<>(geofences));
		}
	}
}
