/*
 * Receives GCM downstream messages and hands the data bundle, with this service as context, to a
 * new MessageIntentHandler; the sender is ignored.
 */
package com.melrerel.gcm;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

public class GCMListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        MessageIntentHandler handler = new MessageIntentHandler();
        handler.extractMessageAndHandle(this,data);
    }

}//class
