package com.melrerel.connection;

import android.content.Context;
import android.content.SharedPreferences;

import com.melrerel.MelrerelManager;
import com.melrerel.R;
import com.melrerel.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONServerClient {
	
	
	/**
	 * Checks if the app was marked as deleted ("deleted" preference is "true")
	 * and the request carries no "app_conf".
	 * @return true if app was deleted
	 */
	private boolean isAppDeleted(JSONObject req) {
		// Only a request carrying "app_conf" gets past the deleted flag, so a configuration
		// request can still reach the server after it was marked deleted.
		if ((MelrerelManager.getSharedPreferences().getString("deleted", "false")).equalsIgnoreCase("true") && !req.has("app_conf")) {
			Utils.Warn("App was probably deleted from Melrerel Server");
			return true;
		}
		return false;
	}//isAppDeleted
	
	
	/**
	 * Check for APP_KEY and SECRET_KEY existence,
	 * @return true if something is missing.
	 */
	private boolean isCredentialsMissing() {
		SharedPreferences pref = MelrerelManager.mContext.getSharedPreferences("melrerel_pref", Context.MODE_PRIVATE);
		String id = pref.getString("mSetAppSDKKey","false");
		String secret = pref.getString("mSetAppSecretKey","false");
		// "false" is the default for an absent key, so a key stored as the text "false" in any
		// case also counts as missing.
		if (id.equalsIgnoreCase("false") || secret.equalsIgnoreCase("false")){
			Utils.Error("Missing AppKey/AppSecret Pair, Check initAsync Method in your code");
			return true;
		}
		return false;
	}//isCredentialsMissing

	/**This method manages a connection to the melrerel server.
	 * 1. build the url using the <code>MelrerelManager</code> class.
	 * 2. open a PUT connection with the X_KEY header.
	 * 3. write the request JSON as the body.
	 * 4. read the response body and parse it as JSON.
	 * @param req the request body
	 * @return the response, or null on any failure
	 */
	public synchronized JSONObject call_V3(JSONObject req) {
		HttpURLConnection con = null;
		JSONObject jsonResponse = null;
		//if the app was deleted from the melrerel service return null.
		if (isAppDeleted(req) || isCredentialsMissing())return jsonResponse;

		SharedPreferences pref = MelrerelManager.mContext.getSharedPreferences("melrerel_pref", Context.MODE_PRIVATE);
		Long appID = MelrerelManager.getAppId_V3();
		String appHardcodedApiURL = MelrerelManager.getClientApiURL();
		String fixUrl;

		//NORMAL BEHAVIOR ONLY WITH AN APP ID
		if (!appHardcodedApiURL.equalsIgnoreCase("")){
			String suffix = MelrerelManager.getBaseUrlSuffix(); 
			MelrerelManager.getPrefixSecure();
			MelrerelManager.getPrefixNonSecure();
			//strip the suffix if the url already ends with it
			if (appHardcodedApiURL.endsWith(suffix)){
				int endIndex = appHardcodedApiURL.indexOf(suffix);
				appHardcodedApiURL = appHardcodedApiURL.substring(0, endIndex);
			}
			if (appID == 0){
				Utils.Log("Network Request on a fresh install , APP_ID is missing");
			}else{
				Utils.Log("Network Request on an existing install");
			}
			// The stored "url_prefix" overrides the resource value and must be a bare scheme,
			// since "://" is added here: "https" + "://" + host + suffix.
			fixUrl = pref.getString("url_prefix", MelrerelManager.mContext.getString(R.string.melrerel_url_prefix))+"://";
			fixUrl += appHardcodedApiURL;
			fixUrl +=  "";
			fixUrl += suffix;
		}
		//ONLY WHEN APP ID DOES NOT EXIST YET, AND NEED TO GET THE REAL API URL 
		else{
			String apiURLFromServer = MelrerelManager.GetUrl();
			
			// Without "http" the URL has no scheme; the resource prefix is a bare scheme, so "://"
			// is added here as in the other branch.
			if (!apiURLFromServer.contains("http")){
				Utils.Debug("No Config Properties file found, auto melrerel_url_prefix is secured");
				apiURLFromServer = MelrerelManager.mContext.getString(R.string.melrerel_url_prefix)+"://"+apiURLFromServer;
			}
			fixUrl = apiURLFromServer + "" + MelrerelManager.getBaseUrlSuffix();
			Utils.Debug("Network Request on a fresh install (No API_URL came from server) : " + fixUrl);
		} 
		String X_KEY_SDK = MelrerelManager.getAppSDKId();
		if (X_KEY_SDK == null)
		X_KEY_SDK = pref.getString("mSetAppSDKKey","false");  
		Utils.Debug("X_KEY : "+X_KEY_SDK);
		if (X_KEY_SDK.equalsIgnoreCase("false")){
			Utils.Error("X_KEY is false, request will not go out to server");
			return jsonResponse;
		}
		// make sure connection is available
		if(Utils.isNetworkingAvailable(MelrerelManager.getmContext()))
		{
			try {
				Utils.Debug("connection to url: " + fixUrl);            
				URL url = new URL(fixUrl);
				con = (HttpURLConnection)url.openConnection();
			}catch (Exception e) {
				Utils.Error("Unable to create URL and/or open a connection. reason : " + e.toString());
				e.printStackTrace();
				return jsonResponse;
			}
			try {
				con.setDoOutput(true); 
				con.setRequestMethod("PUT");
				
				con.setRequestProperty("X_KEY",X_KEY_SDK);
				con.setDoOutput(true); 
				con.setDoInput(true);
				con.setConnectTimeout(MelrerelManager.getConnectionTimeout());
				// 0 selects the default chunk size; the body is streamed without a Content-Length
				// header.
				con.setChunkedStreamingMode(0);

				byte[] outputInBytes = req.toString().getBytes("UTF8");
				DataOutputStream dos = new DataOutputStream (con.getOutputStream());
				dos.write(outputInBytes);
				dos.close();

				InputStream in = new BufferedInputStream(con.getInputStream()); 
				BufferedReader streamReader = new BufferedReader(new InputStreamReader(in, "UTF-8")); 
				StringBuilder responseStrBuilder = new StringBuilder(); 

				String inputStr; 
				// readLine drops line breaks; joining without separators keeps valid JSON, because
				// JSON strings cannot hold raw newlines.
				while ((inputStr = streamReader.readLine()) != null) 
					responseStrBuilder.append(inputStr); 

				jsonResponse = new JSONObject(responseStrBuilder.toString());
				Utils.Log("Melrerel SDK received a response successfully from server");

			}catch(JSONException e){
				Utils.Error("Error parsing JSON from HTTP Body"); 
				e.printStackTrace(); 
			}catch(IOException e){
				Utils.Error("Error reading Body from HTTP Response"); 
				e.printStackTrace();
			}finally{
				// con is never null here, because a failed open already returned.
				con.disconnect();
			}
		}else{
			Utils.Error("Melrerel SDK detected that current connection is unavailable/not-connected, aborting request");
		}
		return jsonResponse;
	}//call_V3

}//class
