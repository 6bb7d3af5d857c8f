package com.melvaren.one.reward.models;

import org.json.JSONObject;

/** Wraps its part of the reward response JSON. */
public class ExchangeRateModel {
	private JSONObject _obj;

	public ExchangeRateModel(JSONObject rawData) {
		_obj = rawData;
	}

	public JSONObject getObj() {
		return _obj;
	}
}
