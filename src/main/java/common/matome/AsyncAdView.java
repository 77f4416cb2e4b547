/*
 * Shows a rotating ad inside a LinearLayout. startAdView posts a repeating task on the UI thread
 * that, every repeat_interval, starts a worker thread to fetch one ad description as JSON from the
 * ad server. The worker then posts the result back to the UI thread, which rebuilds the child
 * view. The worker fills a map of type, code and key, or leaves it null when there is no network,
 * an HTTP error, a timeout or bad JSON. The UI step shows a bundled offline page, a NendAdView for
 * nend banners, or a WebView that loads the code value as a URL; stopAdView ends the cycle.
 */
package common.matome;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.Uri.Builder;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import common.matome.common.CommonConst;
import common.matome.common.Globals;

import java.io.IOException;
import java.util.HashMap;

import net.nend.android.NendAdView;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
public class AsyncAdView extends LinearLayout {
	// Context used to build each child view and to start activities when an ad link is clicked.
	Context con;
	
	static final String TAG = AsyncAdView.class.getSimpleName();
	// Static, so all instances share it; each constructor reassigns it from the application
	// context, and the cast throws ClassCastException unless the app's Application class is
	// Globals.
	static Globals globals;

	// Milliseconds between the starts of consecutive fetches; the delay counts from each start,
	// not from when a fetch finishes, so a fetch slower than this overlaps the next one.
	int repeat_interval = 30000;// 30秒おきに呼ぶ
	boolean asyncFlg = false;
	// Set by startAdView; CommonConst.AD_VIEW_MODE_BANNER selects the banner endpoint and offline
	// page, and any other value gets the rectangle form.
	int mode;
	// Sent unchanged as the domain query parameter of every request.
	String domain = "";

	String old_type;

	// Created during construction, so it binds to the Looper of the thread that builds the view,
	// normally the UI thread; every UI update in this class is posted through it.
	Handler handler = new Handler();

	// Null until startAdView assigns it, and starter is only posted from there.
	Runnable runnable;

	/**
	 * Posted on the UI thread every repeat_interval. It runs runnable on a worker thread, so a slow
	 * or unreachable ad server never holds the UI thread.
	 */
	Runnable starter = new Runnable() {
		public void run() {
			new Thread(runnable).start();
			handler.postDelayed(this, repeat_interval);
		}
	};

	// Programmatic constructor; nothing is shown until startAdView is called.
	public AsyncAdView(Context context) {
		super(context);
		con = context;

		globals = (Globals) context.getApplicationContext();
		this.setWillNotDraw(false);// onDrawを通過させる
	}

	// Used when inflated from XML; attrs go only to LinearLayout.
	public AsyncAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		con = context;

		globals = (Globals) context.getApplicationContext();
		this.setWillNotDraw(false);// onDrawを通過させる
	}

	// Stores mode and domain, builds the fetch task and posts starter at once, so the first fetch
	// begins on the next UI loop pass and then repeats every repeat_interval. Each call posts its
	// own starter, and stopAdView removes all of them.
	public void startAdView(int mode, String domain) {
		this.mode = mode;
		this.domain = domain;
		runnable = new Runnable() {

			// A field of the task rather than a local, so the UI-thread Runnable posted at the end
			// can read what the worker wrote; null means the offline page.
			HashMap<String, String> resultMap;

			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						Log.d(TAG, "onCreate->Thread run");
					}
				});

				// When Globals reports no network, the request is skipped and the offline page is
				// shown.
				if (globals.getNetworkFlg() == false) {
					resultMap = null;
				} else {

					resultMap = new HashMap<String, String>();

					/*
					 * 通信関係
					 */
					// This runs on a worker thread; the policy applies to that thread only.
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
						StrictMode
								.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
										.permitAll().build());
					}
					// In banner mode with domain abc, for example, this gives the http scheme, the
					// JSON_AD_HOST authority, path /ad/api_get_ad.php and query domain=abc&id=5.
					Builder builder = new Builder();
					builder.scheme("http");
					builder.encodedAuthority(CommonConst.JSON_AD_HOST);

					if (AsyncAdView.this.mode == CommonConst.AD_VIEW_MODE_BANNER) {
						builder.path(CommonConst.JSON_AD_BANNER);
					} else {
						builder.path(CommonConst.JSON_AD_RECT);
					}

					builder.appendQueryParameter("domain", AsyncAdView.this.domain);
					builder.appendQueryParameter("id", "5");

					HttpGet request = new HttpGet(builder.build().toString());

					ResponseHandler<String> handler_txt;
					DefaultHttpClient httpClient;

					httpClient = new DefaultHttpClient();
					// Both connect and read time out after 10000 ms; either timeout is caught
					// below and leads to the offline page.
					HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
					HttpConnectionParams.setSoTimeout(httpClient.getParams(), 10000);

					// Response handler
					handler_txt = new ResponseHandler<String>() {
						// Returns the body text only for status 200; 404 and every other status
						// throw, and the catch around execute turns that into a null result.
						public String handleResponse(
								final HttpResponse response)
								throws ClientProtocolException, IOException {
							switch (response.getStatusLine().getStatusCode()) {
							case HttpStatus.SC_OK:
								String parsedString;
								try {
									parsedString = EntityUtils.toString(
											response.getEntity(), "UTF-8");
								} catch (Exception e) {
									// A body read failure yields a string that is not JSON, so the
									// JSONObject parse below fails and the result also becomes
									// null.
									parsedString = "失敗" + e.toString();
								}
								return parsedString;
							case HttpStatus.SC_NOT_FOUND:
								throw new RuntimeException("データがありません");
							default:
								throw new RuntimeException("通信エラーです");
							}
						}
					};
					String str;

					try {

						str = httpClient.execute(request, handler_txt);

						// Expects an object with an item array; only its first entry's type, code
						// and key are used, and a missing array or field throws into the catch.
						JSONObject myParser = new JSONObject(str);

						JSONArray itemsObject = myParser.getJSONArray("item");
						if (null != itemsObject && itemsObject.length() > 0) {

							JSONObject postItem = itemsObject.getJSONObject(0);
							resultMap.put("type", postItem.getString("type"));
							resultMap.put("code", postItem.getString("code"));
							resultMap.put("key", postItem.getString("key"));
						} else {
							// An empty item array means no ad and is shown like a failure.
							resultMap = null;
						}
					} catch (Exception e) {
						// An error status, a timeout or bad JSON shows the offline page.
						resultMap = null;
					}
				}
				/*
				 * 最後はUIの処理(WebViewを表示させる)
				 */
				// Handlerの仕組みを使ってUIスレッドにメッセージをポストしている
				handler.post(new Runnable() {
					public void run() {
						Log.d(TAG, "onCreate->Thread run");
						// Runs on the UI thread; each branch clears the old child before adding a
						// new one.
						if (resultMap == null) {
							// ネットワーク未接続の場合
							Log.d(TAG, "広告リフレッシュ 不可");
							removeAllViews();
							WebView webview = new WebView(con);
							AsyncAdView.this.setGravity(Gravity.BOTTOM
									| Gravity.CENTER_HORIZONTAL);
							AsyncAdView.this.addView(webview,
									new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.WRAP_CONTENT,
											LinearLayout.LayoutParams.WRAP_CONTENT));
							WebSettings settings = webview.getSettings();
							// The offline page is a bundled asset, so file access is on here,
							// while the remote ad WebViews below turn it off.
							settings.setAllowFileAccess(true);
							settings.setUseWideViewPort(true);
							settings.setLoadWithOverviewMode(true);
							settings.setJavaScriptEnabled(true); // javascriptを有効に

							webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
							webview.setVerticalScrollbarOverlay(true);
							// API levels above ECLAIR_MR1 use setPluginState; older ones only have
							// setPluginsEnabled.
							if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
								settings.setPluginState(PluginState.ON);
							} else {
								settings.setPluginsEnabled(true); // flash再生許可
							}
							// Banner mode loads the banner-sized asset, and any other mode loads
							// the rectangle one.
							if (AsyncAdView.this.mode == CommonConst.AD_VIEW_MODE_BANNER) {
								webview.loadUrl("file:///android_asset/thanks_banner.html");
							} else {
								webview.loadUrl("file:///android_asset/thanks_rect.html");
							}

						} else {
							// ネットワーク接続時
							String type = resultMap.get("type");
							String code = resultMap.get("code");
							String key = resultMap.get("key");

							Log.d(TAG, "広告リフレッシュ mode:" + AsyncAdView.this.mode + " type:" + type
									+ " code:" + code);
							removeAllViews();
							if (AsyncAdView.this.mode == CommonConst.AD_VIEW_MODE_BANNER) {
								// Only banner mode can show a NendAdView; a nend type in rectangle
								// mode still goes to the WebView branch, which loads code as a
								// URL.
								if ("nend".equals(type)) {
									// NEND広告の場合

									if (type.equals(old_type)) {
										old_type = type;
									} else {
										// code must be an integer string here; otherwise
										// Integer.parseInt throws NumberFormatException on the UI
										// thread, outside the worker's try.
										NendAdView adView = new NendAdView(
												con, Integer.parseInt(code), key);
										AsyncAdView.this
												.setGravity(Gravity.BOTTOM
														| Gravity.CENTER_HORIZONTAL);
										AsyncAdView.this
												.addView(
														adView,
														new LinearLayout.LayoutParams(
																LinearLayout.LayoutParams.WRAP_CONTENT,
																LinearLayout.LayoutParams.WRAP_CONTENT));
										adView.loadAd();
									}
								} else {
									// Any banner type other than nend treats code as a URL and
									// loads it in a WebView.
									WebView webview = new WebView(con);
									AsyncAdView.this
											.setGravity(Gravity.BOTTOM
													| Gravity.CENTER_HORIZONTAL);
									AsyncAdView.this
											.addView(
													webview,
													new LinearLayout.LayoutParams(
															LinearLayout.LayoutParams.WRAP_CONTENT,
															LinearLayout.LayoutParams.WRAP_CONTENT));
									WebSettings settings = webview
											.getSettings();
									settings.setAllowFileAccess(false);
									settings.setUseWideViewPort(true);
									settings.setLoadWithOverviewMode(true);
									settings.setJavaScriptEnabled(true); // javascriptを有効に
									if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
										settings.setPluginState(PluginState.ON);
									} else {
										settings.setPluginsEnabled(true); // flash再生許可
									}
									webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
									webview.setVerticalScrollbarOverlay(true);

									// Keeps the ad WebView from navigating itself. http and https
									// links open in the stock browser activity, or in any app that
									// handles ACTION_VIEW if that activity can't be started.
									// market links go to whatever handles them, and returning true
									// drops every other scheme.
									webview.setWebViewClient(new WebViewClient() { // リンクは外部アプリで開く
										@Override
										public boolean shouldOverrideUrlLoading(
												WebView view, String url) {
											if (url.startsWith("http")) { // ブラウザで開く
												try {
													Intent intent = new Intent();
													intent.setClassName(
															"com.android.browser",
															"com.android.browser.BrowserActivity");
													intent.setData(Uri
															.parse(url));
													intent.setAction(Intent.ACTION_VIEW);
													con.startActivity(intent);
												} catch (Exception ex) {
													try {
														Intent intent = new Intent(
																Intent.ACTION_VIEW,
																Uri.parse(url));
														con.startActivity(intent);
													} catch (Exception ex2) {
													}
												}
											} else if (url.startsWith("market")) {
												Uri uri = Uri.parse(url);
												Intent intent = new Intent(
														Intent.ACTION_VIEW, uri);
												try {
													con.startActivity(intent);
												} catch (Exception ex) {
												}
											}
											return true;
										}

										@Override
										public void onPageStarted(
												WebView view, String url,
												Bitmap favicon) {
											super.onPageStarted(view, url,
													favicon);
										}

										@Override
										public void onPageFinished(
												WebView view, String url) {
											super.onPageFinished(view, url);
										}
									});
									// code is loaded directly as the ad URL.
									webview.loadUrl(code);
								}
							} else {
								// Rectangle mode always uses a WebView whatever the type; it is
								// set up like the banner one but without the wide viewport and
								// overview settings.
								WebView webview = new WebView(con);
								AsyncAdView.this
										.setGravity(Gravity.BOTTOM
												| Gravity.CENTER_HORIZONTAL);
								AsyncAdView.this
										.addView(
												webview,
												new LinearLayout.LayoutParams(
														LinearLayout.LayoutParams.WRAP_CONTENT,
														LinearLayout.LayoutParams.WRAP_CONTENT));
								WebSettings settings = webview.getSettings();
								settings.setAllowFileAccess(false);
								settings.setJavaScriptEnabled(true); // javascriptを有効に
								if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
									settings.setPluginState(PluginState.ON);
								} else {
									settings.setPluginsEnabled(true); // flash再生許可
								}
								webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
								webview.setVerticalScrollbarOverlay(true);
								// Link handling is the same as in the banner WebView.
								webview.setWebViewClient(new WebViewClient() { // リンクは外部アプリで開く
									@Override
									public boolean shouldOverrideUrlLoading(
											WebView view, String url) {
										if (url.startsWith("http")) { // ブラウザで開く
											try {
												Intent intent = new Intent();
												intent.setClassName(
														"com.android.browser",
														"com.android.browser.BrowserActivity");
												intent.setData(Uri.parse(url));
												intent.setAction(Intent.ACTION_VIEW);
												con.startActivity(intent);
											} catch (Exception ex) {
												try {
													Intent intent = new Intent(
															Intent.ACTION_VIEW,
															Uri.parse(url));
													con.startActivity(intent);
												} catch (Exception ex2) {
												}
											}
										} else if (url.startsWith("market")) {
											Uri uri = Uri.parse(url);
											Intent intent = new Intent(
													Intent.ACTION_VIEW, uri);
											try {
												con.startActivity(intent);
											} catch (Exception ex) {
											}
										}
										return true;
									}

									@Override
									public void onPageStarted(WebView view,
											String url, Bitmap favicon) {
										super.onPageStarted(view, url, favicon);
									}

									@Override
									public void onPageFinished(WebView view,
											String url) {
										super.onPageFinished(view, url);
									}
								});
								// Loads code as the ad URL.
								webview.loadUrl(code);
							}
						}
					}
				});
			}
		};
		handler.post(starter);
	}

	// Removes pending starter posts so no new fetch starts; a worker already running still posts
	// its result and replaces the view once more. Always returns true.
	public boolean stopAdView() {
		handler.removeCallbacks(starter);
		return true;
	}
}
