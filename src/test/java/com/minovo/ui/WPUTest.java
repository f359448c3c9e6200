/*
 * Robolectric tests of the WPU activity. Each test opens it with an Intent that carries a "url"
 * extra. The tests check that its WebView loads that url, that rtsp links start VideoPlayer with
 * the link in the "url" extra while other links load in the same WebView, and that both the back
 * button and the back key start Login.
 */
package com.minovo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.minovo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WPUTest {
	/**
	 * The test application whose shadow records every activity that is started from it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	private WPU open(String url) {
		// setup() runs the activity through create, start and resume, so the WebView has already
		// been given the url when this returns.
		return Robolectric.buildActivity(WPU.class, new Intent("com.minovo.ui.WPU").putExtra("url", url)).setup().get();
	}

	private Intent started() {
		// Idling runs any start that was posted to the main looper first; getNextStartedActivity
		// then takes the next recorded Intent, or null if there is none.
		ShadowLooper.idleMainLooper();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void loadsItsUrlOpensRtspLinksInTheVideoPlayerAndOtherLinksInThePage() {
		WPU wpu = open("http://127.0.0.1:8080/web?C=PCT&isCs=0");
		WebView web = wpu.findViewById(R.id.wpuCameras);
		assertEquals("http://127.0.0.1:8080/web?C=PCT&isCs=0", shadowOf(web).getLastLoadedUrl());

		String rtsp = "rtsp://127.0.0.1:9003/s?A=cam&C=1&CP=5061";
		// Calls the WebView client directly, as the WebView would when the page follows a link.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, rtsp);
		Intent player = started();
		// Resolving through the package manager checks which activity the Intent reaches, even
		// when it is addressed only by action.
		assertEquals(VideoPlayer.class.getName(), app.getPackageManager().resolveActivity(player, 0).activityInfo.name);
		assertEquals(rtsp, player.getStringExtra("url"));

		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:8080/next");
		assertEquals("http://127.0.0.1:8080/next", shadowOf(web).getLastLoadedUrl());
		assertNull(started());
	}

	@Test
	public void backReturnsToLoginWithoutAutoLogin() {
		// With Auto Login stored as true, the later check shows that a Login opened from WPU's
		// Intent still starts no further activity.
		app.getSharedPreferences("uiState", 0).edit().putBoolean("Auto Login", true).commit();
		WPU wpu = open("http://127.0.0.1:8080/web?C=PCT&isCs=0");
		wpu.findViewById(R.id.wpuBack).performClick();
		Intent login = started();
		assertEquals(Login.class.getName(), app.getPackageManager().resolveActivity(login, 0).activityInfo.name);
		Robolectric.buildActivity(Login.class, login).setup();
		assertNull(started());
	}

	@Test
	public void backKeyReturnsToLoginWhileOtherKeysKeepThePage() {
		WPU wpu = open("http://127.0.0.1:8080/web?C=PCT&isCs=0");
		// A non-back key must neither finish WPU nor start an activity.
		wpu.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(wpu.isFinishing());
		assertNull(started());
		wpu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("com.minovo.ui.Login", started().getAction());
		assertTrue(wpu.isFinishing());
	}
}
