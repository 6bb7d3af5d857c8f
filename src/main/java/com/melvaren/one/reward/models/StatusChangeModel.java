package com.melvaren.one.reward.models;

import org.json.JSONObject;

/** Wraps its part of the reward response JSON. */
public class StatusChangeModel {
	private JSONObject _obj;

	public StatusChangeModel(JSONObject rawData) {
		_obj = rawData;
	}

	public JSONObject getObj() {
		return _obj;
	}
}
