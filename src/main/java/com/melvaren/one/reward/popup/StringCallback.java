package com.melvaren.one.reward.popup;

/** Receives what the popup passes to the app: the page's data and the popup's events. */
public interface StringCallback {
	void pass(String data);
}
