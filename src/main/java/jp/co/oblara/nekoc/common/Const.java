package jp.co.oblara.nekoc.common;

import android.view.ViewGroup.LayoutParams;

import jp.co.oblara.nekoc.R;

/**
 * 定数格納クラス
 */
public class Const {
	/** AdMobパブリッシャーID */
	public static final String ADMOB_PUBLISHERID = "YOUR_ADMOB_PUBLISHER_ID";
	/** デバッグモード（本番時はfalse） */
	public static final boolean DEBUG_MODE = false;
	/** テストデバイス（デバイスハッシュID） */
	public static final String TEST_DEVICE = "YOUR_TEST_DEVICE_ID";

	/** コネクションタイムアウト(ミリ秒) */
	public static final int CONNECTION_TIMEOUT = 1000;
	/** ソケットタイムアウト(ミリ秒) */
	public static final int SOKET_TIMEOUT = 3000;
	/** リトライ回数 */
	public static final int RETRY_COUNT = 3;

	/** AppコネクトCUTIN広告タイプ */
	public static final int AD_APPC_CUTIN_TYPE = 1;
	/** リスト用広告ユニットID */
	public static final String AD_UNIT_ID_LIST = "YOUR_AD_UNIT_ID";
	/** 投稿詳細用広告ユニットID */
	public static final String AD_UNIT_ID_POST = "YOUR_AD_UNIT_ID";

	/** Google Play URL */
	public static final String GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=jp.co.misky.bakumoe.nekoneko";
	/** 画像保存先 */
	public static final String IMAGE_SAVE_PATH = "/neko_cam/";

	/** FP */
	public static final int FP = LayoutParams.FILL_PARENT;
	/** WC */
	public static final int WC = LayoutParams.WRAP_CONTENT;

	/** 効果音 */
	public static final int[] SOUND = {
		R.raw.neko001
		, R.raw.neko002
		, R.raw.neko003
		, R.raw.neko004
		, R.raw.inu001
		, R.raw.inu002
		, R.raw.inu003
		, R.raw.cock
		, R.raw.cow
		, R.raw.elephant
		, R.raw.goat
		, R.raw.horse
		, R.raw.lion
		, R.raw.tiger
		, R.raw.hukuro001
		, R.raw.hukuro002
		, R.raw.door001
		, R.raw.kan001};
	/** ローディング画像 */
	public static final String[] LOADING_IMG ={
		"loading.gif"};

}
