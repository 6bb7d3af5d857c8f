/*
 * Robolectric tests of geofencing: a start fetches regions with a get_regions request, stores them
 * in GeoDataDb and registers them with LocationServices.GeofencingApi, and stop, boot, offline
 * starts and crossings are checked against that state. Each test stores app id 5 and credentials,
 * uses a StandInServer fed from regions.json, and clears the geofence registry, which outlives a
 * single test. Crossings reach the server as region_status reports and the app as a started
 * AppGeofenceService.
 */
package com.melrerel.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.melrerel.AndroidHost;
import com.melrerel.MelrerelManager;
import com.melrerel.geo.model.Region;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GeofencingTest {
	private Application app;
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new StandInServer(Paths.get("src/test/resources/regions.json"));
		MelrerelManager.setmContext(app);
		AndroidHost.pointSdksAt(server);
		app.getSharedPreferences("melrerel_pref", 0).edit().putLong("app_id_v3", 5)
				.putString("mSetAppSDKKey", "sdk-key").putString("mSetAppSecretKey", "secret").commit();
		// location services forget every geofence of an earlier test, as after a reboot
		LocationServices.GeofencingApi.removeGeofences(null, PendingIntent.getService(app, 0,
				new Intent(app, GeofenceTransitionsIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Starts geofencing with AppGeofenceService as receiver, runs the started service and expects
	 * one get_regions request carrying app id 5; a network and a due fetch are needed.
	 */
	private void startAndFetch() throws Exception {
		assertTrue(MelrerelGeofencingManager.startGeofencing(app, AppGeofenceService.class));
		AndroidHost.runNextService(1000);
		JSONObject getRegions = server.next(5000).json.getJSONObject("actions").getJSONObject("get_regions");
		assertEquals(5, getRegions.getLong("application_id"));
	}

	@Test
	public void startWithoutFineLocationDoesNothing() throws Exception {
		// Leaves INTERNET as the only requested permission, so fine location is not held; start
		// then returns false and no service starts within 300 ms.
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.requestedPermissions = new String[] {"android.permission.INTERNET"};
		info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};

		assertFalse(MelrerelGeofencingManager.startGeofencing(app));
		assertNull(AndroidHost.nextStartedService(300));
	}

	@Test
	public void startFetchesAndRegistersRegionsOnceInThreeDays() throws Exception {
		startAndFetch();

		// regions.json yields registered ids 11 and 12 and version 3, with stored regions expected
		// in the order office, region_12.
		assertEquals(new HashSet<>(Arrays.asList("11", "12")), LocationServices.GeofencingApi.getRegisteredRequestIds());
		GeoDataDb db = GeoDataDb.getInstance(app);
		assertEquals(3, db.getGeoVersion());
		assertEquals("office", db.getRegions().get(0).name);
		assertEquals("region_12", db.getRegions().get(1).name);

		// A second start right away returns true but starts no service; later tests set the update
		// date to the epoch to force a fetch.
		assertTrue(MelrerelGeofencingManager.startGeofencing(app));
		assertNull(AndroidHost.nextStartedService(300));
	}

	@Test
	public void startOfflineRegistersNothingAndNextStartFetches() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// Offline, start still returns true and its service runs, but nothing is registered or
		// requested, and the next online start fetches.
		assertTrue(MelrerelGeofencingManager.startGeofencing(app, AppGeofenceService.class));
		AndroidHost.runNextService(1000);
		assertTrue(LocationServices.GeofencingApi.getRegisteredRequestIds().isEmpty());
		assertNull(server.next(300));

		shadowOf(cm).setActiveNetworkInfo(network);
		startAndFetch();
		assertEquals(new HashSet<>(Arrays.asList("11", "12")), LocationServices.GeofencingApi.getRegisteredRequestIds());
	}

	@Test
	public void newerRegionsSkipBadEntriesAndMayBeEmpty() throws Exception {
		startAndFetch();
		// A second server reads a temp file rewritten before each fetch; the SDKs must be pointed
		// at it once the first server stops.
		Path regions = Files.createTempFile("regions", ".json");
		server.stop();
		server = new StandInServer(regions);
		AndroidHost.pointSdksAt(server);
		GeoDataDb db = GeoDataDb.getInstance(app);

		// Version 4 with a valid region 13 and a region 14 whose lat is a string: only 13 is
		// registered and stored.
		Files.write(regions, ("{\"version\": 4, \"regions\": [{\"id\": 13, \"lat\": 32.1, \"lng\": 34.8, \"radius\": 200},"
				+ " {\"id\": 14, \"lat\": \"north\", \"lng\": 34.8, \"radius\": 200}]}").getBytes(StandardCharsets.UTF_8));
		db.setGeoDataUpdateDate(new Date(0));
		startAndFetch();
		assertEquals(new HashSet<>(Arrays.asList("13")), LocationServices.GeofencingApi.getRegisteredRequestIds());
		assertEquals(1, db.getRegions().size());

		// An empty list at version 5 still replaces everything: no ids stay registered and version
		// 5 is stored.
		Files.write(regions, "{\"version\": 5, \"regions\": []}".getBytes(StandardCharsets.UTF_8));
		db.setGeoDataUpdateDate(new Date(0));
		startAndFetch();
		assertTrue(LocationServices.GeofencingApi.getRegisteredRequestIds().isEmpty());
		assertEquals(5, db.getGeoVersion());
	}

	@Test
	public void stopRemovesRegions() throws Exception {
		startAndFetch();
		// Stop starts a service; once it runs, geofences are removed and the stored version and
		// regions are cleared.
		MelrerelGeofencingManager.stopGeofencing(app);
		AndroidHost.runNextService(1000);

		assertTrue(LocationServices.GeofencingApi.getRegisteredRequestIds().isEmpty());
		assertEquals(0, GeoDataDb.getInstance(app).getGeoVersion());
		assertTrue(GeoDataDb.getInstance(app).getRegions().isEmpty());
	}

	@Test
	public void bootReregistersStoredRegionsWithoutServer() throws Exception {
		GeoDataDb db = GeoDataDb.getInstance(app);
		db.setRegions(Arrays.asList(new Region(21, 1.0, 2.0, 100, "stored")));
		db.setGeoVersion(7);

		// The boot broadcast leads to a service that registers the stored region 21 again, without
		// asking the server.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AndroidHost.runNextService(1000);

		assertEquals(new HashSet<>(Arrays.asList("21")), LocationServices.GeofencingApi.getRegisteredRequestIds());
		assertNull(server.next(300));
	}

	/**
	 * Delivers a transition for region 11 and expects a region_status report with stored version 3
	 * plus an AppGeofenceService intent whose Geo_Data names the same region, where cross_type 0
	 * matches did_enter true.
	 */
	private JSONObject cross(int transition, Location location) throws Exception {
		LocationServices.GeofencingApi.deliverTransition(app, transition, location, "11");
		AndroidHost.runNextService(1000);
		StandInServer.Received report = server.next(5000);
		Intent toApp = AndroidHost.nextStartedService(1000);
		assertEquals(AppGeofenceService.class.getName(), toApp.getComponent().getClassName());
		JSONObject regionStatus = report.json.getJSONObject("actions").getJSONObject("region_status");
		assertEquals(11, regionStatus.getLong("region_id"));
		assertEquals(3, regionStatus.getInt("version"));
		JSONObject geoData = new JSONObject(toApp.getStringExtra("Geo_Data"));
		assertEquals(11, geoData.getLong("region_id"));
		assertEquals(regionStatus.getInt("cross_type") == 0, geoData.getBoolean("did_enter"));
		return regionStatus;
	}

	@Test
	public void crossingsAreReportedAndHandedToAppOncePerSide() throws Exception {
		startAndFetch();
		Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();
		Location location = new Location("gps");
		location.setLatitude(32.0853);
		location.setLongitude(34.7818);

		assertEquals(0, cross(Geofence.GEOFENCE_TRANSITION_ENTER, location).getInt("cross_type"));
		// An exit may come with a null location and reports cross_type 1; entering again after it
		// is reported once more.
		assertEquals(1, cross(Geofence.GEOFENCE_TRANSITION_EXIT, null).getInt("cross_type"));
		cross(Geofence.GEOFENCE_TRANSITION_ENTER, location);

		// A second enter in a row is neither reported nor handed to the app within 300 ms.
		LocationServices.GeofencingApi.deliverTransition(app, Geofence.GEOFENCE_TRANSITION_ENTER, location, "11");
		AndroidHost.runNextService(1000);
		assertNull(server.next(300));
		assertNull(AndroidHost.nextStartedService(300));
		// each stopped transition service lets its report thread end
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Executors' default thread factory names threads pool-N-thread-M, so these are
			// executor threads started during the test; each must end within a second.
			if (!threadsBefore.contains(thread) && thread.getName().startsWith("pool-")) {
				thread.join(1000);
				assertFalse(thread.getName(), thread.isAlive());
			}
		}
	}
}

/**
 * Receiver given to startGeofencing; the tests only check that it is the component started, so its
 * handler does nothing.
 */
class AppGeofenceService extends AbsGeofenceIntentService {
	public AppGeofenceService() {
		super("AppGeofenceService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
