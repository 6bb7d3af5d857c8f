package com.melrerel.geo;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.melrerel.geo.model.Region;
import com.melrerel.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * This service manages geo regions:
 * retrieves regions to be monitored from Melrerel server and registers them to GooglePlay Services's geofencing api.
 *
 */
public class MelrerelGeofencingManager extends IntentService implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		ResultCallback<Status>{

	public static final String TAG = MelrerelGeofencingManager.class.getSimpleName();
	public static final String GEOFENCE_TAG = "apx_geofence_";

	/**
	 * 3 days in milliseconds: 3 * 24 * 60 * 60 * 1000 = 259,200,000. This is evaluated in int
	 * arithmetic and fits below Integer.MAX_VALUE (about 2.1e9), so it does not overflow.
	 */
	private static final long GEODATA_MAX_VALID_AGE_MILLIS = 3 * 24 * 60 * 60 * 1000; // 3 days
	private static final String STOP_REQUEST_FLAG = "MelrerelGeofencingManager.STOP_REQUEST_FLAG";
	static final String BOOT_COMPLETE = "MelrerelGeofencingManager.BOOT_COMPLETE";

	private GoogleApiClient mGoogleApiClient;

	public MelrerelGeofencingManager() {
		super(TAG);
	}

	/**
	 * This stores the given Geofence callback class name in the local geo DB and checks if geofences need to be updated.
	 * @param geoEventsListenerServiceClass The Service to be called on Geo event occour. This Service should accept intent with String extra key Geo_Data
	 */
	public static boolean startGeofencing(Context context, Class<? extends AbsGeofenceIntentService> geoEventsListenerServiceClass) {

		if (geoEventsListenerServiceClass != null) {
			String callbackClassName = geoEventsListenerServiceClass.getCanonicalName();
			// getClientCallbackClass() reads it back when a transition is broadcast.
			GeoDataDb.getInstance(context).setClientCallbackClass(callbackClassName);
		}

		return startGeofencing(context);
	}

	public static boolean startGeofencing(Context context) {
		boolean result = false;

		// Without the permission nothing is started and false is returned. In both other branches
		// true is returned, even if no service is started.
		if (!isGeoPermissionsGranted(context)) {
			Utils.Error("Cannot start Geofencing Service, Permission ACCESS_FINE_LOCATION missing");
		} else if (isRegionsDataTooOld(context)) {
			// regions data is too old, request new data from server:
			Intent startMonitoringIntent = new Intent(context, MelrerelGeofencingManager.class);
			// Only starts the service. The server call and the geofence registration happen later
			// on the IntentService worker thread.
			context.startService(startMonitoringIntent);
			result = true;
		} else {
			// regions data is OK, nothing needs to be done:
			Utils.Debug("geofencing update is not needed");
			result = true;
		}

		return result;
	}

	public static void stopGeofencing(Context context) {
		Intent stopMonitoringIntent = new Intent(context, MelrerelGeofencingManager.class);
		stopMonitoringIntent.putExtra(STOP_REQUEST_FLAG, true);
		context.startService(stopMonitoringIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		GeoDataDb geoDataDb = GeoDataDb.getInstance(this);
		String action = intent.getAction();
		// After a reboot, regions are re-registered from the local DB without calling the server.
		// A stored version of 0 means nothing was loaded, or geofencing was stopped, so nothing is
		// restored.
		if (BOOT_COMPLETE.equals(action)) {
			// re-start geofencing:
			final int lastLoadedVersion = geoDataDb.getGeoVersion();
			if (lastLoadedVersion > 0) {
				final List<Region> regions = geoDataDb.getRegions();
				monitorRegions(regions, lastLoadedVersion);
			}
		} else {

			boolean isStopRequest = intent.getBooleanExtra(STOP_REQUEST_FLAG, false);
			if (isStopRequest) {
				// remove active geo regions and clear database:
				geoDataDb.setGeoVersion(0);
				geoDataDb.setGeoDataUpdateDate(new Date(0));
				clearMonitoredRegions();
			} else {
				// start geofencing:
				final int lastLoadedVersion = geoDataDb.getGeoVersion();
				GeoFencingAPI.RegionsData regionsData = GeoFencingAPI.getRegions(lastLoadedVersion);
				if (regionsData != null) {
					geoDataDb.setGeoDataUpdateDate(new Date());
				}
				// Null means the request or the response was invalid. Regions are replaced only
				// when the server reports a strictly newer version, so an equal or older version
				// changes nothing.
				if (regionsData != null && regionsData.version > lastLoadedVersion) {
					updateRegions(regionsData.regions, regionsData.version);
					Log.d(TAG, "geofences registered");
				}
			}
		}
	}

	private void updateRegions(List<Region> regions, int version) {
		// Removes the old geofences first, so regions dropped on the server stop being monitored.
		clearMonitoredRegions();
		monitorRegions(regions, version);
	}

	private void clearMonitoredRegions() {
		ConnectionResult connectionResult = connectToGoogleApiClient();

		if (connectionResult.isSuccess()) {
			// Removal is matched by the PendingIntent from getGeofenceIntentService(). It
			// therefore covers every geofence added through monitorRegions().
			LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, getGeofenceIntentService());

			// delete values from DB:
			GeoDataDb geoData = GeoDataDb.getInstance(this);
			// Null removes the stored key, so getRegions() then returns an empty list.
			geoData.setRegions(null);
			geoData.setGeoVersion(0);
		} else {
			Log.e(TAG, "failed removing geofences");
		}

	}

	private static boolean isGeoPermissionsGranted(Context context) {
		String pkgName = context.getPackageName();
		String fineLocation = "android.permission.ACCESS_FINE_LOCATION";
		int permissionCode = context.getPackageManager().checkPermission(fineLocation, pkgName);
		return permissionCode == PackageManager.PERMISSION_GRANTED;
	}

	private static boolean isRegionsDataTooOld(Context context) {
		// With nothing stored the date is the epoch, so the first check always counts as too old.
		Date updateDate =  GeoDataDb.getInstance(context).getGeoDataUpdateDate();
		Date now = Calendar.getInstance().getTime();
		return now.getTime() - updateDate.getTime() > GEODATA_MAX_VALID_AGE_MILLIS;
	}

	private void monitorRegions(List<Region> regions, int version) {
		ConnectionResult connectionResult = connectToGoogleApiClient();

		if (connectionResult.isSuccess()) {
			List<Geofence> geoFencesList = new ArrayList<>();
			for (Region region : regions) {
				Geofence geoFence = region.toGeofence();
				geoFencesList.add(geoFence);
			}

			// An empty list adds nothing, since location services refuse a request without geofences.
			if (!geoFencesList.isEmpty()) {
				GeofencingRequest request = buildGeofencingRequest(geoFencesList);

				// Transition notifications are delivered to GeofenceTransitionsIntentService through this PendingIntent,
				// so location services can reuse it as often as needed.
				PendingIntent pendingIntent = getGeofenceIntentService();
				// The add result arrives asynchronously in onResult() and is only logged. Regions and
				// version are saved below whatever that result turns out to be.
				LocationServices.GeofencingApi
						.addGeofences(mGoogleApiClient, request, pendingIntent)
						.setResultCallback(this);
			}

			// save regions in local DB:
			GeoDataDb geoData = GeoDataDb.getInstance(this);
			geoData.setRegions(regions);
			geoData.setGeoVersion(version);

		} else {
			Log.e(TAG, "cannot connect to play services. error code: " + connectionResult.getErrorCode());
		}
	}

	private PendingIntent getGeofenceIntentService() {
		Intent intent = new Intent(this, GeofenceTransitionsIntentService.class);
		// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call.
		// That is what lets removeGeofences() match the one used by addGeofences().
		return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private GeofencingRequest buildGeofencingRequest(List<Geofence> list) {
		GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
		builder.addGeofences(list);
		// Trigger an enter event right away if the device is already inside a geofence when it is added.
		builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

		Log.d(TAG, "getGeofencingRequest , GeoFences size :" + list.size());

		return builder.build();
	}

	/**
	 * Each call builds a new client and replaces mGoogleApiClient. blockingConnect() may not run
	 * on the main thread; here it runs on the IntentService worker thread.
	 */
	private ConnectionResult connectToGoogleApiClient() {

		Log.i(TAG, "buildGoogleApiClient called");
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();

		// synchronous call - blocks until connected:
		return mGoogleApiClient.blockingConnect();
	}


	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.w(TAG, "Play Services connection failed: " + result.toString());
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.w(TAG, "Play Services connected");
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d(TAG, "Play Services connection suspended: " + cause);
	}

	@Override
	public void onResult(Status result) {
		Log.d(TAG, "Geofence Request StatusCodes: " + GeofenceStatusCodes.getStatusCodeString(result.getStatusCode()));
	}


}
