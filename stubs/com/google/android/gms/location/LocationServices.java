/* Stand-in for Google Play services' LocationServices (location services are not on these machines). */
package com.google.android.gms.location;

public class LocationServices {
	public static final Object API = new Object();
	public static final GeofencingApi GeofencingApi = new GeofencingApi();
}
