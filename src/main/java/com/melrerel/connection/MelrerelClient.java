package com.melrerel.connection;

import com.melrerel.MelrerelManager;
import com.melrerel.exceptions.MelrerelClientException;
import com.melrerel.geo.GeoFencingAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client of the push server: each call sends one action in the shape
 * {"actions":{name:{...}},"key":deviceId} and reads the action's part of the reply's payload.
 */
public class MelrerelClient extends JSONServerClient {

	/**
	 * Registers this device with the push token ("" for none) and keeps the application id and API
	 * url of the reply. False when the server refused it.
	 */
	public boolean registerDevice_V3(String pushToken) throws MelrerelClientException {
		try {
			JSONObject payload = send("register_device", new JSONObject().put("pushToken", pushToken));
			if (payload == null) {
				return false;
			}
			MelrerelManager.getSharedPreferences().edit()
					.putLong(MelrerelManager.APP_ID_PREFS_KEY, payload.getLong("application_id"))
					.putString(MelrerelManager.CLIENT_API_URL_PREFS_KEY, payload.getString("api_url"))
					.putString(MelrerelManager.PUSH_TOKEN_PREFS_KEY, pushToken)
					.commit();
			return true;
		} catch (JSONException e) {
			throw new MelrerelClientException("bad register_device reply: " + e.getMessage());
		}
	}

	/** Sends the device's attributes; a sent "pushToken" is kept as the known token. */
	public boolean setAttributesJSON(JSONObject attributes) throws MelrerelClientException {
		if (send("set_attributes", attributes) == null) {
			return false;
		}
		if (attributes.has("pushToken")) {
			MelrerelManager.getSharedPreferences().edit()
					.putString(MelrerelManager.PUSH_TOKEN_PREFS_KEY, attributes.optString("pushToken"))
					.commit();
		}
		return true;
	}

	public boolean reportDevicePushOpen_V3(long messageId) throws MelrerelClientException, JSONException {
		JSONObject pushOpen = new JSONObject().put("application_id", MelrerelManager.getAppId_V3()).put("message_id", messageId);
		return send("push_open", pushOpen) != null;
	}

	/**
	 * @return the action's payload of a good reply ({} when it has none), null when the reply has
	 *         an error
	 * @throws MelrerelClientException when no reply came
	 */
	private JSONObject send(String action, JSONObject body) throws MelrerelClientException {
		JSONObject reply;
		try {
			JSONObject request = new JSONObject()
					.put("actions", new JSONObject().put(action, body))
					.put("key", MelrerelManager.getDeviceID());
			reply = call_V3(request);
		} catch (JSONException e) {
			throw new MelrerelClientException("cannot build " + action + " request: " + e.getMessage());
		}
		if (reply == null) {
			throw new MelrerelClientException("no reply from server for " + action);
		}
		if (!GeoFencingAPI.responseIsValid(reply)) {
			return null;
		}
		JSONObject payload = reply.optJSONObject("payload");
		JSONObject result = payload == null ? null : payload.optJSONObject(action);
		return result == null ? new JSONObject() : result;
	}
}
