/*
 * Wraps a reward response JSONObject and, while it is being built, replaces its "config",
 * "status", "statusChangeEvent", "promotions" and "exchangeRate" entries in place with model
 * objects. The getters later cast those entries back instead of parsing them again. The status and
 * promotion models also get the obsolete-API flag, which comes from "oneApiVersion".
 */
package com.melvaren.one.reward.models;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneRewardResponseModel {
	public final String TAG = "com.melvaren.one.reward.models.OneRewardResponseModel";
	private JSONObject _obj;
	public String rawData;

	/*
	 * Wraps the reward response JSON. The "config", "statusChangeEvent", "status",
	 * "promotions" and "exchangeRate" entries are replaced by their model objects.
	 */
	public OneRewardResponseModel(JSONObject rawData) throws JSONException {
		if (rawData == null) {
			return;
		}
		// The caller's own object is kept and changed, so the caller also sees the model objects
		// in it.
		_obj = rawData;

		_obj.put("config", new OneRewardConfigModel(_obj.getJSONObject("config")));

		// Putting null removes the key, so getStatusChangeEvent then gets null through opt.
		if (_obj.optJSONObject("statusChangeEvent") != null)
			_obj.put("statusChangeEvent", new StatusChangeModel(_obj.getJSONObject("statusChangeEvent")));
		else
			_obj.put("statusChangeEvent", null);
		// "oneApiVersion" must be present, because isObsoleteAPI throws without it and the
		// constructor fails.
		_obj.put("status", new StatusModel(_obj.getJSONObject("status"), this.isObsoleteAPI()));

		ArrayList<PromotionModel> promotions = new ArrayList<PromotionModel>();
		// A JSONException here, such as one from a missing "exchangeRate", is only logged. The
		// promotions parsed so far are kept, and "exchangeRate" is left unconverted.
		try {
			if (_obj.optJSONArray("promotions") != null) {
				JSONArray promotionJSONArray = _obj.getJSONArray("promotions");

				for (int index = 0; index < promotionJSONArray.length(); index++) {
					PromotionModel oneRewardPromotionModel = new PromotionModel((JSONObject) promotionJSONArray.get(index), this.isObsoleteAPI());
					promotions.add(oneRewardPromotionModel);
				}
			}

			_obj.put("exchangeRate", new ExchangeRateModel(_obj.getJSONObject("exchangeRate")));
		} catch (JSONException e) {
			Log.d(TAG, e.getMessage());
		}

		// Stored after the try block, so "promotions" holds a list, which may be empty, whenever
		// the constructor gets this far.
		_obj.put("promotions", promotions);

	}

	public long getTimestamp() throws JSONException {
		return _obj.getLong("timestamp");
	}

	public long getExpiration() throws JSONException {
		return _obj.getLong("expiration");
	}

	public OneRewardConfigModel getConfig() throws JSONException {
		return (OneRewardConfigModel) _obj.get("config");
	}

	public int getUnreadMessageCount() throws JSONException {
		// If the message object has no "unreadMessageCount", the count is 0.
		return _obj.getJSONObject("message") != null ? _obj.getJSONObject("message").optInt("unreadMessageCount", 0) : 0;
	}

	public StatusChangeModel getStatusChangeEvent() {
		return (StatusChangeModel) _obj.opt("statusChangeEvent");
	}

	public StatusModel getStatus() throws JSONException {
		return (StatusModel) _obj.get("status");
	}

	// Returns null if the promotions entry is missing or is not a list
	public ArrayList<PromotionModel> getPromotions() {
		try {
			if (_obj.get("promotions") instanceof ArrayList<?>)
				return (ArrayList<PromotionModel>) _obj.get("promotions");
		} catch (JSONException e) {
			Log.d(TAG, e.getMessage());

		}
		return null;
	}

	public ExchangeRateModel getExchangeRate() throws JSONException {
		return (ExchangeRateModel) _obj.get("exchangeRate");
	}

	public String getAPIVersion() throws JSONException {
		return _obj.getString("oneApiVersion");
	}

	/**
	 * True only for the version strings "1.0" and "1.1"; any other string gives false.
	 */
	public Boolean isObsoleteAPI() throws JSONException {
		String apiVersion = this.getAPIVersion();
		if (("1.0").equals(apiVersion) || ("1.1").equals(apiVersion))
			return true;
		else
			return false;
	}

	public JSONObject getObj() {
		return _obj;
	}
}
