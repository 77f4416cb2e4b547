/*
 * Runs the menu screen's ad banner under Robolectric against a local HTTP server on the ad.port
 * system property. Offline or failing answers fall back to the packaged thanks page, a nend item
 * becomes a NendAdView, and other items load their code in a WebView. Each test either starts the
 * shared ad server through banner(type, code) or installs its own handler through serve. Both keep
 * the server in one field, so stopServer frees the fixed port for the next test. Refresh timing is
 * driven by advancing the main looper's clock.
 */
package common.matome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import adserver.AdServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import common.matome.common.CommonConst;
import common.matome.common.Globals;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.oblara.nekoc.Activity.MenuActivity;
import jp.co.oblara.nekoc.R;
import jp.co.oblara.nekoc.TestSupport;

import net.nend.android.NendAdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AsyncAdViewTest {

	/**
	 * Null when the test stayed offline, which is why stopServer checks it.
	 */
	private HttpServer server;

	/**
	 * Runs after each test, pass or fail, so the next test can bind the same port.
	 */
	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** The menu's banner, after its first refresh; online asks the stand-in for the given ad. */
	private AsyncAdView banner(String type, String code) throws Exception {
		// A null type means offline: no server starts and the network flag is cleared, so the
		// banner must fall back without asking anything.
		if (type != null) {
			server = AdServer.start(Integer.getInteger("ad.port"), type, code, "key");
		}
		return banner(type != null);
	}

	private AsyncAdView banner(boolean online) throws Exception {
		((Globals) RuntimeEnvironment.getApplication()).setNetworkFlg(online);
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		AsyncAdView banner = (AsyncAdView) menu.findViewById(R.id.adLayout);
		// The banner fills asynchronously, so its first child is the sign that the first refresh
		// has finished.
		TestSupport.idleUntil(() -> banner.getChildCount() > 0);
		return banner;
	}

	/** An ad server on the port that the ad view asks, answering each request with handler. */
	private void serve(HttpHandler handler) throws Exception {
		// Binds loopback on the port the app asks, so this handler takes the place of the shared
		// ad server for this test.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
				Integer.getInteger("ad.port")), 0);
		server.createContext("/", handler);
		// A cached pool lets a handler block, as the slow-server test does, without stalling other
		// requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		// The declared length is the encoded byte count, not the string length. For the empty 500
		// body it is 0, which HttpServer treats as a chunked body that ends when the stream
		// closes.
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * Assumes the banner's first child is a WebView; the page shown is the last URL its shadow
	 * recorded.
	 */
	private static String thanksPage(AsyncAdView banner) {
		return shadowOf((WebView) banner.getChildAt(0)).getLastLoadedUrl();
	}

	@Test
	public void offlineShowsTheThanksPageForBannerAndRect() throws Exception {
		AsyncAdView banner = banner(null, null);
		assertEquals("file:///android_asset/thanks_banner.html", thanksPage(banner));
		// A view built in code and started in rect mode must pick the rect variant of the thanks
		// page.
		AsyncAdView rect = new AsyncAdView(banner.getContext());
		rect.startAdView(CommonConst.AD_VIEW_MODE_RECT, "domain");
		TestSupport.idleUntil(() -> rect.getChildCount() > 0);
		assertEquals("file:///android_asset/thanks_rect.html", thanksPage(rect));
	}

	@Test
	public void anErrorStatusOrNoAdShowsTheThanksPage() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		serve(exchange -> {
			// The first request fails with 500 and every later one returns an empty item list;
			// both must end on the thanks page.
			if (requests.incrementAndGet() == 1) {
				answer(exchange, 500, "");
			} else {
				answer(exchange, 200, "{\"item\":[]}");
			}
		});
		AsyncAdView banner = banner(true);
		assertEquals("file:///android_asset/thanks_banner.html", thanksPage(banner));
		// Emptying the banner lets the wait below detect the second refresh, which 30 seconds of
		// looper time brings about.
		banner.removeAllViews();
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		TestSupport.idleUntil(() -> banner.getChildCount() > 0);
		// Exactly two requests, one per refresh: the 500 is not retried.
		assertEquals(2, requests.get());
		assertEquals("file:///android_asset/thanks_banner.html", thanksPage(banner));
	}

	@Test
	public void aSlowAdServerDoesNotHoldTheScreen() throws Exception {
		CountDownLatch screenFree = new CountDownLatch(1);
		AtomicBoolean answeredAfterTheScreen = new AtomicBoolean();
		serve(exchange -> {
			try {
				// Holds the answer until the activity's setup has returned, for at most five
				// seconds. The flag records whether the latch opened rather than timed out.
				answeredAfterTheScreen.set(screenFree.await(5, TimeUnit.SECONDS));
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			answer(exchange, 200,
					"{\"item\":[{\"type\":\"nend\",\"code\":\"1\",\"key\":\"k\"}]}");
		});
		((Globals) RuntimeEnvironment.getApplication()).setNetworkFlg(true);
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		// Setup has returned while the request is still held, so loading the ad did not block the
		// main thread.
		screenFree.countDown();
		AsyncAdView banner = (AsyncAdView) menu.findViewById(R.id.adLayout);
		TestSupport.idleUntil(() -> banner.getChildCount() > 0);
		assertTrue(answeredAfterTheScreen.get());
		assertTrue(banner.getChildAt(0) instanceof NendAdView);
	}

	@Test
	public void onlineNendAdBecomesANendAdView() throws Exception {
		AsyncAdView banner = banner("nend", "12345");
		assertEquals(1, banner.getChildCount());
		assertTrue(banner.getChildAt(0) instanceof NendAdView);
	}

	@Test
	public void onlineOtherAdLoadsItsCodeAndOpensLinksOutside() throws Exception {
		// For the html type, the code is a URL that the WebView loads as given.
		AsyncAdView banner = banner("html", "http://127.0.0.1/ad.html");
		WebView web = (WebView) banner.getChildAt(0);
		assertEquals("http://127.0.0.1/ad.html", shadowOf(web).getLastLoadedUrl());
		// Links in the ad are claimed by the client (true) and sent out as a VIEW intent instead
		// of loading in the banner.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				"http://shop.example/item"));
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://shop.example/item", intent.getDataString());
		// no app on the device takes a store link
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With checkActivities on, starting an intent that nothing resolves throws. This passes
		// only if the client copes with that and still returns true.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				"market://details?id=jp.example"));
	}

	@Test
	public void refreshesEveryThirtySecondsUntilStopped() throws Exception {
		AsyncAdView banner = banner(null, null);
		banner.removeAllViews();
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		TestSupport.idleUntil(() -> banner.getChildCount() == 1);
		// After stopAdView, two more 30-second periods must add no child.
		banner.stopAdView();
		banner.removeAllViews();
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		// Lets any worker already running finish posting, so a late child would still be counted.
		TestSupport.idleAfterWorkers();
		assertEquals(0, banner.getChildCount());
	}
}
