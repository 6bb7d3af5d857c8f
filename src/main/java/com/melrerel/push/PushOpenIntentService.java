/*
 * Handles the intent from a tapped push notification. It derives a numeric message id from the
 * intent extras, reports the open through the Melrerel client, then forwards the same intent to
 * the activity class named in an extra. Failures while finding the id or reporting are caught and
 * printed, so the activity launch still happens. IntentService runs onHandleIntent on a worker
 * thread, so the network report does not block the main thread.
 */
package com.melrerel.push;

import android.app.IntentService;
import android.content.Intent;

import com.melrerel.MelrerelManager;
import com.melrerel.exceptions.MelrerelClientException;
import com.melrerel.utils.Utils;

import org.json.JSONException;

public class PushOpenIntentService extends IntentService {

	private static final String COLLAPSE_KEY_EXTRA = "collapse_key";

	private static final String DO_NOT_COLLAPSE = "do_not_collapse";
	
	public static final String PUSH_OPEN_CLASS_NAME_EXTRA_KEY = "PushOpenIntentService.activityName";
	
	public PushOpenIntentService() {
		super("PushOpenIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			long messageId = getMessageId(intent);
			reportDevicePushOpen(messageId);
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// setClassName points this same intent, with all its extras, at the named activity class
		// in this app's package.
		String activityToOpenClassName = intent.getStringExtra(PUSH_OPEN_CLASS_NAME_EXTRA_KEY);
		intent.setClassName(this, activityToOpenClassName);
		startActivity(intent);
	}

	/**
	 * A collapse key of "do_not_collapse" means the id is in extra "p", or in "apbdc" when "p" is
	 * absent. Any other collapse key is parsed as the id itself, so "12345" gives 12345. A missing
	 * key throws RuntimeException and non-numeric text throws NumberFormatException;
	 * onHandleIntent catches both.
	 */
	private long getMessageId(Intent intent) {
		long messageId;
		String collapseKeyString = intent.getStringExtra(COLLAPSE_KEY_EXTRA);
		if (collapseKeyString == null) {
			throw new RuntimeException("no collapse key");
		}

		if (DO_NOT_COLLAPSE.equals(collapseKeyString)) {
			Utils.Debug("Extracting Melrerel MessageID");
			
			String pKey = intent.getStringExtra("p");
			if(pKey == null)
				pKey = intent.getStringExtra("apbdc");
			
			if (pKey == null) {
				throw new RuntimeException("do not collapse, but no collapse key");
			}
			long pushOpenId = Long.parseLong(pKey);
			Utils.Debug("Application Opened from PushNotification, Reporting PushOpenId ="+pushOpenId);
			messageId = pushOpenId;
		} else {
			long pushOpenId = Long.parseLong(collapseKeyString);
			Utils.Debug("Application Opened from PushNotification, Reporting PushOpenId ="+pushOpenId);
			messageId = pushOpenId;
		}
		return messageId;
	}
	
	private void reportDevicePushOpen(long messageId){
		// Sets the manager's static context to this service before the client is fetched from it.
		MelrerelManager.setmContext(this);
		try {

			Utils.Debug("Application Opened from PushNotification, doInBackground PushOpenID ="+messageId);
			// The boolean result is only logged. Client and JSON errors are logged and swallowed,
			// so the caller never sees a failed report.
			boolean requestSuccess = MelrerelManager.getClient().reportDevicePushOpen_V3(messageId);
			Utils.Debug("push open report success: " + requestSuccess);
		} catch (MelrerelClientException ex) {
			Utils.Debug("reportDevicePushOpen: error reporting message " + messageId);
			Utils.DebugException(ex);
		} catch (JSONException e) {
			Utils.Debug("reportDevicePushOpen: error reporting message " + messageId);
			Utils.DebugException(e);
		}
	}
}
