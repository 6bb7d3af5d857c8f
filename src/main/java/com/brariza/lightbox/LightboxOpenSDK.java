/*
 * Reports app lifecycle and usage events to a remote HTTP endpoint. A single lazily created
 * instance holds the app key, application context and advertising-id state, so initialize must run
 * first: each public reporting method only logs an error while the context is null. Each report
 * builds form fields on an AsyncTask background thread (key, timestamps, install time, android id,
 * and either the advertising id or a True DoNotTrack flag) and posts them through sendReport.
 * sessionOpen and sessionClose count open activities and delay the close report by one second, so
 * moving between activities yields no close/open pair.
 */
package com.brariza.lightbox;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LightboxOpenSDK {

	private final String TAG = this.getClass().getSimpleName(); 

	/**
	 * Sent as the "appSecret" field of every report.
	 */
	private String _lightboxAppKey;
	
	/**
	 * Null means not looked up yet, "" means the lookup failed, anything else is the id set by
	 * initialize or getAdvertisingId.
	 */
	private String _advertisingId = null;
	/**
	 * When true the advertising id is withheld and DoNotTrack is sent as True.
	 */
	private Boolean _isLimitAdTrackingEnabled = false;
	
	private Context _context = null;
	private static String API_VERSION = "1.3";
	/**
	 * Base address; each report appends a path and the package name, e.g. base + "event/SO/" +
	 * package.
	 */
	private static String HTTPS_URL = "https://api.lightbox.mobi/dist/" + API_VERSION + "/";
	
	/**
	 * sessionOpen calls not yet matched by sessionClose; clamped so it never drops below 0.
	 */
	private int _activitiesActiveCount = 0;
	private Timer _activitiesTimer;
	private TimerTask _activitiesTimerTask;
	/**
	 * Set by sessionOpen and cleared only when the delayed close task runs; together with a zero
	 * count it decides whether a new session-open report is sent.
	 */
	private boolean _isInForeground = false;

	
	/**
	 * The instance is created on the first getInstance call through class initialization, which
	 * the JVM performs once.
	 */
	private static class LazyHolder {
		private static final LightboxOpenSDK INSTANCE = new LightboxOpenSDK();
	}

	public static LightboxOpenSDK getInstance() {
		return LazyHolder.INSTANCE;
	}

	private LightboxOpenSDK() {
	}

	public void initialize(final Context ctx, final String applicationKey) {
		initialize(ctx, applicationKey, null);
	}
	
	/**
	 * A non-null advertisingId skips the later lookup and forces limit-tracking off; with null the
	 * background task looks the id up itself.
	 */
	public void initialize(final Context ctx, final String applicationKey, final String advertisingId) { // execute init
		_context = ctx.getApplicationContext();
		_lightboxAppKey = applicationKey;
		
		_advertisingId = advertisingId;
		if(_advertisingId != null) {
			Log.i(TAG, "Received advertising id from the client of the lightbox Open SDK");
			_isLimitAdTrackingEnabled = false;
		}
		
		if (_context == null) {
			Log.e(TAG, "No Context set! Please call 'initWithParams' before calling this method");
		} else {
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(final Void... params) {
					final Context context = _context;

					try {
						// 14 is only the initial capacity; the list grows past it if needed.
						final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(14);
						nameValuePairs.add(new BasicNameValuePair("appSecret",_lightboxAppKey));
						nameValuePairs.add(new BasicNameValuePair("installTime", Long.toString(getInstallTime(context))));
						// connectedToWiFi ?
						final Boolean isConnectedToWifi = isConnectedToWifi(context); 
						// isConnectedToWifi returns null without the Wi-Fi state permission, and
						// then the field is left out entirely.
						if(isConnectedToWifi != null){
							nameValuePairs.add(new BasicNameValuePair("isConnectedToWifi", Boolean.toString(isConnectedToWifi)));
						}
						nameValuePairs.add(new BasicNameValuePair("deviceBrand", android.os.Build.BRAND));
						nameValuePairs.add(new BasicNameValuePair("deviceIndustrialDesign", android.os.Build.DEVICE));
						nameValuePairs.add(new BasicNameValuePair("deviceFingerPrint", android.os.Build.FINGERPRINT));
						nameValuePairs.add(new BasicNameValuePair("deviceBootLoader", android.os.Build.BOOTLOADER));
						nameValuePairs.add(new BasicNameValuePair("deviceModel", android.os.Build.MODEL));
						nameValuePairs.add(new BasicNameValuePair("deviceProduct", android.os.Build.PRODUCT));
						nameValuePairs.add(new BasicNameValuePair("deviceOS", android.os.Build.VERSION.RELEASE));
						nameValuePairs.add(new BasicNameValuePair("appVersion", getApplicationVersion(context)));
						final String androidId = getAndroidId(context);
						nameValuePairs.add(new BasicNameValuePair("androidId", androidId));
						
						// Runs on the background thread because the advertising-id lookup can
						// block; it fills _advertisingId and _isLimitAdTrackingEnabled that the
						// next line reads.
						getAdvertisingId(context);
						Log.i(TAG, "Sending... Initialization _isLimitAdTrackingEnabled = " + _isLimitAdTrackingEnabled.toString() + " _advertisingId = " + _advertisingId);
						if(!_isLimitAdTrackingEnabled && !TextUtils.isEmpty(_advertisingId)){
							nameValuePairs.add(new BasicNameValuePair("advertisingId", _advertisingId));
							nameValuePairs.add(new BasicNameValuePair("DoNotTrack", "False"));
						}
						else{
							nameValuePairs.add(new BasicNameValuePair("DoNotTrack", "True"));
						}
						
						// deviceUid and subscriberId are added only when READ_PHONE_STATE is
						// granted.
						if(hasReadPhoneState(_context)){
							TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
							nameValuePairs.add(new BasicNameValuePair("deviceUid", telephonyManager.getDeviceId()));
							nameValuePairs.add(new BasicNameValuePair("subscriberId", telephonyManager.getSubscriberId()));
						}
						
						// getReferrer clears the stored referrer, so a second initialize sends ""
						// unless a new broadcast arrived in between.
						nameValuePairs.add(new BasicNameValuePair("installReferrer", LightboxInstallReferrer.getReferrer(context)));

						Log.i(TAG, "Sending... Initialization");
						sendReport(getLightboxServerUrl() + "initialize/" + _context.getPackageName(), nameValuePairs);
					} catch (Exception e) {
						Log.e(TAG, "Unable to send Activity with message: " + e.getMessage());
					}
					return null;
				}
			}.execute();
		}
	}

	/**
	 * Cancels any pending close, then sends a session-open report only when the app is not in the
	 * foreground and no activity is counted. Example: A opens (count 0 to 1, report sent), A
	 * closes (count 0, close scheduled), B opens within one second: the timer is cancelled,
	 * _isInForeground is still true, so no report and count becomes 1.
	 */
	public void sessionOpen() {
		if (_context == null) {
			Log.e(TAG, "No Context set! Please call 'initWithParams' before calling this method");
		} else {
			// Clearing first drops a close that was scheduled less than a second ago.
			clearActivitiesTimer();

			if (!_isInForeground && _activitiesActiveCount == 0) {
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(final Void... params) {
						final Context context = _context;

						try {
							final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
							nameValuePairs.add(new BasicNameValuePair("appSecret",_lightboxAppKey));
							// Whole seconds since the epoch: 5500 ms becomes "5".
							nameValuePairs.add(new BasicNameValuePair("time", Long.toString(System.currentTimeMillis() / 1000L)));
							nameValuePairs.add(new BasicNameValuePair("type", "SO"));
							nameValuePairs.add(new BasicNameValuePair("installTime", Long.toString(getInstallTime(context))));
							final String androidId = getAndroidId(context);
							nameValuePairs.add(new BasicNameValuePair("androidId", androidId));
							getAdvertisingId(context);
							if(!_isLimitAdTrackingEnabled && !TextUtils.isEmpty(_advertisingId)){
								nameValuePairs.add(new BasicNameValuePair("advertisingId", _advertisingId));
								nameValuePairs.add(new BasicNameValuePair("DoNotTrack", "False"));
							}
							else{
								nameValuePairs.add(new BasicNameValuePair("DoNotTrack", "True"));
							}
								
							Log.i(TAG, "Sending... Session Opened");
							sendReport(getLightboxServerUrl() + "event/SO/" + _context.getPackageName(), nameValuePairs);
						} catch (Exception e) {
							Log.e(TAG, "Unable to send Session Open with message: " + e.getMessage());
						}
						return null;
					}
				}.execute();
			}

			// Incremented whether or not a report was sent, so each open must be paired with one
			// sessionClose.
			_activitiesActiveCount++;
			_isInForeground = true;
		}
	}

	public void sessionClose() {
		if (_context == null) {
			Log.e(TAG, "No Context set! Please call 'initWithParams' before calling this method");
		} else {
			_activitiesActiveCount--;
			// Extra sessionClose calls leave the count at 0 instead of going negative.
			_activitiesActiveCount = Math.max(0, _activitiesActiveCount);

			if (_activitiesActiveCount == 0) {
				clearActivitiesTimer();

				// Runs on the timer's own thread after the delay; it marks the app as backgrounded
				// and starts the session-close report.
				_activitiesTimerTask = new TimerTask() {
					@Override
					public void run() {
						_isInForeground = false;

						new AsyncTask<Void, Void, Void>() {

							@Override
							protected Void doInBackground(final Void... params) {
								final Context context = _context;

								try {
									final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
									nameValuePairs.add(new BasicNameValuePair("appSecret",_lightboxAppKey));
									nameValuePairs.add(new BasicNameValuePair("time", Long.toString(System.currentTimeMillis() / 1000L)));
									nameValuePairs.add(new BasicNameValuePair("type", "SC"));
									nameValuePairs.add(new BasicNameValuePair("installTime", Long.toString(getInstallTime(context))));
									final String androidId = getAndroidId(context);
									nameValuePairs.add(new BasicNameValuePair("androidId", androidId));
									
									getAdvertisingId(context);
									if(!_isLimitAdTrackingEnabled && !TextUtils.isEmpty(_advertisingId)){
										nameValuePairs.add(new BasicNameValuePair("advertisingId", _advertisingId));
										nameValuePairs.add(new BasicNameValuePair("DoNotTrack", "False"));
									}
									else{
										nameValuePairs.add(new BasicNameValuePair("DoNotTrack", "True"));
									}
									
									Log.i(TAG, "Sending... Session Closed");
									sendReport(getLightboxServerUrl() + "event/SC/" + _context.getPackageName(), nameValuePairs);
								} catch (Exception e) {
									Log.e(TAG, "Unable to send Session Close with message: " + e.getMessage());
								}
								return null;
							}
						}.execute();
					}
				};

				// A fresh timer per close; clearActivitiesTimer cancels the previous one before
				// this runs.
				_activitiesTimer = new Timer("waitForActivityStart");
				_activitiesTimer.schedule(_activitiesTimerTask, 1000);
			}
		}
	}
	
	/**
	 * amount is formatted with Double.toString, so 4.99 becomes "4.99" and 5 becomes "5.0"; null
	 * strings are passed on as given.
	 */
	public void reportInAppPurchase(final String currencyType, final double amount, final String productId, final String title, final String description) {
		if (_context == null) {
			Log.e(TAG, "No Context set! Please call 'initWithParams' before calling this method");
		} else {
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(final Void... params) {
					final Context context = _context;

					try {
						final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						nameValuePairs.add(new BasicNameValuePair("appSecret",_lightboxAppKey));
						nameValuePairs.add(new BasicNameValuePair("time", Long.toString(System.currentTimeMillis() / 1000L)));
						nameValuePairs.add(new BasicNameValuePair("type", "IAP"));
						nameValuePairs.add(new BasicNameValuePair("currencyType", currencyType));
						nameValuePairs.add(new BasicNameValuePair("amount", Double.toString(amount)));
						nameValuePairs.add(new BasicNameValuePair("itemTitle", title));
						nameValuePairs.add(new BasicNameValuePair("itemProductId", productId));
						nameValuePairs.add(new BasicNameValuePair("itemDescription", description));
						nameValuePairs.add(new BasicNameValuePair("installTime", Long.toString(getInstallTime(context))));
						final String androidId = getAndroidId(context);
						nameValuePairs.add(new BasicNameValuePair("androidId", androidId));
						getAdvertisingId(context);
						if(!_isLimitAdTrackingEnabled && !TextUtils.isEmpty(_advertisingId)){
							nameValuePairs.add(new BasicNameValuePair("advertisingId", _advertisingId));
							nameValuePairs.add(new BasicNameValuePair("DoNotTrack", "False"));
						}
						else{
							nameValuePairs.add(new BasicNameValuePair("DoNotTrack", "True"));
						}
						
						Log.i(TAG, "Sending... In App Purchase");
						sendReport(getLightboxServerUrl() + "event/IAP/" + _context.getPackageName(), nameValuePairs);
					} catch (Exception e) {
						Log.e(TAG, "Unable to send In App Purchase with message: " + e.getMessage());
					}
					return null;
				}
				
			}.execute();
		}
	}

	/**
	 * The parameter map is flattened to one JSON object string on the calling thread and passed to
	 * the task as params[1]; a null map sends "{}". Example: {"level": "3"} is sent as eventParam
	 * {"level":"3"}.
	 */
	public void customEvent(final String eventName, final Map<String, String> eventParams) {
		if (_context == null) {
			Log.e(TAG, "No Context set! Please call 'initWithParams' before calling this method");
		} else {
			Map<String, String> paramsToSend = eventParams;
			if (paramsToSend == null) {
				paramsToSend = new HashMap<String, String>();
			}

			final JSONObject eventParamJson = new JSONObject();

			try {
				final Set<Map.Entry<String, String>> mapValues = paramsToSend.entrySet();

				for (final Map.Entry<String, String> eventParam : mapValues) {
					eventParamJson.put(eventParam.getKey(), eventParam.getValue());
				}
			} catch (final JSONException e1) {
				Log.e(TAG, "Unable to send Cusome Event: " + eventName + " with message: " + e1.getMessage());
			}

			// params[0] is eventName and params[1] the JSON text, in the order given to execute
			// below.
			new AsyncTask<String, Void, Void>() {

				@Override
				protected Void doInBackground(final String... params) {
					final Context context = _context;

					try {
						final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
						nameValuePairs.add(new BasicNameValuePair("appSecret", _lightboxAppKey));
						nameValuePairs.add(new BasicNameValuePair("time", Long.toString(System.currentTimeMillis() / 1000L)));
						nameValuePairs.add(new BasicNameValuePair("eventName", params[0]));
						nameValuePairs.add(new BasicNameValuePair("eventParam", params[1]));
						nameValuePairs.add(new BasicNameValuePair("installTime", Long.toString(getInstallTime(context))));
						final String androidId = getAndroidId(context);
						nameValuePairs.add(new BasicNameValuePair("androidId", androidId));
						getAdvertisingId(context);
						if(!_isLimitAdTrackingEnabled && !TextUtils.isEmpty(_advertisingId)){
							nameValuePairs.add(new BasicNameValuePair("advertisingId", _advertisingId));
							nameValuePairs.add(new BasicNameValuePair("DoNotTrack", "False"));
						}
						else{
							nameValuePairs.add(new BasicNameValuePair("DoNotTrack", "True"));
						}
						
						Log.i(TAG, "Sending... Custom Event");
						sendReport(getLightboxServerUrl() + "event/custom/" + _context.getPackageName(), nameValuePairs);
					} catch (Exception e) {
						Log.e(TAG, "Unable to send Cusome Event with message: " + e.getMessage());
					}
					return null;
				}

			}.execute(eventName, eventParamJson.toString());
		}
	}

	/**
	 * Cancelling the timer discards its scheduled close task; the task field is left as is and
	 * replaced on the next close.
	 */
	private void clearActivitiesTimer() {
		if (_activitiesTimer != null) {
			_activitiesTimer.cancel();
			_activitiesTimer = null;
		}
	}

	/**
	 * Posts the fields as a UTF-8 form body. Non-200 statuses are only logged, not thrown; network
	 * and protocol errors propagate to the caller's catch, which logs them.
	 */
	private void sendReport(final String urlStr, final List<NameValuePair> nameValuePairs) throws ClientProtocolException, IOException {
		// Create a new HttpClient and Post Header
		final HttpClient httpclient = new DefaultHttpClient();
		final HttpPost httppost = new HttpPost(urlStr);
		final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
		httppost.setEntity(entity);

		final HttpResponse response = httpclient.execute(httppost);
		Log.i(TAG, "Server Response status line: " + String.valueOf(response.getStatusLine()));

		final int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode == 200) {
			Log.i(TAG, "Server success with status code: " + statusCode);
		} else {
			Log.e(TAG, "Server error with status code: " + statusCode);
		}
	}

	/**
	 * HTTPS_URL unless the system property "lightbox.server.url" points elsewhere.
	 */
	private String getLightboxServerUrl() {
		return System.getProperty("lightbox.server.url", HTTPS_URL);
	}

	/**
	 * Reads firstInstallTime by reflection and converts milliseconds to seconds (1500 becomes 1);
	 * returns 0 when the field or package info cannot be read.
	 */
	private long getInstallTime(final Context context) {
		long installTime = 0;

		try {
			final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);

			final Field field = PackageInfo.class.getField("firstInstallTime");
			installTime = field.getLong(packageInfo);

			if (installTime > 0) {
				installTime /= 1000;
			}
		} catch (final Exception e) {
			// couldn't find the install time
		}

		return installTime;
	}

	/**
	 * Three states: null when the Wi-Fi state permission is missing, otherwise whether a Wi-Fi
	 * network is connected.
	 */
	private Boolean isConnectedToWifi(final Context context) {
		Boolean b = null;
		final PackageManager pm = context.getPackageManager();

		if (pm.checkPermission("android.permission.ACCESS_WIFI_STATE", context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
			// Couldn't get WiFi state
			b = null;
		} else {
			final ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			if (mWifi != null && mWifi.isConnected()) {
				b = true;
			} else {
				b = false;
			}
		}

		return b;
	}
	
	/**
	 * True only when READ_PHONE_STATE is granted to this package.
	 */
	private Boolean hasReadPhoneState(final Context context) {
		Boolean hasReadPhoneState = false;
		final PackageManager pm = context.getPackageManager();
		if (pm.checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) 
			hasReadPhoneState = true;

		return hasReadPhoneState;
	}

	/**
	 * Returns "" for a null id and for one specific listed id value, so callers always get a
	 * non-null string.
	 */
	private String getAndroidId(final Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId == null) {
			androidId = "";
		}
		
		// Dirty fix for known bug
		if (androidId.equalsIgnoreCase("9774d56d682e549c")) {
			androidId = "";
			Log.e(TAG, "KNOWN ANDORID ID BUG FOUND");
		}
		
		return androidId;
	}

	/**
	 * Queries only while _advertisingId is null. A failure stores "", which stops further lookups;
	 * an empty id is never sent, and DoNotTrack is then True.
	 */
	private void getAdvertisingId(final Context context) {
		if(_advertisingId == null) {
			try {
				// Both lookup failures leave _isLimitAdTrackingEnabled unchanged.
				final AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(_context);
				_advertisingId = adInfo.getId();
				_isLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();
			} catch (IOException e) {
				_advertisingId = "";
				Log.e(TAG, "UNSUPPORTED ADVERTISING ID DEVICE ID with message: " + e.getMessage());
			} catch (Exception e) {
				_advertisingId = "";
				Log.e(TAG, "UNKNOWN ADVERTISING ID with message: " + e.getMessage());
			}
		}
	}

	/**
	 * Joins versionName and versionCode with a dot, e.g. "2.1" and 7 give "2.1.7"; returns null on
	 * failure, which initialize then sends as appVersion.
	 */
	public String getApplicationVersion(Context context) {
		String retVal = null;
		try {
			final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			retVal = packageInfo.versionName + "." + packageInfo.versionCode;
		} catch (final Exception e) {
			Log.e(TAG, "Unable to get application version with message: " + e.getMessage());
		}
		return retVal;
	}
}
