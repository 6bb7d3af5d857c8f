/* Stand-in for the GCM client library's GCMRegistrar: GCM is not on these machines, so it plays
 * GCM's part itself: it makes a new registration id and delivers it, as GCM would, to the app's
 * service that handles com.google.android.c2dm.intent.REGISTRATION. */
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;
import java.util.UUID;

public final class GCMRegistrar {

	private GCMRegistrar() {
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION).setPackage(context.getPackageName());
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
		if (services.isEmpty()) {
			throw new IllegalStateException("no service handles " + GCMBaseIntentService.ACTION_REGISTRATION);
		}
		intent.setComponent(new ComponentName(context.getPackageName(), services.get(0).serviceInfo.name));
		intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, "gcm-" + String.join("-", senderIds) + "-" + UUID.randomUUID());
		context.startService(intent);
	}
}
