/*
 * An immutable record of one region crossing. toJson writes each field under the key constant
 * declared on the same line, producing the "region_status" body.
 */
package com.melrerel.geo.model;

import com.melrerel.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/** One region crossing, sent to the server as the body of the "region_status" action. */
public class RegionStatusDatagram {
	public static final String CROSS_TYPE = "cross_type"; public final int crossType;
	public static final String APP_ID = "application_id"; public final long appId;
	public static final String GEO_VERSION = "version"; public final int geoVersion;
	public static final String DEVICE_ALIAS = "device_alias"; public final String deviceAlias;
	public static final String EVENT_TIME = "event_time"; public final String eventTime;
	public static final String TIME_ZONE = "time_zone"; public final String timeZone;
	public static final String REGION_ID = "region_id"; public final long regionId;

	public RegionStatusDatagram(int crossType, long appId, int geoVersion, String deviceAlias, String eventTime, String timeZone, long regionId) {
		this.crossType = crossType;
		this.appId = appId;
		this.geoVersion = geoVersion;
		this.deviceAlias = deviceAlias;
		this.eventTime = eventTime;
		this.timeZone = timeZone;
		this.regionId = regionId;
	}

	/**
	 * Returns null on a JSONException, so callers must check for it. A null deviceAlias, eventTime
	 * or timeZone is left out, because org.json's put removes a key whose value is null.
	 */
	public JSONObject toJson() {
		try {
			JSONObject json = new JSONObject();
			json.put(CROSS_TYPE, crossType);
			json.put(APP_ID, appId);
			json.put(GEO_VERSION, geoVersion);
			json.put(DEVICE_ALIAS, deviceAlias);
			json.put(EVENT_TIME, eventTime);
			json.put(TIME_ZONE, timeZone);
			json.put(REGION_ID, regionId);
			return json;
		} catch (JSONException e) {
			Utils.Warn("Cannot create JSON representation of region status");
			return null;
		}
	}
}
