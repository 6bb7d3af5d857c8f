package com.melvaren.one.reward.popup;

import android.webkit.JavascriptInterface;

/** The bridge the popup's page reaches as "APP". */
public class JSInterface {
	private final OneRewardPopup _popup;

	public JSInterface(OneRewardPopup popup) {
		_popup = popup;
	}

	/** The page's answer to checkIfComplete: it has loaded, so the timeout stops and the page shows. */
	@JavascriptInterface
	public void ready() {
		_popup.cancelTimer();
		_popup.setWebViewAsVisible();
	}

	@JavascriptInterface
	public void pass(String data) {
		_popup.onDataFromPopup(data);
	}

	@JavascriptInterface
	public void close() {
		_popup.closePopup();
	}
}
