package common.matome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import adserver.AdServer;

import com.sun.net.httpserver.HttpServer;

import common.matome.common.CommonConst;
import common.matome.common.Globals;

import java.util.concurrent.TimeUnit;

import jp.co.oblara.nekoc.Activity.MenuActivity;
import jp.co.oblara.nekoc.R;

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

	private HttpServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** The menu's banner, after its first refresh; online asks the stand-in for the given ad. */
	private AsyncAdView banner(String type, String code) throws Exception {
		if (type != null) {
			((Globals) RuntimeEnvironment.getApplication()).setNetworkFlg(true);
			server = AdServer.start(Integer.getInteger("ad.port"), type, code, "key");
		}
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		return (AsyncAdView) menu.findViewById(R.id.adLayout);
	}

	@Test
	public void offlineShowsTheThanksPageForBannerAndRect() throws Exception {
		AsyncAdView banner = banner(null, null);
		assertEquals("file:///android_asset/thanks_banner.html",
				shadowOf((WebView) banner.getChildAt(0)).getLastLoadedUrl());
		AsyncAdView rect = new AsyncAdView(banner.getContext());
		rect.startAdView(CommonConst.AD_VIEW_MODE_RECT, "domain");
		ShadowLooper.idleMainLooper();
		assertEquals("file:///android_asset/thanks_rect.html",
				shadowOf((WebView) rect.getChildAt(0)).getLastLoadedUrl());
	}

	@Test
	public void onlineNendAdBecomesANendAdView() throws Exception {
		AsyncAdView banner = banner("nend", "12345");
		assertEquals(1, banner.getChildCount());
		assertTrue(banner.getChildAt(0) instanceof NendAdView);
	}

	@Test
	public void onlineOtherAdLoadsItsCodeAndOpensLinksOutside() throws Exception {
		AsyncAdView banner = banner("html", "http://127.0.0.1/ad.html");
		WebView web = (WebView) banner.getChildAt(0);
		assertEquals("http://127.0.0.1/ad.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				"http://shop.example/item"));
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://shop.example/item", intent.getDataString());
	}

	@Test
	public void refreshesEveryThirtySecondsUntilStopped() throws Exception {
		AsyncAdView banner = banner(null, null);
		banner.removeAllViews();
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertEquals(1, banner.getChildCount());
		banner.stopAdView();
		banner.removeAllViews();
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		assertEquals(0, banner.getChildCount());
	}
}
