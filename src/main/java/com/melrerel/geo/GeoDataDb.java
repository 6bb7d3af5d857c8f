package com.melrerel.geo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.melrerel.geo.model.Region;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DB for geo-fencing.
 * currently this DB is just a collection of SharedPreferences
 */
public enum GeoDataDb {
	/**
	 * Enum singleton. getInstance() overwrites mContext on every call, so the most recent caller's
	 * context is the one used.
	 */
	INSTANCE;

	private static final String TAG = "GeoDataDb";
	private static final String MELREREL_GEO_PREFS = "MELREREL_GEO_PREFS";
	private static final String REGIONS_PREFS_KEY = "REGIONS_PREFS_KEY";
	private static final String GEO_DATA_UPDATE_UNIXTIME_PREFS_KEY = "GEO_DATA_UPDATE_UNIXTIME_PREFS_KEY";
	private static final String GEO_VERSION_PREFS_KEY = "GEO_VERSION_PREFS_KEY";
	private static final String REGIONS_STATUS_MAP_PREFS_KEY = "REGIONS_STATUS_MAP_PREFS_KEY";
	private static final String GEO_CALLBACK_CLASSNAME_PREFS_KEY = "GEO_CALLBACK_CLASSNAME_PREFS_KEY";

	private Context mContext;
	private CountDownLatch mMapLockedLatch;

	static GeoDataDb getInstance(Context context) {
		INSTANCE.mContext = context;
		return INSTANCE;
	}

	Date getGeoDataUpdateDate() {
		// 0 when nothing is stored, which becomes the epoch.
		final long lastUpdate = getSharedPrefs().getLong(GEO_DATA_UPDATE_UNIXTIME_PREFS_KEY, 0);
		return new Date(lastUpdate);
	}

	void setGeoDataUpdateDate(Date date) {
		SharedPreferences sharedPrefs = getSharedPrefs();
		sharedPrefs.edit().putLong(GEO_DATA_UPDATE_UNIXTIME_PREFS_KEY, date.getTime()).commit();
	}

	// ===========
	int getGeoVersion() {
		// 0 means no region set has been loaded, or it was reset by a stop request.
		return getSharedPrefs().getInt(GEO_VERSION_PREFS_KEY, 0);
	}

	void setGeoVersion(int newGeoVersion) {
		SharedPreferences sharedPrefs = getSharedPrefs();
		// commit() writes synchronously before returning.
		sharedPrefs.edit().putInt(GEO_VERSION_PREFS_KEY, newGeoVersion).commit();
	}

	// ===========

	List<Region> getRegions() {
		// regions list represented in shared preferences as JSONArray string:
		final String regionsJsonString = getSharedPrefs().getString(REGIONS_PREFS_KEY, "[]");
		List<Region> list;

		try {
			JSONArray regionsJson = new JSONArray(regionsJsonString);
			list = Region.parseRegionsListFromJson(regionsJson);
		} catch (JSONException e) {
			e.printStackTrace();
			list = new ArrayList<>();
		}
		return list;
	}

	void setRegions(List<Region> regions) {
		SharedPreferences.Editor editor = getSharedPrefs().edit();
		if (regions == null) {
			// Null clears the key instead of storing an empty array.
			editor.remove(REGIONS_PREFS_KEY).commit();
		} else {
			JSONArray regionsJson = new JSONArray();
			for (Region region : regions) {
				regionsJson.put(region.toJson());
			}
			editor.putString(REGIONS_PREFS_KEY, regionsJson.toString()).commit();
		}
	}

	/**
	 * Saves regions-in-out status to local storage and releases the lock taken by loadRegionsReportingMap().
	 * @param map The regions status map ( t/f - inside/outside)
	 */
	void saveRegionsReportingMap(Map<String, Boolean> map) {
		// Called without a preceding load, the save still persists the map; only the warning is
		// logged.
		if (mMapLockedLatch == null) {
			Log.w(TAG, "saving regions map,but no lock!");
		}

		// persist values:
		SharedPreferences sp = getSharedPrefs();
		JSONObject jsonObject = new JSONObject(map);
		String jsonString = jsonObject.toString();

		SharedPreferences.Editor editor = sp.edit();
		editor.putString(REGIONS_STATUS_MAP_PREFS_KEY, jsonString);
		editor.commit();
		// this also makes sure local storage values are flushed to disk/

		// "release lock", only after the commit, so a waiting load reads this map
		final CountDownLatch latch = mMapLockedLatch;
		mMapLockedLatch = null;
		// This method is not synchronized. It can therefore release a thread blocked in await()
		// inside the synchronized loadRegionsReportingMap().
		if (latch != null) {
			latch.countDown();
		}
	}

	/**
	 * This method gets the regions reporting map from local storage.
	 * Important: This method uses a "lock". Any call to loadRegionsReportingMap() must be followed by a call to saveRegionsReportingMap(),
	 * 				or the lock will be held forever!
	 * @return The regions status map ( t/f - inside/outside) or an empty map if nothing was saved before / internal error found
	 */
	synchronized
	Map<String, Boolean> loadRegionsReportingMap() {

		// our hack "lock" to prevent concurrency problems writing to same shared preference value from several threads:
		if (mMapLockedLatch != null) {
			try {
				mMapLockedLatch.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// The lock is now held until saveRegionsReportingMap() is called.
		mMapLockedLatch = new CountDownLatch(1);
		// --------------------------------------------------------------------------------------------------


		Map<String, Boolean> outputMap = new HashMap<>();
		SharedPreferences sharedPrefs = getSharedPrefs();
		try {
			String jsonString = sharedPrefs.getString(REGIONS_STATUS_MAP_PREFS_KEY, "{}");
			JSONObject jsonObject = new JSONObject(jsonString);
			Iterator<String> keysItr = jsonObject.keys();
			while(keysItr.hasNext()) {
				String key = keysItr.next();
				// A stored value that is not a Boolean throws ClassCastException. The catch below
				// then returns the entries read so far.
				Boolean value = (Boolean) jsonObject.get(key);
				outputMap.put(key, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return outputMap;
	}

	// ================================================ private:

	/**
	 * use MODE_MULTI_PROCESS, so other processes can share values without our help (at a price of performance)
	 */
	private SharedPreferences getSharedPrefs() {
		return mContext.getSharedPreferences(MELREREL_GEO_PREFS, Context.MODE_MULTI_PROCESS);
	}

	// ================================================

	String getClientCallbackClass() {
		// Null when no callback class was given to startGeofencing().
		return getSharedPrefs().getString(GEO_CALLBACK_CLASSNAME_PREFS_KEY, null);
	}

	void setClientCallbackClass(String geoCallbackClassname) {
		SharedPreferences sharedPrefs = getSharedPrefs();
		sharedPrefs.edit().putString(GEO_CALLBACK_CLASSNAME_PREFS_KEY, geoCallbackClassname).commit();

	}
}
