/*
 * Models a circular geographic region that is read from and written to JSON objects using the same
 * key constants, and turns it into a Play Services Geofence. createFromJSON reads one object and
 * returns null when a required key fails. parseRegionsListFromJson applies createFromJSON to each
 * array element and keeps only the non-null results. The constructor supplies a default name when
 * the given one is blank.
 */
package com.melrerel.geo.model;

import com.melrerel.utils.Utils;
import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Region {
	public static final String ID = "id"; public final long id;
	public static final String LAT = "lat"; public final double lat;
	public static final String LON = "lng"; public final double lon;
	public static final String RADIUS = "radius"; public final long radius;
	public static final String NAME = "name"; public final String name;

	/**
	 * Returns null instead of throwing when id, lat, lng or radius is missing or not numeric. The
	 * name key is optional; optString gives an empty string when it is absent, and the constructor
	 * then replaces it.
	 */
	public static Region createFromJSON(JSONObject data) {
		Region ret = null;
		try {
			long id = data.getLong(ID);
			double lat = data.getDouble(LAT);
			double lon = data.getDouble(LON);
			long radius = data.getLong(RADIUS);
			String name = data.optString(NAME);

			ret = new Region(id, lat, lon, radius, name);
		} catch(Exception e) {
			Utils.DebugException(e);
		}
		return ret;
	}
	
	/**
	 * The request id is the region id in decimal, so geofence events can be matched back to
	 * regions by id. The geofence fires on both enter and exit and never expires.
	 */
	public Geofence toGeofence() {
		return new Geofence.Builder()
		 .setRequestId(String.valueOf(id))
		 .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
		 .setCircularRegion(lat, lon, radius)
		 .setExpirationDuration(Geofence.NEVER_EXPIRE)
		 .build();
	}
	
	 public Region(long id, double lat, double lon, long radius, String name) {
		this.id = id;
		this.lat = lat;
		this.lon = lon;
		this.radius = radius;
		// For example, id 42 with a null or empty name gets the name "region_42".
		this.name = ((name == null) || "".equals(name) ? "region_" + this.id : name);
	}

	 @Override
	 public String toString() {
		return toJson().toString();
	}

	 /**
	  * Returns null when a put fails, for example for a NaN or infinite coordinate, which
	  * JSONObject rejects.
	  */
	 public JSONObject toJson() {
		try {
			JSONObject json = new JSONObject();
			json.put(ID, id);
			json.put(LAT, lat);
			json.put(LON, lon);
			json.put(RADIUS, radius);
			json.put(NAME, name);
			return json;
		} 
		catch(JSONException e) {
			Utils.Warn("Cannot create JSON representation of GeoData");
			return null;
		}
	}
	 /**
	  * Elements that are not objects, or that createFromJSON cannot read, are skipped, so the list
	  * can be shorter than the array. An empty array gives an empty list.
	  */
	 public static List<Region> parseRegionsListFromJson(JSONArray jResultlist){
			
			ArrayList<Region> arrayOfRegions = new ArrayList<Region>();
			
			
			int numofRegions = jResultlist.length();
	    	
	        for (int i = 0; i < numofRegions; i++) {
	        	
	        	try {
	        		JSONObject json_data = jResultlist.getJSONObject(i);
	        		Region currentRegion = createFromJSON(json_data);
	        		if (currentRegion != null) {
	        			arrayOfRegions.add(currentRegion);
	        		}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        
	        }
			
			
			return arrayOfRegions;
		}
}
