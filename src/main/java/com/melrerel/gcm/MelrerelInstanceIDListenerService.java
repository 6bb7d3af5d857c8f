/*
 * Reacts to an instance ID token refresh by pointing MelrerelManager at the application context,
 * then calling Melrerel.OptOut with "pushToken" and true on a new background thread.
 */
package com.melrerel.gcm;

import android.util.Log;

import com.melrerel.Melrerel;
import com.melrerel.MelrerelManager;
import com.google.android.gms.iid.InstanceIDListenerService;

public class MelrerelInstanceIDListenerService extends InstanceIDListenerService {
    private static final String TAG = "MelrerelInstanceIDListenerService";

    @Override
    public void onTokenRefresh() {
        Log.d(TAG,"onTokenRefresh() Called ");
        // Set before the thread starts, so the OptOut call runs with this context already in
        // place.
        MelrerelManager.setmContext(getApplicationContext());

        Thread t = new Thread() {
            @Override
            public void run() {
                Melrerel.OptOut("pushToken", true);
            }
        };
        t.start();

    }
}
