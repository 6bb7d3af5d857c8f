/*
 * Handles geofence transition intents from location services. For enter and exit events it loads
 * the stored per-region inside/outside map through GeoDataDb, which also takes that class's latch
 * lock. Each triggering geofence is checked against its stored status; on a real side change a
 * server report is queued on a single-thread executor and the client's callback service, if one is
 * registered, is started. The new status is then written into the map, and saving the map at the
 * end releases the lock. Reports run later on the executor thread, which stamps the current time.
 */
package com.melrerel.geo;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.melrerel.Melrerel;
import com.melrerel.MelrerelManager;
import com.melrerel.geo.model.RegionStatusDatagram;
import com.melrerel.geo.model.RegionTransitionReport;
import com.melrerel.utils.Utils;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Listens for geofence transition changes.
 * Default (internal) implementation just report the Event
 * to Melrerel Server and fires extended optional Geo Events Listener Service
 */
public class GeofenceTransitionsIntentService extends IntentService {


	/**
	 * Also names the IntentService worker thread through super(TAG).
	 */
	protected static final String TAG = "GeofenceTransition";
	private static final String GEO_VERSION_KEY = "geoVersion";
	private static final String TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";


	/**
	 * One worker thread sends reports one at a time in submission order, off the intent-handling
	 * thread.
	 */
	private ExecutorService mNetworkRequestsQueue;

	/**
	 * Sets an identifier for this class' background thread
	 */
	public GeofenceTransitionsIntentService() {
		super(TAG);
		mNetworkRequestsQueue = Executors.newSingleThreadExecutor();

	}

	@Override
	public void onDestroy() {
		// Reports already queued are still sent; the worker thread then ends.
		mNetworkRequestsQueue.shutdown();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			onError("Geofence INTERNAL_ERROR (8)");
		} else {
			// Invalid intents are routed to onError instead of reaching handleTransition.
			GeofencingEvent event = GeofencingEvent.fromIntent(intent);
			if (event == null) {
				onError("Empty event data");
			} else if (event.hasError()) {
				onError("Bad event data, error code:" + event.getErrorCode());
			} else {
                handleTransition(event);
			}
        }
    }

	/**
	 * saveRegionsReportingMap must run after every loadRegionsReportingMap call, since only the
	 * save counts down the latch that the next load waits on.
	 */
	synchronized
	public void handleTransition(GeofencingEvent event) {

		int transition = event.getGeofenceTransition();
		Location triggeringLocation = event.getTriggeringLocation();

		Log.d(TAG, "handling transition (" + transition + "), location: " + triggeringLocation);

		// Dwell and any other transition types are only logged.
		if (transition != Geofence.GEOFENCE_TRANSITION_ENTER
				&& transition != Geofence.GEOFENCE_TRANSITION_EXIT) {
			Log.e(TAG, "unsupported transition");
		} else {
			List<Geofence> crossedGeofences = event.getTriggeringGeofences();

			if (crossedGeofences == null || crossedGeofences.size() == 0) {
				Log.e(TAG, "Error - empty geofences list");
			} else {
				boolean didEnter = transition == Geofence.GEOFENCE_TRANSITION_ENTER;
				final GeoDataDb instance = GeoDataDb.getInstance(this);
				// Blocks here if another load's lock has not yet been released by a save.
				Map<String, Boolean> regionsStatusMap = instance.loadRegionsReportingMap();


				for (Geofence geofence : crossedGeofences) {

					onGeofenceCrossed(geofence, triggeringLocation, didEnter, regionsStatusMap);
				}

				// Persists the updated statuses and releases the lock taken above.
				instance.saveRegionsReportingMap(regionsStatusMap);
			}
		}
	}

	private void onGeofenceCrossed(Geofence geofence, Location location, boolean didEnter, Map<String, Boolean> regionsStatusMap) {

		// Request ids are GEOFENCE_TAG plus the region id, e.g. "apx_geofence_42" becomes "42" and
		// then 42L.
		String regionIdString = geofence.getRequestId().replace(MelrerelGeofencingManager.GEOFENCE_TAG, "");

		Boolean regionStatus = regionsStatusMap.get(regionIdString);
		// A region with no stored status counts as outside.
		boolean isInsideRegion = regionStatus == null ? false : regionStatus;
		// geofence status can be: Cross into the region or out of the region.
		// the default status of a Geofence when is created is "out" (null here).
		// if status == null then cross in means the device end up in to region


		final long regionId = Long.parseLong(regionIdString);

		// Example: stored true (inside) with an exit event gives false != true, so it is reported;
		// stored true with another enter gives true == true, so it is only logged.
		if (didEnter != isInsideRegion) {
			// correctly changed sides (i.e - did Enter the region and was before outside it)
			reportRegionStatusToServer(regionId, didEnter, location);

			broadcastGeoEvent(regionId, didEnter, location);

		} else {
			// error -  already inside a region and happened again with same status ( inside/outside)
			Log.w(TAG, "geofence double cross");
		}

		// Updated in both branches so the map always reflects the latest event.
		regionsStatusMap.put(regionIdString, didEnter);
	}

	public void reportRegionStatusToServer(long regioId, boolean didEnter, Location location) {

		MelrerelManager.setmContext(getApplicationContext());
		// The version is read when the report is queued, not when it is sent.
		final int currentGeoVersion = GeoDataDb.getInstance(this).getGeoVersion();

		final RegionStatusReportRequest request = new RegionStatusReportRequest(regioId, didEnter, currentGeoVersion);
		mNetworkRequestsQueue.submit(request);
	}


	/**
	 * Holds only primitive values so the queued task keeps no reference to the service.
	 */
	private static class RegionStatusReportRequest implements Runnable {
		private final long regioId;
		private final boolean didEnter;
		private final int geoVersion;


		public RegionStatusReportRequest(long regioId, boolean didEnter, int geoVersion) {
			this.regioId = regioId;
			this.didEnter = didEnter;
			this.geoVersion = geoVersion;
		}

		/**
		 * The formatter is built without an explicit locale, which is the lint warning suppressed
		 * here.
		 */
		@SuppressLint("SimpleDateFormat")
		@Override
		public void run() {
			// here - save state of geo-region on server
			int cross_type = didEnter ? 0 : 1;
			final long appId = MelrerelManager.getAppId_V3();
			final String deviceAlias = Melrerel.getDeviceAlias();
			// cross_type maps enter to 0 and exit to 1; the time carries no offset, so the zone id
			// is sent separately.
			SimpleDateFormat formatter = new SimpleDateFormat(TIME_PATTERN);
			String eventTime = formatter.format(new Date());
			String timeZone = TimeZone.getDefault().getID();

			RegionStatusDatagram status = new RegionStatusDatagram(cross_type, appId, geoVersion, deviceAlias, eventTime, timeZone, regioId);
			// The response is only logged; a null result is not retried.
			JSONObject reportServerResponse = GeoFencingAPI.reportRegionCrossing(status, didEnter);

			Log.d(TAG, "Geo event report response: " + reportServerResponse);

		}
	}

	private void onError(String errorMessage) {
		Utils.Error("GeofenceTransitionGeo error: " + errorMessage);
	}

	private void broadcastGeoEvent(long regionID, boolean didEnter, Location location) {

		// The class name comes from startGeofencing in MelrerelGeofencingManager; without one, no
		// callback is started.
		final String geoClientCallbackClassName = GeoDataDb.getInstance(this).getClientCallbackClass();

		if (geoClientCallbackClassName != null) {

			RegionTransitionReport data = new RegionTransitionReport(regionID, didEnter, location);

			Intent geoCallbackIntentService = new Intent();
			// Targets the named class inside this app's own package; the Geo_Data extra carries
			// RegionTransitionReport.toString().
			geoCallbackIntentService.setClassName(this, geoClientCallbackClassName);
			String dataString = data.toString();
			geoCallbackIntentService.putExtra("Geo_Data", dataString);
			startService(geoCallbackIntentService);

			Log.d(TAG, "called client geo callback IntentService: " + geoCallbackIntentService);

		} else {
			Log.d(TAG, "no client geo callback");
		}

	}

}
