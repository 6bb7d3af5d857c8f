/*
 * After a reboot, starts MelrerelGeofencingManager with the BOOT_COMPLETE action so that it
 * re-registers the stored regions.
 */
package com.melrerel.geo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** After a reboot, has MelrerelGeofencingManager re-register the stored regions. */
public class GeofencingBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Every other broadcast action is ignored.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Intent restart = new Intent(context, MelrerelGeofencingManager.class);
			restart.setAction(MelrerelGeofencingManager.BOOT_COMPLETE);
			context.startService(restart);
		}
	}
}
