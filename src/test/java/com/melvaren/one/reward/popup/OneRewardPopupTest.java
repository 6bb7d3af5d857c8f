/*
 * Robolectric tests of OneRewardPopup, an activity showing a CDN page in a WebView with an X
 * button and a spinner until the page reports ready through its APP JavaScript interface. Each
 * test opens it from a plain host activity and collects, in order, every string the popup passes
 * to the app. Tests that finish the popup destroy it through the controller before checking the
 * close event.
 */
package com.melvaren.one.reward.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OneRewardPopupTest {
	private static final String CDN = "https://cdn.example.com/reward";

	private final List<String> passed = new ArrayList<>();
	private Activity host;
	private ActivityController<OneRewardPopup> controller;
	private OneRewardPopup popup;

	@Before
	public void setUp() {
		host = Robolectric.buildActivity(Activity.class).setup().get();
		// open only starts an activity from the host; Robolectric does not launch it, so the
		// started intent is built into the popup here.
		OneRewardPopup.open(host, 5f, 1.5f, CDN, "https://one.example.com", "key1", "user1", "session1", "coins", "android", "app://home", passed::add);
		controller = Robolectric.buildActivity(OneRewardPopup.class, shadowOf(host).getNextStartedActivity()).setup();
		popup = controller.get();
	}

	@After
	public void tearDown() {
		if (!popup.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	/**
	 * Depth-first walk listing the root before its children, so get(0) is the first match in
	 * layout order.
	 */
	private <T extends View> List<T> views(Class<T> type, View root) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(views(type, ((ViewGroup) root).getChildAt(i)));
			}
		}
		return found;
	}

	private WebView webView() {
		return views(WebView.class, popup.getWindow().getDecorView()).get(0);
	}

	private void destroyed() {
		controller.pause().stop().destroy();
	}

	@Test
	public void openShowsPageWithSpinnerAndXOnce() {
		assertEquals(CDN + "/index.html?oneRewardUrl=https://one.example.com&appKey=key1&userId=user1&sessionId=session1"
				+ "&currency=coins&platform=android&deeplink=app://home", shadowOf(webView()).getLastLoadedUrl());
		assertEquals(View.INVISIBLE, webView().getVisibility());
		assertEquals("X", views(Button.class, popup.getWindow().getDecorView()).get(0).getText().toString());
		assertEquals(1, views(ProgressBar.class, popup.getWindow().getDecorView()).size());

		// A second open while the popup is showing starts no activity.
		OneRewardPopup.open(host, 5f, 1.5f, CDN, "u", "k", "u", "s", "c", "p", "d", passed::add);
		assertNull(shadowOf(host).getNextStartedActivity());
	}

	@Test
	public void xClosesAndTellsTheApp() {
		views(Button.class, popup.getWindow().getDecorView()).get(0).performClick();
		assertTrue(popup.isFinishing());
		destroyed();
		assertEquals(List.of("OneRewardPopupEvent.close"), passed);
	}

	@Test
	public void backBeforeReadyStopsTheTimeout() throws Exception {
		popup.onBackPressed();
		assertTrue(popup.isFinishing());
		destroyed();
		assertEquals(List.of("OneRewardPopupEvent.close"), passed);
		// _timer is read by reflection; java.util.Timer throws IllegalStateException on schedule
		// once cancelled, which shows that back before ready cancelled it.
		Field timer = OneRewardPopup.class.getDeclaredField("_timer");
		timer.setAccessible(true);
		assertThrows(IllegalStateException.class, () -> ((Timer) timer.get(popup)).schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 0));
	}

	@Test
	public void bridgeShowsPagePassesDataAndCloses() {
		// The bridge is registered as APP; ready takes effect on the main looper, which is idled
		// before checking the page shows and the X and spinner are gone.
		JSInterface app = (JSInterface) shadowOf(webView()).getJavascriptInterface("APP");
		app.ready();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, webView().getVisibility());
		assertTrue(views(Button.class, popup.getWindow().getDecorView()).isEmpty());
		assertTrue(views(ProgressBar.class, popup.getWindow().getDecorView()).isEmpty());

		// pass forwards the string as it is, and close adds the close event after it.
		app.pass("{\"reward\":5}");
		app.close();
		assertTrue(popup.isFinishing());
		destroyed();
		assertEquals(List.of("{\"reward\":5}", "OneRewardPopupEvent.close"), passed);
	}

	@Test
	public void linksOutsideCdnOpenInViewer() {
		WebView web = webView();
		// A URL outside the CDN is overridden and opened with ACTION_VIEW.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://shop.example.com/item"));
		Intent viewer = shadowOf(popup).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("https://shop.example.com/item", viewer.getDataString());

		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, CDN + "/step2.html");
		assertNull(shadowOf(popup).getNextStartedActivity());
		assertEquals(CDN + "/step2.html", shadowOf(web).getLastLoadedUrl());
		// This URL starts with the CDN string but lies under /rewarder, not /reward/, so it opens
		// in the viewer, ruling out a plain prefix match.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, CDN + "er/other.html");
		assertEquals(CDN + "er/other.html", shadowOf(popup).getNextStartedActivity().getDataString());
	}

	@Test
	public void closeFromOutsideClosesPopup() {
		assertFalse(popup.isFinishing());
		// The static close finishes the open popup without a reference to it.
		OneRewardPopup.close();
		assertTrue(popup.isFinishing());
	}
}
