package com.melrerel;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.StandInServer;

/** Plays Android's part for the tests and the example: runs the services the SDKs start. */
public final class AndroidHost {

	private AndroidHost() {
	}

	/** The settings that point the push SDK and the analytics SDK at the stand-in server. */
	public static void pointSdksAt(StandInServer server) {
		System.setProperty("lightbox.server.url", "http://" + server.getAddress() + "/dist/1.3/");
		RuntimeEnvironment.getApplication().getSharedPreferences("melrerel_pref", 0).edit()
				.putString("url_prefix", "http").putString("client_api_url", server.getAddress()).commit();
	}

	/** The next service start, waiting up to the timeout for one from a background thread; null if none came. */
	public static Intent nextStartedService(long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (intent != null || System.currentTimeMillis() > end) {
				return intent;
			}
			Thread.sleep(20);
		}
	}

	/** Waits for the next service start and runs it as Android would; returns the intent. */
	public static Intent runNextService(long timeoutMillis) throws Exception {
		Intent intent = nextStartedService(timeoutMillis);
		if (intent == null) {
			throw new AssertionError("no service was started");
		}
		runService(intent);
		return intent;
	}

	/** Creates the intent's service and hands it the intent; an IntentService handles it on this thread, then stops. */
	@SuppressWarnings("unchecked")
	public static void runService(Intent intent) throws Exception {
		Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
		Service service = controller.get();
		if (service instanceof IntentService) {
			Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			onHandleIntent.setAccessible(true);
			try {
				onHandleIntent.invoke(service, intent);
			} catch (InvocationTargetException e) {
				if (e.getCause() instanceof Error) {
					throw (Error) e.getCause();
				}
				throw (Exception) e.getCause();
			}
			controller.destroy();
		} else {
			service.onStartCommand(intent, 0, 1);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
