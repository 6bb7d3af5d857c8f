package com.melvaren.one.reward.models;

import org.json.JSONObject;

/** Wraps its part of the reward response JSON, with whether the response's API version is obsolete. */
public class StatusModel {
	private JSONObject _obj;
	private Boolean _isObsoleteAPI;

	public StatusModel(JSONObject rawData, Boolean isObsoleteAPI) {
		_obj = rawData;
		_isObsoleteAPI = isObsoleteAPI;
	}

	public JSONObject getObj() {
		return _obj;
	}

	public Boolean isObsoleteAPI() {
		return _isObsoleteAPI;
	}
}
