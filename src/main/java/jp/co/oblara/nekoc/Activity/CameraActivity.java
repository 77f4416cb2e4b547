/*
 * Runs a full-screen camera screen that shows a live preview, plays three configurable sound
 * clips, takes pictures with an optional self-timer and shows a thumbnail of the newest saved
 * photo. Surface events and all camera work go to a CameraCallback. The activity reads the
 * supported flash, focus, scene, colour-effect and white-balance values from it, shows them in
 * dialogs under readable labels, and writes the raw value of the chosen item back to it. Each
 * sound button's clip is chosen from preferences when the screen opens and again after the
 * settings screen returns RESULT_OK. Every button press also sends an analytics event.
 */
package jp.co.oblara.nekoc.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;

import common.matome.AsyncAdView;
import common.matome.common.CommonConst;
import common.matome.common.Globals;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import jp.co.oblara.nekoc.CameraCallback;
import jp.co.oblara.nekoc.CameraFrame;
import jp.co.oblara.nekoc.R;
import jp.co.oblara.nekoc.common.Const;

/**
 * A single click listener serves every button and the thumbnail. onClick tells them apart by
 * comparing references to the view fields set in onCreate.
 */
@SuppressLint("NewApi")
public class CameraActivity extends Activity implements View.OnClickListener {

	private final static String TAG = CameraActivity.class.getSimpleName();

	/**
	 * The overlay view that is passed to every takePicture call.
	 */
	private CameraFrame frame;

	private static final int MENU_COLOR_EFFECT = 0;
	private static final int MENU_FLASH_MODE = 1;
	private static final int MENU_FOCUS_MODE = 2;
	private static final int MENU_SCENE_MODE = 3;
	private static final int MENU_WHITE_BALANCE = 4;
	private static final int MENU_SELF_TIMER = 100;

	private ImageView preview;
	/**
	 * One player per sound button, built from preferences in settingPrefes. A button whose
	 * preference is 99 gets a new player on each press.
	 */
	private MediaPlayer mp1 = null;
	private MediaPlayer mp2 = null;
	private MediaPlayer mp3 = null;
	private ImageButton set_button, button1, button2, button3, flash_button,
			af_button, shot_button, timer_button, scene_button;
	/**
	 * Created in onCreate and then used by every handler and the options menu. It is null before
	 * onCreate runs.
	 */
	private CameraCallback camera = null;
	/**
	 * The self-timer value passed to takePicture. It starts at 0, which matches SelfTimers.NONE,
	 * and holds 0, 3 or 10 once the user picks from the timer dialog.
	 */
	private int selfTimer = 0;
	/**
	 * Created when the activity is constructed, so it posts to the UI thread. The shot thread uses
	 * it to run view updates there.
	 */
	private Handler dHandler = new Handler();

	/**
	 * Activity が生成されたときに呼ばれるメソッド
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// フルスクリーン
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// タイトルなし
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 画面OFFなし
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		

		// The window flags and FEATURE_NO_TITLE are set before this call because a window feature
		// can't be requested once content has been set.
		setContentView(R.layout.simple_camera);
		//広告表示
		globals = (Globals) this.getApplication();
		adLayout = (AsyncAdView) findViewById(R.id.adLayout);
		// Starts the ad view for the first time. onRestart starts it again after onStop has
		// stopped it.
		adLayout.startAdView(CommonConst.AD_VIEW_MODE_BANNER, globals.domain);

		SurfaceView view = (SurfaceView) findViewById(R.id.camera_view);
		frame = (CameraFrame) findViewById(R.id.camera_frame);
		// CameraCallback gets the application context, so it does not hold a reference to this
		// activity.
		camera = new CameraCallback(getApplicationContext());
		camera.setInit(view);
		// Registering the callback sends surface created, changed and destroyed events to
		// CameraCallback, so the preview follows the surface lifecycle.
		view.getHolder().addCallback(camera);
		// Older Android versions need the push-buffers surface type to show a camera preview.
		// Newer versions ignore this setting.
		view.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		preview = (ImageView) findViewById(R.id.camera_preview);
		preview.setOnClickListener(this);
		set_button = (ImageButton) findViewById(R.id.camera_setbutton);
		set_button.setOnClickListener(this);

		button1 = (ImageButton) findViewById(R.id.camera_naki1);
		button1.setOnClickListener(this);
		button2 = (ImageButton) findViewById(R.id.camera_naki2);
		button2.setOnClickListener(this);
		button3 = (ImageButton) findViewById(R.id.camera_naki3);
		button3.setOnClickListener(this);
		flash_button = (ImageButton) findViewById(R.id.camera_flbutton);
		flash_button.setOnClickListener(this);
		af_button = (ImageButton) findViewById(R.id.camera_afbutton);
		af_button.setOnClickListener(this);
		shot_button = (ImageButton) findViewById(R.id.camera_shotbutton);
		shot_button.setOnClickListener(this);
		scene_button = (ImageButton) findViewById(R.id.camera_scenebutton);
		scene_button.setOnClickListener(this);
		timer_button = (ImageButton) findViewById(R.id.camera_timerbutton);
		timer_button.setOnClickListener(this);

		// Sounds are loaded before the first button press can happen. The thumbnail is loaded once
		// here and reloaded after each shot.
		this.settingPrefes();
		this.settingPreview();
	}

	/**
	 * Ad and preference state shared between the lifecycle methods and the handlers.
	 * sharedPreferences is assigned in settingPrefes and read again on every sound-button press.
	 */
	AsyncAdView adLayout;
	Globals globals;
	SharedPreferences sharedPreferences;
	int numberOfCameras;
	int defaultCameraId;

	/**
	 * Loads the last file in the photo folder as a small bitmap for the thumbnail. It first
	 * decodes only the bounds, then decodes again with a sample size that brings the larger side
	 * close to 100 pixels.
	 */
	private void settingPreview() {
		// SD カードのパスを取得
		File imgfile;

		// API level 10 and below read a neko_cam folder at the external-storage root. Newer
		// versions read neko_cam under the public DCIM directory.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			imgfile = new File(Environment.getExternalStorageDirectory()
					.getPath() + Const.IMAGE_SAVE_PATH);
		} else {
			imgfile = new File(
					Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
					"neko_cam");

		}

		// プレビュー写真
		String path = "";
		// listFiles returns null when the folder is missing, and then path stays empty. Photos are
		// named by the time they were taken, so after sorting the last entry is the newest.
		File[] filelist = imgfile.listFiles();
		if (filelist != null && filelist.length > 0) {
			Arrays.sort(filelist);
			path = filelist[filelist.length - 1].getAbsolutePath();
		}

		BitmapFactory.Options options = new BitmapFactory.Options();

		// まずは画像サイズを計測
		options.inJustDecodeBounds = true;
		// 画像サイズだけ取得してみる
		BitmapFactory.decodeFile(path, options);

		int bmpWidth = options.outWidth;
		int bmpHeight = options.outHeight;

		Bitmap image;
		// An empty or unreadable path leaves outWidth and outHeight at -1, so that case goes to
		// the else branch.
		if (bmpWidth > 100 || bmpHeight > 100) {
			// 取得したサイズから縮尺を計算。
			// 縦横の大きい方の値に合わせる
			int zoomWidth = (int) Math.floor(options.outWidth / 100);
			int zoomHeight = (int) Math.floor(options.outHeight / 100);
			// Integer division gives the step, and the larger one wins. A 3264x2448 photo gives 32
			// and 24, so 32. A 250x150 image gives 2 and 1, so 2, and decodes at about 125x75. The
			// decoder may round the step to a power of two.
			options.inSampleSize = Math.max(zoomWidth, zoomHeight);

			// これで実際に画像を読み込む
			options.inJustDecodeBounds = false;
			image = BitmapFactory.decodeFile(path, options);

		} else {
			image = BitmapFactory.decodeFile(path);
		}

		// Passing null here clears the thumbnail.
		preview.setImageBitmap(image);
	}

	/**
	 * Builds one MediaPlayer for each sound button. Each preference holds a string index into
	 * Const.SOUND, or 99, which picks a random clip. The defaults 0, 1 and 2 give each button a
	 * different clip. A value that is not a number throws NumberFormatException, and an index
	 * outside Const.SOUND throws.
	 */
	private void settingPrefes() {
		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		Random rnd = new Random();

		// The preference is stored as a String, so it is parsed here. A list preference stores its
		// value this way.
		int l1position = Integer.parseInt(sharedPreferences.getString(
				"prefs0LP", "0"));
		// For example, a value of 99 with a SOUND array of 5 picks any index from 0 to 4.
		// rnd.nextInt excludes its bound.
		if (l1position == 99) {
			mp1 = MediaPlayer.create(this,
					Const.SOUND[rnd.nextInt(Const.SOUND.length)]);
		} else {
			mp1 = MediaPlayer.create(this, Const.SOUND[l1position]);
		}

		int l2position = Integer.parseInt(sharedPreferences.getString(
				"prefs1LP", "1"));
		if (l2position == 99) {
			mp2 = MediaPlayer.create(this,
					Const.SOUND[rnd.nextInt(Const.SOUND.length)]);
		} else {
			mp2 = MediaPlayer.create(this, Const.SOUND[l2position]);
		}

		int l3position = Integer.parseInt(sharedPreferences.getString(
				"prefs2LP", "2"));
		if (l3position == 99) {
			mp3 = MediaPlayer.create(this,
					Const.SOUND[rnd.nextInt(Const.SOUND.length)]);
		} else {
			mp3 = MediaPlayer.create(this, Const.SOUND[l3position]);
		}
	}

	/**
	 * Sends one analytics event for each press and then handles the view that was tapped. The mode
	 * dialogs keep two arrays in the same order: labels for display and raw values for the camera,
	 * so the index the user taps selects the matching raw value.
	 */
	@Override
	public void onClick(View v) {
		if (v == preview) {
			// 撮影画像の一覧へ
			EasyTracker
					.getTracker()
					.sendEvent(
							"\u5229\u7528\u8abf\u67fb",
							"\u30ab\u30e1\u30e9\u6a5f\u80fd",
							"\u30ae\u30e3\u30e9\u30ea\u30fc\u3078", 0L);
			// Tapping the thumbnail opens the photo list.
			Intent si = new Intent(this, ImageListActivity.class);
			startActivity(si);
		} else if (v == set_button) {
			// 設定
			EasyTracker.getTracker().sendEvent(
					"\u5229\u7528\u8abf\u67fb",
					"\u30ab\u30e1\u30e9\u6a5f\u80fd",
					"\u8a2d\u5b9a\u5909\u66f4", 0L);
			Intent intentSite = new Intent(this, PrefActivity.class);
			// onActivityResult does not check the request code 999. Any RESULT_OK result reloads
			// the sounds.
			startActivityForResult(intentSite, 999);
		} else if (v == button1) {// ボタン1を押した場合の処理を記述
			EasyTracker.getTracker().sendEvent(
					"\u5229\u7528\u8abf\u67fb",
					"\u30ab\u30e1\u30e9\u6a5f\u80fd",
					"\u52b9\u679c\u97f31", 0L);
			Random rnd = new Random();
			int l1position = Integer.parseInt(sharedPreferences.getString(
					"prefs0LP", "0"));
			// The preference is read again on every press. With 99, each press releases the player
			// and builds a new one with a new random clip. Otherwise the player built in
			// settingPrefes is replayed.
			if (l1position == 99) {
				mp1.release();
				mp1 = MediaPlayer.create(this,
						Const.SOUND[rnd.nextInt(Const.SOUND.length)]);
				playSound(mp1);
			} else {
				playSound(mp1);
			}
		} else if (v == button2) {// ボタン2を押した場合の処理を記述
			EasyTracker.getTracker().sendEvent(
					"\u5229\u7528\u8abf\u67fb",
					"\u30ab\u30e1\u30e9\u6a5f\u80fd",
					"\u52b9\u679c\u97f32", 0L);
			Random rnd = new Random();
			int l2position = Integer.parseInt(sharedPreferences.getString(
					"prefs1LP", "1"));
			if (l2position == 99) {
				mp2.release();
				mp2 = MediaPlayer.create(this,
						Const.SOUND[rnd.nextInt(Const.SOUND.length)]);
				playSound(mp2);
			} else {
				playSound(mp2);
			}
		} else if (v == button3) {// ボタン3を押した場合の処理を記述
			EasyTracker.getTracker().sendEvent(
					"\u5229\u7528\u8abf\u67fb",
					"\u30ab\u30e1\u30e9\u6a5f\u80fd",
					"\u52b9\u679c\u97f33", 0L);
			Random rnd = new Random();
			int l3position = Integer.parseInt(sharedPreferences.getString(
					"prefs2LP", "2"));
			if (l3position == 99) {
				mp3.release();
				mp3 = MediaPlayer.create(this,
						Const.SOUND[rnd.nextInt(Const.SOUND.length)]);
				playSound(mp3);
			} else {
				playSound(mp3);
			}
		} else if (v == flash_button) {
			EasyTracker.getTracker().sendEvent(
					"\u5229\u7528\u8abf\u67fb",
					"\u30ab\u30e1\u30e9\u6a5f\u80fd",
					"\u30d5\u30e9\u30c3\u30b7\u30e5\u8a2d\u5b9a", 0L);
			// A null list means the camera reports no flash support. In that case an error dialog
			// is shown instead of the list.
			if (camera.getSupportedFlashModes() != null) {
				List<String> list = camera.getSupportedFlashModes();
				// The raw values are copied before the loop below replaces list entries with
				// labels. This array keeps the values the camera accepts.
				final String itemFlashModes[] = list.toArray(new String[0]);
				if (list != null) {
					// Known modes are replaced in place with localized labels. Any other value
					// stays in the list under its raw name.
					for (int i = 0; list.size() > i; i++) {
						if (Camera.Parameters.FLASH_MODE_AUTO.equals(list
								.get(i))) {
							list.set(i,
									getString(R.string.camera_flash_auto));
						} else if (Camera.Parameters.FLASH_MODE_OFF
								.equals(list.get(i))) {
							list.set(i, getString(R.string.camera_flash_off));
						} else if (Camera.Parameters.FLASH_MODE_ON.equals(list
								.get(i))) {
							list.set(i, getString(R.string.camera_flash_on));
						} else if (Camera.Parameters.FLASH_MODE_TORCH
								.equals(list.get(i))) {
							list.set(i,
									getString(R.string.camera_flash_torch));
						} else if ("eye".equals(list.get(i))) {
							list.set(i, getString(R.string.camera_flash_eye));
						}
					}
				}
				// The labels have the same length and order as itemFlashModes. For example, a raw
				// list [auto, off] gives labels [auto label, off label], and tapping index 1 sends
				// "off".
				final String itemFlashModes_di[] = list.toArray(new String[0]);

				new AlertDialog.Builder(this)
						.setTitle(getString(R.string.camera_flash_title))
						.setItems(itemFlashModes_di,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// The raw mode is sent to the camera, not the label the
										// user saw.
										camera.setFlashMode(itemFlashModes[which]);
									}
								}).create().show();
			} else {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						this);
				alertDialogBuilder
						.setTitle(getString(R.string.camera_flash_err));
				alertDialogBuilder
						.setMessage(getString(R.string.camera_flash_err_msg));
				alertDialogBuilder.setPositiveButton("OK", null);
				alertDialogBuilder.setCancelable(true);
				alertDialogBuilder.create().show();
			}
		} else if (v == af_button) {
			EasyTracker.getTracker().sendEvent(
					"\u5229\u7528\u8abf\u67fb",
					"\u30ab\u30e1\u30e9\u6a5f\u80fd",
					"\u30d5\u30a9\u30fc\u30ab\u30b9\u8a2d\u5b9a", 0L);
			// The continuous focus modes are removed from the choices. They are removed from both
			// the label list and the mode list at the same index, so the two stay aligned.
			if (camera.getSupportedFocusModes() != null) {
				final List<String> list = camera.getSupportedFocusModes();
				// 表示名と同じ並びで実際のモード値を保持する
				final List<String> modeList = new ArrayList<String>(list);
				if (list != null) {
					// After a removal the next element moves down into index i, so i-- makes the
					// loop check that slot again. For [auto, continuous-picture, macro], removing
					// at 1 gives i = 0, then the loop's i++ gives 1, which is macro. The result is
					// modes [auto, macro] with matching labels.
					for (int i = 0; list.size() > i; i++) {
						if (Camera.Parameters.FOCUS_MODE_AUTO.equals(list
								.get(i))) {
							list.set(i,
									getString(R.string.camera_focus_auto));
						} else if (Camera.Parameters.FOCUS_MODE_INFINITY
								.equals(list.get(i))) {
							list.set(i,
									getString(R.string.camera_focus_infinity));
						} else if (Camera.Parameters.FOCUS_MODE_MACRO
								.equals(list.get(i))) {
							list.set(i,
									getString(R.string.camera_focus_macro));
						} else if (Camera.Parameters.FOCUS_MODE_FIXED
								.equals(list.get(i))) {
							list.set(i,
									getString(R.string.camera_focus_fixed));
						} else if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
								.equals(list.get(i))) {
							list.remove(i);
							modeList.remove(i);
							i--;
						} else if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
								.equals(list.get(i))) {
							list.remove(i);
							modeList.remove(i);
							i--;
						}
					}
				}
				final String itemFocusModes[] = modeList.toArray(new String[0]);
				final String itemFocusModes_di[] = list.toArray(new String[0]);

				new AlertDialog.Builder(this)
						.setTitle(getString(R.string.camera_focus_title))
						.setItems(itemFocusModes_di,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										camera.setFocusMode(itemFocusModes[which]);
									}
								}).create().show();
			} else {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						this);
				alertDialogBuilder
						.setTitle(getString(R.string.camera_focus_err));
				alertDialogBuilder
						.setMessage(getString(R.string.camera_focus_err_msg));
				alertDialogBuilder.setPositiveButton("OK", null);
				alertDialogBuilder.setCancelable(true);
				alertDialogBuilder.create().show();
			}
		} else if (v == shot_button) {
			EasyTracker.getTracker().sendEvent(
					"\u5229\u7528\u8abf\u67fb",
					"\u30ab\u30e1\u30e9\u6a5f\u80fd",
					"\u64ae\u5f71\u30dc\u30bf\u30f3", 0L);

			// The capture runs off the UI thread because the worker sleeps. Each press starts its
			// own thread, so fast presses can overlap.
			runnable = new Runnable() {
				@Override
				public void run() {
					dHandler.post(new Runnable() {
						public void run() {
						}
					});
					// After takePicture returns, the worker waits one second before it refreshes
					// the thumbnail. This gives the new file time to appear in the folder.
					camera.takePicture(selfTimer, frame);
					try {
						// 1秒待機させる。
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						System.out.println(e);
					}
					// UIスレッドからのみ呼び出し可能なメソッド
					dHandler.post(new Runnable() {
						// settingPreview changes an ImageView, so it runs through dHandler on the
						// UI thread and not on the worker.
						public void run() {
							//プレビュー画像再読み込み
							settingPreview();
						}
					});
				}
			};
			new Thread(runnable).start();

		} else if (v == timer_button) {
			EasyTracker.getTracker().sendEvent(
					"\u5229\u7528\u8abf\u67fb",
					"\u30ab\u30e1\u30e9\u6a5f\u80fd",
					"\u30bf\u30a4\u30de\u30fc\u8a2d\u5b9a", 0L);
			// The names come from the enum in declaration order: NONE, 3 sec, 10 sec.
			final String itemSelfTimer[] = SelfTimers.getSelfTimerNames();

			new AlertDialog.Builder(this).setTitle("list")
					.setItems(itemSelfTimer,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// The tapped label is mapped back to its constant. The labels
									// come from the same enum, so the lookup finds a match.
									SelfTimers s = SelfTimers
											.getByName(itemSelfTimer[which]);
									if (s != null) {
										selfTimer = s.getTime();
									}
								}
							}).create().show();
		} else if (v == scene_button) {
			EasyTracker.getTracker().sendEvent(
					"\u5229\u7528\u8abf\u67fb",
					"\u30ab\u30e1\u30e9\u6a5f\u80fd",
					"\u30b7\u30fc\u30f3\u8a2d\u5b9a", 0L);

			// Portrait and landscape are removed from the choices. The other scenes are
			// relabelled, and unknown values keep their raw names.
			if (camera.getSupportedSceneModes() != null) {
				List<String> list = camera.getSupportedSceneModes();
				// 表示名と同じ並びで実際のモード値を保持する
				final List<String> modeList = new ArrayList<String>(list);
				if (list != null) {
					for (int i = 0; list.size() > i; i++) {
						if (Camera.Parameters.SCENE_MODE_AUTO.equals(list
								.get(i))) {
							list.set(i,
									getString(R.string.camera_scene_auto));
						} else if (Camera.Parameters.SCENE_MODE_PORTRAIT
								.equals(list.get(i))) {
							// Removed from both lists at the same index, followed by i-- so the
							// element that moves into slot i is checked too.
							list.remove(i);
							modeList.remove(i);
							i--;
						} else if (Camera.Parameters.SCENE_MODE_LANDSCAPE
								.equals(list.get(i))) {
							list.remove(i);
							modeList.remove(i);
							i--;
						} else if (Camera.Parameters.SCENE_MODE_NIGHT
								.equals(list.get(i))) {
							list.set(i,
									getString(R.string.camera_scene_night));
						} else if (Camera.Parameters.SCENE_MODE_BEACH
								.equals(list.get(i))) {
							list.set(i,
									getString(R.string.camera_scene_beach));
						} else if (Camera.Parameters.SCENE_MODE_SNOW.equals(list
								.get(i))) {
							list.set(i,
									getString(R.string.camera_scene_snow));
						} else if (Camera.Parameters.SCENE_MODE_SUNSET
								.equals(list.get(i))) {
							list.set(i,
									getString(R.string.camera_scene_sunset));
						} else if (Camera.Parameters.SCENE_MODE_FIREWORKS
								.equals(list.get(i))) {
							list.set(i,
									getString(R.string.camera_scene_fireworks));
						} else if (Camera.Parameters.SCENE_MODE_SPORTS
								.equals(list.get(i))) {
							list.set(i,
									getString(R.string.camera_scene_sports));
						} else if (Camera.Parameters.SCENE_MODE_PARTY
								.equals(list.get(i))) {
							list.set(i,
									getString(R.string.camera_scene_party));
						} else if (Camera.Parameters.SCENE_MODE_CANDLELIGHT
								.equals(list.get(i))) {
							list.set(i,
									getString(R.string.camera_scene_candle));
						} else if ("dusk-dawn".equals(list.get(i))) {
							list.set(i, getString(R.string.camera_scene_dusk));
						} else if ("fall-color".equals(list.get(i))) {
							list.set(i, getString(R.string.camera_scene_fall));
						} else if ("text".equals(list.get(i))) {
							list.set(i,
									getString(R.string.camera_scene_text));
						} else if ("back-light".equals(list.get(i))) {
							list.set(i,
									getString(R.string.camera_scene_back));
						}
					}
				}
				// Built from the list of raw values that was copied before relabelling, so entry n
				// here matches label n in itemSceneModes_di.
				final String itemSceneModes[] = modeList.toArray(new String[0]);
				final String itemSceneModes_di[] = list.toArray(new String[0]);
				new AlertDialog.Builder(this)
						.setTitle(getString(R.string.camera_scene_title))
						.setItems(itemSceneModes_di,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										camera.setSceneMode(itemSceneModes[which]);
									}
								}).create().show();
			} else {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						this);
				alertDialogBuilder
						.setTitle(getString(R.string.camera_scene_err));
				alertDialogBuilder
						.setMessage(getString(R.string.camera_scene_err_msg));
				alertDialogBuilder.setPositiveButton("OK", null);
				alertDialogBuilder.setCancelable(true);
				alertDialogBuilder.create().show();
			}
		}
	}

	/**
	 * Replays a clip from the start. A player that is still playing is stopped, prepared again,
	 * rewound and started. A stopped player can't start until it is prepared again. A player that
	 * is idle or finished is started directly. A failed prepare is only printed, and the clip does
	 * not play.
	 */
	private void playSound(MediaPlayer mp) {
		if (mp.isPlaying()) {
			mp.stop();
			try {
				mp.prepare();
				mp.seekTo(0);
				mp.start();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			mp.start();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * Menu items are added only for features the camera reports. Because of this, the handlers in
	 * onOptionsItemSelected can rely on a non-null supported list.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (camera.getSupportedColorEffects() != null) {
			menu.add(Menu.NONE, MENU_COLOR_EFFECT, Menu.NONE,
					getString(R.string.camera_color_title));
		}
		//		ホワイトバランス
		if (camera.getSupportedWhiteBalance() != null) {
			menu.add(Menu.NONE, MENU_WHITE_BALANCE, Menu.NONE,
					getString(R.string.camera_white_title));
		}

		return super.onCreateOptionsMenu(menu);

	}

	/**
	 * The colour-effect and white-balance dialogs pair labels with raw values the same way the
	 * flash, focus and scene dialogs do.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// 選択肢で場合分け
		switch (item.getItemId()) {
		case MENU_COLOR_EFFECT:
			EasyTracker.getTracker().sendEvent(
					"\u5229\u7528\u8abf\u67fb",
					"\u30ab\u30e1\u30e9\u6a5f\u80fd",
					"\u30ab\u30e9\u30fc\u30a8\u30d5\u30a7\u30af\u30c8\u8a2d\u5b9a", 0L);
			// The effects posterize, washed and the three point-colour effects are removed from
			// both lists. The vintage and cartoon effects get labels.
			List<String> list_color = camera.getSupportedColorEffects();
			// 表示名と同じ並びで実際のエフェクト値を保持する
			final List<String> effectList = new ArrayList<String>(list_color);
			if (list_color != null) {
				for (int i = 0; list_color.size() > i; i++) {
					if (Camera.Parameters.EFFECT_NONE.equals(list_color.get(i))) {
						list_color.set(i, getString(R.string.camera_color_none));
					} else if (Camera.Parameters.EFFECT_MONO.equals(list_color
							.get(i))) {
						list_color.set(i, getString(R.string.camera_color_mono));
					} else if (Camera.Parameters.EFFECT_NEGATIVE
							.equals(list_color.get(i))) {
						list_color.set(i,
								getString(R.string.camera_color_negative));
					} else if (Camera.Parameters.EFFECT_SEPIA
							.equals(list_color.get(i))) {
						list_color.set(i,
								getString(R.string.camera_color_sepia));
					} else if (Camera.Parameters.EFFECT_SOLARIZE
							.equals(list_color.get(i))) {
						list_color.set(i,
								getString(R.string.camera_color_solarize));
					} else if (Camera.Parameters.EFFECT_POSTERIZE
							.equals(list_color.get(i))) {
						// Removing from both lists at index i keeps labels and values aligned. The
						// i-- makes the loop check the element that moves into slot i.
						list_color.remove(i);
						effectList.remove(i);
						i--;
					} else if ("washed".equals(list_color.get(i))) {
						list_color.remove(i);
						effectList.remove(i);
						i--;
					} else if ("vintage-warm".equals(list_color.get(i))) {
						list_color.set(i,
								getString(R.string.camera_color_warm));
					} else if ("vintage-cold".equals(list_color.get(i))) {
						list_color.set(i,
								getString(R.string.camera_color_cold));
					} else if ("point-blue".equals(list_color.get(i))) {
						list_color.remove(i);
						effectList.remove(i);
						i--;
					} else if ("point-red-yellow".equals(list_color.get(i))) {
						list_color.remove(i);
						effectList.remove(i);
						i--;
					} else if ("point-green".equals(list_color.get(i))) {
						list_color.remove(i);
						effectList.remove(i);
						i--;
					} else if ("cartoonize".equals(list_color.get(i))) {
						list_color.set(i,
								getString(R.string.camera_color_cartoonize));
					}
				}
			}
			// The values here are raw effect names. itemColorEffects_di holds the labels in the
			// same order.
			final String itemColorEffects[] = effectList.toArray(new String[0]);
			final String itemColorEffects_di[] = list_color
					.toArray(new String[0]);
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.camera_color_title))
					.setItems(itemColorEffects_di,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									camera.setColorEffect(itemColorEffects[which]);
								}
							}).create().show();
			break;

		case MENU_WHITE_BALANCE:
			EasyTracker.getTracker().sendEvent(
					"\u5229\u7528\u8abf\u67fb",
					"\u30ab\u30e1\u30e9\u6a5f\u80fd",
					"\u30db\u30ef\u30a4\u30c8\u30d0\u30e9\u30f3\u30b9\u8a2d\u5b9a", 0L);
			List<String> list_white = camera.getSupportedWhiteBalance();
			// The raw values are copied before relabelling, so itemWhiteBalance keeps what
			// setWhiteBalance accepts.
			final String itemWhiteBalance[] = list_white
					.toArray(new String[0]);
			if (list_white != null) {
				for (int i = 0; list_white.size() > i; i++) {
					if (Camera.Parameters.WHITE_BALANCE_AUTO.equals(list_white
							.get(i))) {
						list_white.set(i,
								getString(R.string.camera_white_auto));
					} else if (Camera.Parameters.WHITE_BALANCE_INCANDESCENT
							.equals(list_white.get(i))) {
						list_white.set(i,
								getString(R.string.camera_white_incandescent));
					} else if (Camera.Parameters.WHITE_BALANCE_FLUORESCENT
							.equals(list_white.get(i))) {
						list_white.set(i,
								getString(R.string.camera_white_fluorescent));
					} else if (Camera.Parameters.WHITE_BALANCE_DAYLIGHT
							.equals(list_white.get(i))) {
						list_white.set(i,
								getString(R.string.camera_white_daylight));
					} else if (Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT
							.equals(list_white.get(i))) {
						list_white.set(i,
								getString(R.string.camera_white_cloudy));
					}
				}
			}
			final String itemWhiteBalance_di[] = list_white
					.toArray(new String[0]);
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.camera_white_title))
					.setItems(itemWhiteBalance_di,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									camera.setWhiteBalance(itemWhiteBalance[which]);
								}
							}).create().show();
			break;
		default:
			break;
		}

		// Returns true for every item, including ids it does not handle, so this menu selection
		// goes no further.
		return true;
	}

	/**
	 * Starts analytics tracking for the visible period of this screen. onStop ends it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	/**
	 * Stops the ad view and analytics tracking while the screen is hidden. onRestart starts the
	 * ads again if the screen comes back.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (adLayout != null) {
			adLayout.stopAdView();
		}
		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * Releases the sound players.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mp1.release();
		mp2.release();
		mp3.release();
	}

	/**
	 * Replaces the sound players after the settings screen returns OK, so new clip choices take
	 * effect without restarting.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			mp1.release();
			mp2.release();
			mp3.release();
			this.settingPrefes();
		}
	}

	/**
	 * Runs only after onStop, so the ad view stopped there starts again here.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		adLayout.startAdView(CommonConst.AD_VIEW_MODE_BANNER, globals.domain);
	}

	/**
	 * Holds the most recent shot task. Each press of the shot button replaces it.
	 */
	private Runnable runnable;

	/**
	 * セルフタイマーの内容が書かれたEnumクラス
	 *
	 */
	enum SelfTimers {
		/**
		 * Each constant pairs the value passed to takePicture with the label shown in the timer
		 * dialog. Labels must be unique because getByName matches by label.
		 */
		NONE(0, "NONE"), SHORT(3, "3 sec"), LONG(10, "10 sec");

		private int time;
		private String name;

		private SelfTimers(int time, String name) {
			this.time = time;
			this.name = name;
		}

		public int getTime() {
			return time;
		}

		public String getName() {
			return name;
		}

		/**
		 * Matches the label exactly and returns the first constant with that label. It returns
		 * null when no label matches.
		 */
		public static SelfTimers getByName(String name) {
			for (SelfTimers t : values()) {
				if (t.getName().equals(name)) {
					return t;
				}
			}
			return null;
		}

		/**
		 * セルフタイマーの名前のリストを取得する。
		 *
		 * @return セルフタイマーの名前の配列
		 */
		public static String[] getSelfTimerNames() {
			// One label per constant, in the order the constants are declared, so the dialog lists
			// NONE first.
			SelfTimers[] selfTimers = values();
			int length = selfTimers.length;
			String[] names = new String[length];
			for (int i = 0; i < length; i++) {
				names[i] = selfTimers[i].getName();
			}
			return names;
		}
	}
}
