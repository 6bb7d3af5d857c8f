package com.melrerel.geo.model;

import android.location.Location;

import com.melrerel.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/** A region crossing as the app receives it: toString() is the JSON of the Geo_Data extra. */
public class RegionTransitionReport {
	public static final String REGION_ID = "region_id"; public final long regionId;
	public static final String DID_ENTER = "did_enter"; public final boolean didEnter;
	public static final String LAT = "lat";
	public static final String LON = "lng"; public final Location location;

	public RegionTransitionReport(long regionId, boolean didEnter, Location location) {
		this.regionId = regionId;
		this.didEnter = didEnter;
		this.location = location;
	}

	@Override
	public String toString() {
		return String.valueOf(toJson());
	}

	/** The location's lat and lng are left out when no location came with the crossing. */
	public JSONObject toJson() {
		try {
			JSONObject json = new JSONObject();
			json.put(REGION_ID, regionId);
			json.put(DID_ENTER, didEnter);
			if (location != null) {
				json.put(LAT, location.getLatitude());
				json.put(LON, location.getLongitude());
			}
			return json;
		} catch (JSONException e) {
			Utils.Warn("Cannot create JSON representation of region transition");
			return null;
		}
	}
}
