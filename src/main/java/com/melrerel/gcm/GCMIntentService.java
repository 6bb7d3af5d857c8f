package com.melrerel.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.melrerel.MelrerelManager;
import com.melrerel.asyncs.Setup;
import com.melrerel.exceptions.MelrerelClientException;
import com.melrerel.utils.Utils;
import com.google.android.gcm.GCMBaseIntentService;

import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

	private static final String REGISTRATION_VALUES_PT = MelrerelManager.PUSH_TOKEN_PREFS_KEY;

	@Override
	protected String[] getSenderIds(Context context) {
		// Exactly one sender id is returned.
		return new String[] {MelrerelManager.getSenderId(context)};
	}//getSenderIds

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/** Hook, runs automatically when device is registered into GCM.
	 * 1. if the app is registered on Melrerel, compare the cached push token with the new one:
	 *    a. if it is the same, just ignore.
	 *    b. if it is different, update Melrerel server about the new push token.
	 * 2. otherwise, register on Melrerel with the new push token.
	 * @param context
	 * @param registrationId
	 */
	@Override
	public void onRegistered(Context context, String registrationId) {

		//this is where we check if the push token is the same as before or if it changed
		Utils.Debug("GCM onRegistered : " + registrationId);
		SharedPreferences pref;
		boolean authorized = false;
		try{
			// If preferences are unavailable, the manager context is reset to the application
			// context and the lookup is tried once more.
			if ((pref = MelrerelManager.getSharedPreferences()) != null){
				authorized = pref.getBoolean("REGISTERED_ON_MELREREL", false);
			}else{
				//in case there is no context, lets try to use ApplicationContext
				MelrerelManager.setmContext(getApplicationContext());
				if ((pref = MelrerelManager.getSharedPreferences()) != null){
					authorized = pref.getBoolean("REGISTERED_ON_MELREREL", false);
				}
			}

			//in this case, device is registered and authorised by Melrerel
			if (pref != null && authorized){ 
				String oldRegistrationId = MelrerelManager.getSharedPreferences().getString(REGISTRATION_VALUES_PT, "");
				Utils.Log("Push Token Value : " + oldRegistrationId);
				// An empty cached token never counts as a match, so the first token is always
				// sent. The comparison ignores case.
				if (!oldRegistrationId.equalsIgnoreCase("") && oldRegistrationId.equalsIgnoreCase(registrationId)){
					Utils.Log("App is Registered with Melrerel With an Updated Push Token");
				}
				else{
					Utils.Log("App is Registered with Melrerel, Got Push Token from GCM, Updating Push Token Value");
					try{
						JSONObject attTosend = new JSONObject();
						attTosend.put("pushToken", registrationId);
						MelrerelManager.getClient().setAttributesJSON(attTosend);// send push token to melrerel
					}catch(Exception e){
						Utils.Error("Melrerel Failed Updating Push Token Value : " + e.getMessage());
						Utils.DebugException(e);
					}
				}
			}
			//no information about melrerel permissions and status, so this is first time register
			else if (pref == null || !authorized){
				Utils.Log("App never Registered with Melrerel, Got Push Token from GCM, Starting Registration");
				registerOnSite(registrationId);
			}
		}
		catch (Exception ex){
			Utils.Error("Melrerel Registration Exception : " + ex.getMessage());
			Utils.DebugException(ex);
		}
	}//onRegistered


	/**
	 * Register to Melrerel Server with the given push token.
	 * On success, mark the app as registered, enable all services and notify the observer.
	 */
	private void registerOnSite(String registrationId) throws MelrerelClientException {
		// The registration flags are written only on success. On failure only ready is cleared and
		// REGISTERED_ON_MELREREL stays unset, so a later onRegistered or onError registers again.
		if (MelrerelManager.getClient().registerDevice_V3(registrationId)){
			Utils.Debug("GCM registerOnSite Success");
			//set Melrerel preference to true, and readyStatus to true
			MelrerelManager.setConfiguration("REGISTERED_ON_MELREREL", true);
			//set true for all services after successfull registration
			MelrerelManager.setConfiguration("pushEnabled", true);
			MelrerelManager.setConfiguration("inboxEnabled", true);
			MelrerelManager.setConfiguration("badgeEnabled", true);
			MelrerelManager.setConfiguration("soundEnabled", true);
			MelrerelManager.setReady(true);

			if (Setup.getInstance().getmObserver() != null){
				Utils.Log("Calling onRegistrationCompleted() from Melrerel Observer");
				Setup.getInstance().getmObserver().onRegistrationCompleted();
			}else{
				Utils.Log("Melrerel Observer Missing");
			}
		}
		else{
			Utils.Error("GCM registerOnSite Failed");
			MelrerelManager.setReady(false);
			Utils.Error("Melrerel Registration Failed,Not ready for API requests");
		}
	}//registerOnSite
	
	@Override
	public void onUnregistered(Context context, String registrationId) {
		Utils.Log("GCM Unregistered : "+registrationId);
	}//onUnregistered

	/** Called when GCM reports an error. If the app is not registered yet,
	 * registers on Melrerel without a push token.
	 * @param context
	 * @param errorId - the GCM error
	 */
	@Override
	public void onError(Context context, String errorId) {

		Utils.Error("Melrerel Got the following GCM error : " + errorId);
		
		SharedPreferences pref;
		boolean authorized = false;
		try{
		if ((pref = MelrerelManager.getSharedPreferences()) != null){
			authorized = pref.getBoolean("REGISTERED_ON_MELREREL", false);
		}else{
			//in case there is no context, lets try to use ApplicationContext
			MelrerelManager.setmContext(getApplicationContext());
			if ((pref = MelrerelManager.getSharedPreferences()) != null){
				authorized = pref.getBoolean("REGISTERED_ON_MELREREL", false);
			}
		}
			// Registers with an empty token only when preferences exist and the app is not yet
			// registered.
			if (!authorized && (pref = MelrerelManager.getSharedPreferences()) != null){
					registerOnSite("");
					Utils.Error("Melrerel Failed to get from GCM a token,Registration without Push Token took place");
			}
			else{
				// Also reached when the app is already registered; no request is sent then.
				Utils.Error("Melrerel Failed to get from GCM a token,Registration without Push Token Failed");
			}
		}
		catch (Exception ex){
			Utils.Error("Melrerel Registration GCM onError() Exception : " + ex.getMessage());
			Utils.DebugException(ex);
		}
		
	}//onError

	/** intent is received, this should be dispatched to the Melrerel Message Handler to be displayed in the notification bar of Android   
	 * @param context - context
	 * @param intent - the received intent
	 */
	@Override
	public void onMessage(Context context, Intent intent) {
		// A new handler is created per message, so no state carries over between messages.
		MessageIntentHandler handler = new MessageIntentHandler();
		handler.handleMessage(context, intent);
	}//onMessage

}//class
