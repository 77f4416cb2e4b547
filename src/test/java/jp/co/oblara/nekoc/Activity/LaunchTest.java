/*
 * Robolectric tests of the launch flow: the splash screen forwarding to the menu, the network flag
 * it stores in the shared Globals application, the menu buttons, and the menu banner across stop
 * and restart. Each test builds its activities with setup() and checks the intent they start. The
 * banner test waits through TestSupport, because the banner is filled by worker threads.
 */
package jp.co.oblara.nekoc.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.ViewGroup;

import common.matome.common.Globals;

import java.util.concurrent.TimeUnit;

import jp.co.oblara.nekoc.R;
import jp.co.oblara.nekoc.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/**
	 * The cast only works while the test application class is Globals.
	 */
	private Globals globals() {
		return (Globals) RuntimeEnvironment.getApplication();
	}

	@Test
	public void splashOpensMenuAfterOneSecond() {
		// Taken before setup so the first idle ends one millisecond short of the one-second mark.
		// For example, if setup takes 30 ms, the idle lasts 969 ms.
		long start = SystemClock.uptimeMillis();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals("jp.co.misky.pikaichi.timer", globals().domain);
		assertTrue(globals().getNetworkFlg());
		ShadowLooper.idleMainLooper(start + 999 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
		assertNull(shadowOf(splash).peekNextStartedActivity());
		// This last millisecond reaches 1000, so the delayed menu start runs.
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		assertEquals(MenuActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void noSplashOpensMenuAtOnce() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
				new Intent().putExtra("noSplash", true)).setup().get();
		assertEquals(MenuActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void networkFlagFollowsConnectivity() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, setting up the splash screen must leave the flag false.
		shadowOf(cm).setActiveNetworkInfo(null);
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertFalse(globals().getNetworkFlg());
	}

	@Test
	public void menuButtonsOpenTheirScreens() {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		// The buttons are found by position in adLayout's parent, so reordering that layout breaks
		// these clicks.
		ViewGroup layout = (ViewGroup) menu.findViewById(R.id.adLayout).getParent();
		layout.getChildAt(0).performClick();
		assertEquals(CameraActivity.class.getName(),
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		layout.getChildAt(1).performClick();
		assertEquals(ImageListActivity.class.getName(),
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void menuBannerStopsOnStopAndRestartsOnRestart() throws Exception {
		ActivityController<MenuActivity> controller =
				Robolectric.buildActivity(MenuActivity.class).setup();
		ViewGroup banner = (ViewGroup) controller.get().findViewById(R.id.adLayout);
		TestSupport.idleUntil(() -> banner.getChildCount() == 1);
		controller.stop();
		// Cleared after stop, so any banner added during the 60 idle seconds would show up in the
		// count.
		banner.removeAllViews();
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		TestSupport.idleAfterWorkers();
		assertEquals(0, banner.getChildCount());
		controller.restart();
		// A restart must fill the banner again.
		TestSupport.idleUntil(() -> banner.getChildCount() == 1);
	}
}
