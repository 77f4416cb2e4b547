/*
 * Drives CameraActivity under Robolectric with the shadow camera and media player. Surface events
 * open and release the camera, the three sound buttons play their clips, and a settings choice
 * changes a button's clip. The shot button saves a JPEG and shows a thumbnail, and the mode
 * dialogs write raw values into the camera's parameters. tellTheHost runs before each test, so
 * every player the activity creates lands in players and every clip reports a 400 ms length. open
 * then reads the Camera out of the activity's camera field so that assertions can inspect its
 * shadow.
 */
package jp.co.oblara.nekoc.Activity;

import static jp.co.oblara.nekoc.TestSupport.photoDir;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.oblara.nekoc.R;
import jp.co.oblara.nekoc.TestSupport;
import jp.co.oblara.nekoc.common.Const;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

	/**
	 * Every MediaPlayer created during the test, in creation order; clip and the random-sound test
	 * read it.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	private CameraActivity activity;
	private ShadowSurfaceView.FakeSurfaceHolder holder;
	private Camera camera;

	@Before
	public void tellTheHost() {
		// Each clip reports a 400 ms duration and prepares with no delay, so players are already
		// PREPARED once the screen is open.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// a missing or unreadable file decodes to null, as on a device
		ShadowBitmapFactory.setAllowInvalidImageData(false);
	}

	/** Opens the camera screen and fires the surface events as the display would. */
	private void open() {
		activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
		holder = shadowOf((SurfaceView) activity.findViewById(R.id.camera_view))
				.getFakeSurfaceHolder();
		// Fires surfaceCreated on every callback before surfaceChanged. CameraCallback opens the
		// camera in the first and starts the preview in the second, so the reverse order would
		// call startPreview on a null camera.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(PixelFormat.RGBX_8888, 640, 480);
		// Read here while the camera is open: surfaceDestroyed sets that field back to null.
		camera = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "camera"), "camera");
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private void shoot() {
		// the shadow camera hands empty JPEG data to the picture callback: decode it to a stand-in
		ShadowBitmapFactory.setAllowInvalidImageData(true);
		click(R.id.camera_shotbutton);
	}

	/**
	 * Keeps the last matching player, so the newest one wins when a clip's player has been
	 * rebuilt. Returns null if none matches.
	 */
	private ShadowMediaPlayer clip(int resId) {
		ShadowMediaPlayer found = null;
		for (MediaPlayer player : players) {
			if (shadowOf(player).getSourceResId() == resId) {
				found = shadowOf(player);
			}
		}
		return found;
	}

	private Bitmap thumbnail() {
		// The tests expect null here before any shot, not an exception.
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.camera_preview))
				.getDrawable()).getBitmap();
	}

	private ShadowAlertDialog dialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void previewFollowsTheSurface() {
		open();
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(holder, shadowOf(camera).getPreviewDisplay());
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}
		assertFalse(shadowOf(camera).isPreviewing());
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void soundButtonsPlayTheirClipsAndRestartAPlayingOne() {
		open();
		int[] buttons = { R.id.camera_naki1, R.id.camera_naki2, R.id.camera_naki3 };
		for (int i = 0; i < buttons.length; i++) {
			assertEquals(ShadowMediaPlayer.State.PREPARED, clip(Const.SOUND[i]).getState());
			click(buttons[i]);
			assertEquals(ShadowMediaPlayer.State.STARTED, clip(Const.SOUND[i]).getState());
		}
		// 200 ms of looper time moves the first clip to 200 of its 400 ms, so it is still playing
		// when pressed again.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertEquals(200, clip(Const.SOUND[0]).getCurrentPositionRaw());
		click(R.id.camera_naki1);
		ShadowLooper.idleMainLooper();
		assertEquals(ShadowMediaPlayer.State.STARTED, clip(Const.SOUND[0]).getState());
		// The second press restarts the same clip from 0.
		assertEquals(0, clip(Const.SOUND[0]).getCurrentPositionRaw());
	}

	@Test
	public void randomSoundPicksANewClipOnEveryPress() {
		// "99" selects a random clip for the third button. commit writes it before open reads the
		// preferences.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("prefs2LP", "99").commit();
		open();
		// The three players created at open belong to the buttons in order, so index 2 is the
		// third button's.
		MediaPlayer previous = players.get(2);
		for (int press = 1; press <= 2; press++) {
			int created = players.size();
			click(R.id.camera_naki3);
			// Each press adds exactly one player and ends the previous one (END), so random clips
			// do not pile up.
			assertEquals(created + 1, players.size());
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(previous).getState());
			previous = players.get(created);
			ShadowMediaPlayer newest = shadowOf(previous);
			assertEquals(ShadowMediaPlayer.State.STARTED, newest.getState());
			int resId = newest.getSourceResId();
			// Whatever is picked must be one of Const.SOUND's resources.
			assertTrue(Arrays.stream(Const.SOUND).anyMatch(sound -> sound == resId));
		}
	}

	@Test
	public void settingsChoiceReachesItsSoundButton() {
		open();
		click(R.id.camera_setbutton);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		PrefActivity prefs = Robolectric.buildActivity(PrefActivity.class, settings).setup().get();
		ListPreference second = (ListPreference) prefs.findPreference("prefs1LP");
		// The second button defaults to index "1", and its list offers 19 values.
		assertEquals("1", second.getValue());
		assertEquals(19, second.getEntryValues().length);
		// The final assertion expects index "9" to play R.raw.elephant.
		second.setValue("9");
		prefs.finish();
		// PrefActivity sets RESULT_OK in onCreate, so finishing it returns OK without any other
		// step.
		assertEquals(Activity.RESULT_OK, shadowOf(prefs).getResultCode());
		// Delivering this result is what makes the camera screen rebuild its players before the
		// next press.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		click(R.id.camera_naki2);
		assertEquals(ShadowMediaPlayer.State.STARTED, clip(R.raw.elephant).getState());
	}

	@Test
	public void shotSavesANewPhotoThatTheThumbnailShows() throws Exception {
		open();
		assertNull(thumbnail());
		// The shot runs on a worker thread; with no timer set, it must finish within three seconds
		// of real time.
		long start = System.currentTimeMillis();
		shoot();
		TestSupport.idleUntil(() -> thumbnail() != null);
		assertTrue(System.currentTimeMillis() - start < 3000);
		String[] photos = photoDir().list();
		// Exactly one photo, named by its time and ending in .jpg. The picture callback has also
		// restarted the preview.
		assertEquals(1, photos.length);
		assertTrue(photos[0].endsWith(".jpg"));
		assertTrue(shadowOf(camera).isPreviewing());
	}

	@Test
	public void timerChoiceDelaysTheNextShot() throws Exception {
		open();
		click(R.id.camera_timerbutton);
		assertArrayEquals(new CharSequence[] { "NONE", "3 sec", "10 sec" }, dialog().getItems());
		// Item 1 picks 3 seconds. takePicture sleeps selfTimer * 1000 ms, so no photo can appear
		// before 3000 ms.
		dialog().clickOnItem(1);
		long start = System.currentTimeMillis();
		shoot();
		// list() stays null until savePhoto's mkdirs creates the folder, and that happens only
		// after the sleep.
		TestSupport.idleUntil(() -> photoDir().list() != null);
		assertTrue(System.currentTimeMillis() - start >= 3000);
	}

	@Test
	public void modeDialogsSendTheRawValueAndLeaveOutRemovedModes() {
		open();
		// Relies on the shadow camera returning the same Parameters object each time, so setting
		// the value lists here changes what the getSupported methods report.
		Camera.Parameters parameters = camera.getParameters();
		// Four focus and four scene values, but the dialogs below list only two labels each: the
		// other modes are left out.
		parameters.set("focus-mode-values", "auto,continuous-picture,macro,continuous-video");
		parameters.set("scene-mode-values", "portrait,auto,landscape,night");
		click(R.id.camera_flbutton);
		assertEquals(activity.getString(R.string.camera_flash_title), dialog().getTitle());
		assertArrayEquals(new CharSequence[] { "自動", "オン", "オフ" }, dialog().getItems());
		// The dialog writes the raw value "off", not the label that was shown.
		dialog().clickOnItem(2);
		assertEquals("off", camera.getParameters().getFlashMode());
		click(R.id.camera_afbutton);
		assertArrayEquals(new CharSequence[] { "オート", "マクロ" }, dialog().getItems());
		dialog().clickOnItem(1);
		assertEquals("macro", camera.getParameters().getFocusMode());
		click(R.id.camera_scenebutton);
		assertArrayEquals(new CharSequence[] { "オート", "夜景" }, dialog().getItems());
		dialog().clickOnItem(1);
		assertEquals("night", camera.getParameters().getSceneMode());
	}

	@Test
	public void modeButtonsShowAnErrorWhenTheCameraReportsNone() {
		open();
		// Flash and focus lists are removed here. scene-mode-values is never set, so the scene
		// button is expected to show its error as well.
		camera.getParameters().remove("flash-mode-values");
		camera.getParameters().remove("focus-mode-values");
		int[][] cases = { { R.id.camera_flbutton, R.string.camera_flash_err_msg },
				{ R.id.camera_afbutton, R.string.camera_focus_err_msg },
				{ R.id.camera_scenebutton, R.string.camera_scene_err_msg } };
		for (int[] c : cases) {
			click(c[0]);
			assertEquals(activity.getString(c[1]), dialog().getMessage());
		}
	}

	@Test
	public void effectAndWhiteBalanceItemsOnlyForWhatTheCameraReports() {
		open();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// No effect or white-balance values are reported, so the options menu gets no items.
		assertEquals(0, menu.size());
		// Two of the four effects are left out, leaving two labels.
		camera.getParameters().set("effect-values", "none,posterize,mono,washed");
		camera.getParameters().set("whitebalance-values", "auto,daylight");
		menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals(2, menu.size());
		// Item 0 is the colour-effect item and item 1 is white balance, as the titles below
		// confirm.
		activity.onOptionsItemSelected(menu.getItem(0));
		assertEquals(activity.getString(R.string.camera_color_title), dialog().getTitle());
		assertArrayEquals(new CharSequence[] { "なし", "モノクロ" }, dialog().getItems());
		dialog().clickOnItem(1);
		assertEquals("mono", camera.getParameters().getColorEffect());
		activity.onOptionsItemSelected(menu.getItem(1));
		assertEquals(activity.getString(R.string.camera_white_title), dialog().getTitle());
		assertArrayEquals(new CharSequence[] { "オート", "晴天" }, dialog().getItems());
		dialog().clickOnItem(1);
		assertEquals("daylight", camera.getParameters().getWhiteBalance());
	}

	@Test
	public void thumbnailOpensTheGallery() {
		open();
		click(R.id.camera_preview);
		assertEquals(ImageListActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
