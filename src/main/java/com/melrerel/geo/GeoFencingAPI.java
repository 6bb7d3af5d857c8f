/*
 * Builds JSON requests for two server actions, sends them through the MelrerelManager client, and
 * accepts a response only when its metadata object carries error set to false. getRegions sends
 * the app id and the caller's current geo version, then parses payload.get_regions into a
 * RegionsData holding the region list and the server's version. reportRegionCrossing wraps a
 * status datagram under actions.region_status. Both methods return null when the response is
 * rejected or a JSON step fails, so callers must check for null.
 */
package com.melrerel.geo;

import android.util.Log;

import com.melrerel.MelrerelManager;
import com.melrerel.geo.model.Region;
import com.melrerel.geo.model.RegionStatusDatagram;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is going to hold global communication methods as it will use the Melrerel Server Client.
 * Will not interfere with other methods/actions offered by the client.
 * For now this interface includes 2 actions: get regions and report region status.
 * */
public class GeoFencingAPI {

	public static final String GeoFencingAPI_TAG = GeoFencingAPI.class.getSimpleName();
	public static final String GEO_VERSION_PREFS_KEY = "geoVersion";

	public static final String GEO_CONF = "geo_conf";
	public static final String CONF_VERSION_KEY = "version";

	public static final String GEO_GET_REGIONS = "get_regions";
	public static final String APP_ID_KEY = "application_id";

	/**
	 * Request shape: {"actions":{"get_regions":{"application_id":<app
	 * id>,"version":currentGeoVersion}},"key":<device id>}; the result stays null on a JSON error,
	 * a rejected response or a payload that cannot be parsed.
	 */
	public static RegionsData getRegions(int currentGeoVersion) {

		RegionsData regionsData = null;
		try {
			JSONObject actionsJSONObject = new JSONObject();
			JSONObject getRegionsJSONObjectWrapper = new JSONObject();
			JSONObject getRegionsJSONObject = new JSONObject();
			getRegionsJSONObject.put(APP_ID_KEY, MelrerelManager.getAppId_V3()).put(CONF_VERSION_KEY, currentGeoVersion);
			actionsJSONObject.put(GEO_GET_REGIONS, getRegionsJSONObject);
			getRegionsJSONObjectWrapper.put("actions", actionsJSONObject);
			getRegionsJSONObjectWrapper.put("key", MelrerelManager.getDeviceID());

			Log.d(GeoFencingAPI_TAG, "getRegions() Called : " + getRegionsJSONObjectWrapper.toString());

			JSONObject responseFromServer = MelrerelManager.getClient().call_V3(getRegionsJSONObjectWrapper);

			Log.d(GeoFencingAPI_TAG, "getRegions() responseFromServer : " + responseFromServer);

			// responseIsValid already returns false for a null response, so no separate null check
			// is needed here.
			if (responseIsValid(responseFromServer)) {
				regionsData = getRegionsFromPayload(responseFromServer);
			} else {
				Log.w(GeoFencingAPI_TAG, "bad regions data");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return regionsData;
	}

	/**
	 * Request shape: {"actions":{"region_status":<datagram JSON>},"key":<device id>}; the raw
	 * server response is returned only when it passes responseIsValid, otherwise null.
	 */
	public static JSONObject reportRegionCrossing(RegionStatusDatagram statusObject, boolean didEnter) {


		JSONObject result = null;
		JSONObject innerRegionStatusJSONObject;
		JSONObject regionStatusJSONObject = new JSONObject();


		innerRegionStatusJSONObject = statusObject.toJson();

		JSONObject responseFromServer;

		try {

			JSONObject regionStatusWrapperJSONObject = new JSONObject();
			regionStatusJSONObject.put("region_status", innerRegionStatusJSONObject);
			regionStatusWrapperJSONObject.put("actions",regionStatusJSONObject);
			regionStatusWrapperJSONObject.put("key", MelrerelManager.getDeviceID());

			Log.d(GeoFencingAPI_TAG, "Report to Server : " + regionStatusWrapperJSONObject.toString());
			responseFromServer = MelrerelManager.getClient().call_V3(regionStatusWrapperJSONObject);
			if (responseFromServer != null && responseIsValid(responseFromServer)) {
				Log.d(GeoFencingAPI_TAG, "got a correct response from server after sending Geofencing request");
				result = responseFromServer;
			} else {
				Log.d(GeoFencingAPI_TAG, "got a bad response from server after sending Geofencing request");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}


	// ============================================================================================


	public static RegionsData getRegionsFromPayload(JSONObject regionsObject) {

		// Expects payload.get_regions.regions as an array; any missing key or parse failure is
		// caught by the broad catch, leaving the result null.
		RegionsData regionsData = null;
		try {
			JSONObject payload = regionsObject.getJSONObject("payload");
			JSONObject getRegionsObject = payload.getJSONObject(GEO_GET_REGIONS);

			JSONArray regions = getRegionsObject.getJSONArray("regions");
			List<Region> regionsList = Region.parseRegionsListFromJson(regions);
			int version = getVersion(getRegionsObject);
			regionsData = new RegionsData(regionsList, version);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return regionsData;
	}

	/**
	 * Example: {"metadata":{"error":false}} gives true; {"metadata":{}} or a missing metadata
	 * object throws JSONException and gives false.
	 */
	public static boolean responseIsValid(JSONObject callResult) {
		if (callResult != null) {
			try {
				final JSONObject metaData = callResult.getJSONObject("metadata");
				if (!metaData.getBoolean("error")) {
					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	private static int getVersion(JSONObject regionsObject) {
		// optInt yields 0 when version is absent or not numeric, and 0 never exceeds a stored
		// version, so the caller then skips re-registering geofences.
		return regionsObject.optInt("version");
	}


	/**
	 * Pairs the parsed regions with the server's config version so the caller can compare versions
	 * and store both together.
	 */
	static class RegionsData {
		public final List<Region> regions;
		public final int version;

		RegionsData(List<Region> regions, int version) {
			this.regions = regions;
			this.version = version;
		}
	}
}
