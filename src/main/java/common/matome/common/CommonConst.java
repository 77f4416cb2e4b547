/*
 * Holds constants shared across the app. AsyncAdView builds each ad request from JSON_AD_HOST plus
 * the banner or rectangle path, and compares its mode against AD_VIEW_MODE_BANNER. The remaining
 * values are layout, retry, timeout, scroll and color settings.
 */
package common.matome.common;

import android.view.ViewGroup;

public class CommonConst {

	public static final boolean DEBUG_MODE = false;

	public static final String DB_NAME = "database";

	// host[:port] of the ad server; the system property ad.host points it at another machine
	public static final String JSON_AD_HOST = System.getProperty("ad.host", "ad-server.example");
	/**
	 * Used when mode is AD_VIEW_MODE_BANNER; JSON_AD_RECT is used for any other mode.
	 */
	public static final String JSON_AD_BANNER = "/ad/api_get_ad.php";
	public static final String JSON_AD_RECT = "/ad/api_get_ad_rect.php";

	public static final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
	public static final int FP = ViewGroup.LayoutParams.FILL_PARENT;

	// 表示モード
	public static final int AD_VIEW_MODE_BANNER = 1;
	/**
	 * AsyncAdView only tests for BANNER, so any value other than 1 gets rectangle behavior.
	 */
	public static final int AD_VIEW_MODE_RECT = 2;

	//リトライ回数
	public static final int RETRY_COUNT = 3;

	// タイムアウト（ミリ秒）
	public static final int CONNECTION_TIMEOUT = 1000;
	public static final int SOKET_TIMEOUT = 3000;
	// スクロールの設定値
	public static final int[] SCROLL_SIZE = { 0, 3, 15, 50 };

	/** カラーリスト */
	public static final String[] POST_LIST_COLOR = { "#FF0000", "#FF0096",
			"#FFDD00", "#B03A99", "#00AE5B", "#ffa07a", "#cd5c5c", "#6495ed",
			"#708090", "#ff7f50", "#00ced1", "#fff0f5", "#e6e6fa", "#708090",
			"#0000ff", "#a52a2a", "#b8860b", "#7b68ee", "#800080", "#ff518b" };

}
