package com.melvaren.one.reward.models;

import org.json.JSONObject;

/** Wraps its part of the reward response JSON. */
public class OneRewardConfigModel {
	private JSONObject _obj;

	public OneRewardConfigModel(JSONObject rawData) {
		_obj = rawData;
	}

	public JSONObject getObj() {
		return _obj;
	}
}
