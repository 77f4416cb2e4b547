/*
 * Shows a launch image, records whether a network is connected into the shared Globals application
 * object, and then opens MenuActivity. After a one-second delay the splash finishes itself so Back
 * does not return to it. A true "noSplash" intent extra skips the image and delay and goes
 * straight to the menu. The handler and runnable fields are shared: onCreate posts the delayed
 * runnable and onDestroy removes it. onStart and onStop report the activity's visible lifetime to
 * the analytics tracker.
 */
package jp.co.oblara.nekoc.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;

import common.matome.AsyncAdView;
import common.matome.common.Globals;

import jp.co.oblara.nekoc.R;

/**
 * ネコカメ　スプレッシュ画面表示用
 */
public class SplashActivity extends Activity {

	// ログ用TAG
	private static final String TAG = SplashActivity.class.getSimpleName();
	// スプレッシュ表示時間設定
	private final int DISPLAY_INTERVAL = 1000;
	// Globalsクラス
	Globals globals;
	/**
	 * The no-argument Handler binds to the looper of the thread constructing the activity, the
	 * main thread, so the delayed runnable runs on the UI thread.
	 */
	Handler handler = new Handler();
	private Runnable runnable;
	AsyncAdView adLayout;

	// 画像をnew Integerではなく、完全にintとして宣言する（月ごとに1枚）
	final int[] IMAGE = new int[] { R.drawable.splash,
			R.drawable.splash, R.drawable.splash,
			R.drawable.splash, R.drawable.splash,
			R.drawable.splash, R.drawable.splash,
			R.drawable.splash, R.drawable.splash,
			R.drawable.splash, R.drawable.splash, R.drawable.splash };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆");
		// Globalsクラスとして、Applicationを取得した内容を格納する
		globals = ((Globals) getApplication());
		// アプリ情報を初期化する
		globals.GlobalsAllInit("jp.co.misky.pikaichi.timer");

		// ネットワーク接続状態
		boolean connected = false;
		// 接続状態の判定
		ConnectivityManager cm = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, so the null check must come
		// before isConnected.
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isConnected()) {
			connected = true;
		}

		if (connected == true) {
			Log.d(TAG, "ネット初期化-接続中");
			globals.setNetworkFlg(true);
		} else {
			Log.d(TAG, "ネット初期化-切断中");
			globals.setNetworkFlg(false);
		}

		// requestWindowFeature must be called before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);

		// スプレッシュ飛ばすチェックあり=true なし=false
		boolean noSplash = getIntent().getBooleanExtra("noSplash",
				false);

		if (noSplash) {
			Intent maintent = new Intent(this,
					MenuActivity.class);
			startActivity(maintent);
			finish();
		} else {

			// 画像ロード
			ImageView splashImage = (ImageView) findViewById(R.id.splashImage);
			splashImage.setImageResource(IMAGE[0]);
			// 現在時刻を取得
			Time time = new Time("Asia/Tokyo");
			// Time.month is zero-based (0 to 11), matching the twelve IMAGE entries; for example,
			// March gives month 2 and selects IMAGE[2].
			time.setToNow();
			// 月ごとの画像を設定する
			splashImage.setImageResource(IMAGE[time.month]);

			// 画像を読み込んで指定秒後次の画面に
			handler.removeCallbacks(runnable);
			// スプレッシュ画面を出した後に行う処理は、nextActivityに書き込む
			// 1秒後に次の画面へ遷移する
			runnable = new Runnable() {
				@Override
				public void run() {
					nextActivity();
				}
			};
			// After the delay the posted runnable opens MenuActivity and finishes the splash;
			// onDestroy removes it if the user has left before that.
			handler.postDelayed(runnable, DISPLAY_INTERVAL);
		}
	}

	/**
	 * スタートから1秒後のメソッド
	 */
	private void nextActivity() {
		// MenuActivityクラスを開く
		Intent intent = new Intent(this, MenuActivity.class);
		startActivity(intent);
		// 終了する（バックキーで戻れないようにするため）
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(runnable);
	}

	// GoogleAnalytics計測
	@Override
	protected void onStart() {
		super.onStart();
		// This call is paired with activityStop in onStop so the tracker sees each visible period
		// of the screen.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

}
