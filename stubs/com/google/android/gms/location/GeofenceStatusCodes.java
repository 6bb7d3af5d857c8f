/* Stand-in for Google Play services' GeofenceStatusCodes (location services are not on these machines). */
package com.google.android.gms.location;

public class GeofenceStatusCodes {
	public static final int SUCCESS = 0;

	public static String getStatusCodeString(int statusCode) {
		return statusCode == SUCCESS ? "SUCCESS" : "status code " + statusCode;
	}
}
