/*
 * Shows a full-screen translucent activity that hosts a WebView loading a CDN page, with its
 * settings passed through static fields and its results reported as strings to a StringCallback.
 * open must store those fields before it starts the activity, because onCreate reads them to size
 * the WebView and build the page URL. Until setWebViewAsVisible runs, the WebView stays hidden
 * behind a spinner and an X button. A 30-second timer reports a timeout and closes the popup
 * unless it is cancelled first. Finishing leads to onDestroy, which cancels the timer, reports a
 * close event and allows the next open.
 */
package com.melvaren.one.reward.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("SetJavaScriptEnabled")
public class OneRewardPopup extends Activity {
	private final static String TAG = "com.melvaren.one.reward.popup.OneRewardPopup";
	private Timer _timer;

	private static float _margins;
	private static float _aspectRatio;

	/**
	 * Set at the end of onCreate so that the static close method can reach the running popup.
	 */
	private static OneRewardPopup instance = null;
	private static String _cdnWebsiteUrl;
	private static String _oneRewardUrl;
	private static String _userId;
	private static String _sessionId;
	private static String _appKey;
	private static String _currency;
	private static String 	_platform;
	private static String _deeplink;
	private static StringCallback _onDataFromPopup;

	private JSInterface _jsInterface;
	private WebView _webView;
	private ProgressBar _spinner;
	private RelativeLayout _relativeLayout;
	private Button _xButton;
	/**
	 * Set in onCreate and cleared in onDestroy; open does nothing while it is true.
	 */
	private static boolean isShowing = false;

	public final static void open(Activity activity,
				      float margins,
				      float aspectRatio,
				      String cdnWebsiteUrl,
				      String oneRewardUrl,
				      String appKey,
				      String userId,
                      			      String sessionId,
                      			      String currency,
                      			      String platform,
                      			      String deeplink,
				      StringCallback onDataFromPopup) {
		Log.d(TAG, " open: " + cdnWebsiteUrl + " " + appKey + " " + userId + " " + currency + " " + deeplink);
		if (!isShowing) {
			Log.d(TAG, " open - isShowing");
			_margins = margins;
			_aspectRatio = aspectRatio;
			_cdnWebsiteUrl = cdnWebsiteUrl;
			_userId = userId;
			_sessionId = sessionId;
			_oneRewardUrl = oneRewardUrl;
			_appKey = appKey;
			_currency = currency;
			_platform = platform;
			_onDataFromPopup = onDataFromPopup;
			_deeplink = deeplink;

			Intent intent = new Intent(activity, OneRewardPopup.class);
			activity.startActivity(intent);
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		isShowing = true;

		// Report a timeout and close after 30 seconds unless the timer is cancelled first
		_timer = new Timer();
		// The task runs on the timer's own thread. The finish call then leads to onDestroy, so a
		// timeout is followed by a close event.
		_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				//Timer expired
				onDataFromPopup("OneRewardPopupEvent.timeout");
				finish();
			}
		}, 30000);


		//Create semi-transparent layout:
		_relativeLayout = new RelativeLayout(this);
		// ARGB colour: black at alpha 0xc0, which is about 75 percent opaque.
		_relativeLayout.setBackgroundColor(0xc0000000);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		setContentView(_relativeLayout, params);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float deviceHeight = dm.heightPixels;
		float deviceWidth = dm.widthPixels;
		float screenHorizontal = 0.0f;
		float screenVertical = 0.0f;

		// The short and long screen sides are taken whatever the orientation, so the test compares
		// long/short against _aspectRatio.
		float deviceWidthInRealAspectRation = Math.min(deviceWidth, deviceHeight);
		float deviceHeightInRealAspectRation = Math.max(deviceWidth, deviceHeight);
		// Example: a 1080 by 1920 pixel screen with _margins 5 and _aspectRatio 1.5 gives
		// 1920/1080 ≈ 1.78 > 1.5. Then screenVertical = 54, adjWidth = 972, adjHeight = 1458 and
		// screenHorizontal = (1920 − 1458)/2 = 231.
		if (deviceHeightInRealAspectRation / deviceWidthInRealAspectRation > _aspectRatio) {
			// Use screen width
			screenVertical = deviceWidthInRealAspectRation * (_margins / 100.00f);
			float adjWidth = deviceWidthInRealAspectRation - screenVertical * 2;
			float adjHeight = adjWidth * _aspectRatio;
			screenHorizontal = (deviceHeightInRealAspectRation - adjHeight) / 2.0f;
		}
		else {
			// Use screen height
			screenHorizontal = (deviceWidthInRealAspectRation * (_margins / 100.00f));
			// Example: a 1080 by 1920 pixel screen with _margins 5 and _aspectRatio 2.0 gives 1.78
			// ≤ 2. Then screenHorizontal = 54, adjHeight = 1812, adjWidth = 906 and screenVertical
			// = (1080 − 906)/2 = 87.
			float adjHeight = deviceHeightInRealAspectRation - screenHorizontal * 2;
			float adjWidth = adjHeight / _aspectRatio;
			screenVertical = (deviceWidthInRealAspectRation - adjWidth) / 2.0f;
		}

		// Container inset by the computed margins.
		RelativeLayout marginContainer = new RelativeLayout(this);
		RelativeLayout.LayoutParams marginLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// screenHorizontal is applied to left and right, and screenVertical to top and bottom. The
		// int casts drop any fractions.
		marginLayoutParams.setMargins((int)screenHorizontal,(int)screenVertical,(int)screenHorizontal,(int)screenVertical);
		marginContainer.setLayoutParams(marginLayoutParams);
		_relativeLayout.addView(marginContainer);

		//A WebView in here:
		TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		_webView = new WebView(this);
		// Kept invisible until the page reports that it is ready.
		_webView.setVisibility(View.INVISIBLE);
		_webView.setLayoutParams(layoutParams);
		marginContainer.addView(_webView);

		WebSettings webSettings = _webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setSupportMultipleWindows(false);
		_webView.setVerticalScrollBarEnabled(false);
		_webView.setHorizontalScrollBarEnabled(false);
		_webView.setBackgroundColor(Color.TRANSPARENT);
		_webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

		_webView.setWebViewClient(new JSCustomWebViewClient());

		_jsInterface = new JSInterface(this);
		// Exposes _jsInterface to the page's scripts under the name "APP".
		_webView.addJavascriptInterface(_jsInterface, "APP");

		Log.d(TAG, " onCreate - pre webView.loadUrl: ");
		// The page receives every stored setting as a query parameter, with each value appended as
		// it was given.
		_webView.loadUrl(_cdnWebsiteUrl + "/index.html?oneRewardUrl=" + _oneRewardUrl + "&appKey=" + _appKey + "&userId=" + _userId + "&sessionId=" + _sessionId + "&currency=" + _currency + "&platform=" + _platform +"&deeplink=" + _deeplink);

		// Add an X button to the top right that closes the popup.
		RelativeLayout.LayoutParams xLayout = new RelativeLayout.LayoutParams(200,200);
		// The button is 200 by 200 pixels at the top right of the outer layout. It is added after
		// the margin container, so it draws above the WebView.
		xLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		_xButton = new Button(this);
		_xButton.setText("X");
		_xButton.setTextColor(Color.WHITE);
		_xButton.setBackgroundColor(Color.TRANSPARENT);
		_xButton.setTextSize(18);
		_xButton.setOnClickListener(buttonClickListener);
		_xButton.setLayoutParams(xLayout);
		_relativeLayout.addView(_xButton);

		// Centred over the layout while the hidden WebView loads; setWebViewAsVisible removes it.
		_spinner = new ProgressBar(this);
		RelativeLayout.LayoutParams spinnerlayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		spinnerlayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		_spinner.setLayoutParams(spinnerlayoutParams);
		_relativeLayout.addView(_spinner);

		instance = this;
	}

	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
	}

	protected void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
	}

	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		// Every path that finishes the activity ends here, so the close event is reported even
		// after a timeout. Cancelling a Timer that is already cancelled has no effect.
		cancelTimer();
		onDataFromPopup("OneRewardPopupEvent.close");
		isShowing  = false;
		super.onDestroy();
	}

	void cancelTimer() {
		// Timer.cancel ends the timer thread, so a scheduled timeout that has not yet run never
		// fires.
		_timer.cancel();
	}

	private Button.OnClickListener buttonClickListener = new Button.OnClickListener() {
		public void onClick(View v) {
			closePopup();
		}
	};

	/**
	 * Makes the WebView visible and removes the X button and the spinner.
	 */
	void setWebViewAsVisible() {
		Log.d(TAG, " setWebViewAsVisible");
		// Callers may be off the UI thread, so the view changes are posted to it. After this the
		// popup no longer offers the X button.
		runOnUiThread (new Runnable() {
			public void run() {
				Log.d(TAG, "Setting WebView to VISIBLE");
				_webView.setVisibility(View.VISIBLE);
				_relativeLayout.removeView(_xButton);
				_xButton=null;
				_relativeLayout.removeView(_spinner);
				_spinner=null;
			}
		});
	}

	/**
	 * Closes the open popup, if any. Can be called from outside of the OneRewardPopup.
	 */
	public static final void close() {
		if(instance != null) {
			instance.closePopup();
			instance = null;
		}
	}

	public void closePopup() {
		// The timer is stopped first so that the timeout event cannot follow a deliberate close.
		cancelTimer();
		finish();
	}

	void onDataFromPopup(String data) {
		Log.d(TAG, "onDataFromPopup: " + data);
		// Events are dropped without notice when open was given no callback.
		if (_onDataFromPopup != null) {
			_onDataFromPopup.pass(data);
		}
	}

	// Keeps pages from the CDN in the WebView and opens any other URL in an external viewer.
	private class JSCustomWebViewClient extends WebViewClient {

		public void onPageFinished(WebView view, String url) {
			// Asks the page to report whether it has finished loading.
			view.loadUrl("javascript:checkIfComplete(2)");
		}

		/**
		 * A URL matches when its scheme and host equal the base's, ignoring case, its port is
		 * equal (-1 on both when absent), and its path lies under the base path. Example with base
		 * path "/app": "/app" and "/app/x" match but "/apple" does not. An empty base path, or one
		 * ending in "/", works as a plain prefix.
		 */
		private boolean isCdnUrl(String url) {
			if (url == null || _cdnWebsiteUrl == null) {
				return false;
			}
			Uri target = Uri.parse(url);
			Uri base = Uri.parse(_cdnWebsiteUrl);
			if (target.getScheme() == null || !target.getScheme().equalsIgnoreCase(base.getScheme())
					|| target.getHost() == null || !target.getHost().equalsIgnoreCase(base.getHost())
					|| target.getPort() != base.getPort()) {
				return false;
			}
			String basePath = base.getPath() == null ? "" : base.getPath();
			String targetPath = target.getPath() == null ? "" : target.getPath();
			if (basePath.isEmpty() || basePath.endsWith("/")) {
				return targetPath.startsWith(basePath);
			}
			return targetPath.equals(basePath) || targetPath.startsWith(basePath + "/");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String sURL){
			Log.d(TAG, sURL);
			try {
				// The method always returns true, so the WebView never loads a link by itself. CDN
				// URLs are loaded here explicitly, and any other URL goes to an external viewer.
				if (isCdnUrl(sURL)) {
					view.loadUrl(sURL);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sURL));
					startActivity(intent);
				}
			} catch (Exception e) {
				// Failures, such as no app being able to view the URL, are only logged.
				Log.d(TAG, "Error shouldOverrideUrlLoading: url=" + sURL);
			}
			return true;
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			try {
				// Handles pages that begin loading without passing through
				// shouldOverrideUrlLoading. Non-CDN ones are sent to an external viewer, and super
				// is skipped for them.
				if (isCdnUrl(url)) {
					super.onPageStarted(view, url, favicon);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				}
			} catch (Exception e) {
				Log.d(TAG, "Error onPageStarted: url=" + url);
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			handler.cancel(); // Refuse pages with invalid SSL certificates
		}

	}
}
