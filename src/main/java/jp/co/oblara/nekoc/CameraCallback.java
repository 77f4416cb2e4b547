/*
 * Surface events and all camera work of CameraActivity. The camera opens when the preview's surface
 * is created, previews while the surface lives and is released when it is destroyed. The activity
 * reads the supported modes from here and writes the chosen raw values back. takePicture waits out
 * the self-timer, takes a JPEG, draws the frame view over it and saves it in the photo folder.
 */
package jp.co.oblara.nekoc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.oblara.nekoc.common.Const;

public class CameraCallback implements SurfaceHolder.Callback {

	private final static String TAG = CameraCallback.class.getSimpleName();

	private Context context;
	private SurfaceView view;
	/** Open from surfaceCreated to surfaceDestroyed, null otherwise. */
	private Camera camera = null;

	public CameraCallback(Context context) {
		this.context = context;
	}

	public void setInit(SurfaceView view) {
		this.view = view;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		camera = Camera.open();
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Log.e(TAG, "setPreviewDisplay", e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		camera.startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	// Each list comes fresh from the camera, so the activity may relabel it in place. null: the
	// camera reports none, or no camera is open.
	public List<String> getSupportedFlashModes() {
		return camera == null ? null : camera.getParameters().getSupportedFlashModes();
	}

	public List<String> getSupportedFocusModes() {
		return camera == null ? null : camera.getParameters().getSupportedFocusModes();
	}

	public List<String> getSupportedSceneModes() {
		return camera == null ? null : camera.getParameters().getSupportedSceneModes();
	}

	public List<String> getSupportedColorEffects() {
		return camera == null ? null : camera.getParameters().getSupportedColorEffects();
	}

	public List<String> getSupportedWhiteBalance() {
		return camera == null ? null : camera.getParameters().getSupportedWhiteBalance();
	}

	public void setFlashMode(String value) {
		Camera.Parameters parameters = camera.getParameters();
		parameters.setFlashMode(value);
		camera.setParameters(parameters);
	}

	public void setFocusMode(String value) {
		Camera.Parameters parameters = camera.getParameters();
		parameters.setFocusMode(value);
		camera.setParameters(parameters);
	}

	public void setSceneMode(String value) {
		Camera.Parameters parameters = camera.getParameters();
		parameters.setSceneMode(value);
		camera.setParameters(parameters);
	}

	public void setColorEffect(String value) {
		Camera.Parameters parameters = camera.getParameters();
		parameters.setColorEffect(value);
		camera.setParameters(parameters);
	}

	public void setWhiteBalance(String value) {
		Camera.Parameters parameters = camera.getParameters();
		parameters.setWhiteBalance(value);
		camera.setParameters(parameters);
	}

	/**
	 * Runs on the shot button's worker thread: sleeps selfTimer seconds, then takes the picture.
	 * The frame is drawn over the JPEG at the photo's scale before it is saved.
	 */
	public void takePicture(int selfTimer, final CameraFrame frame) {
		try {
			Thread.sleep(selfTimer * 1000L);
		} catch (InterruptedException e) {
			Log.e(TAG, "selfTimer", e);
		}
		camera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length)
						.copy(Bitmap.Config.ARGB_8888, true);
				Canvas canvas = new Canvas(photo);
				canvas.scale((float) photo.getWidth() / frame.getWidth(),
						(float) photo.getHeight() / frame.getHeight());
				frame.draw(canvas);
				savePhoto(photo);
				camera.startPreview();
			}
		});
	}

	/** Saves the photo as a new JPEG named by the time taken, in the folder the app reads. */
	private void savePhoto(Bitmap photo) {
		File dir;
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			dir = new File(Environment.getExternalStorageDirectory().getPath()
					+ Const.IMAGE_SAVE_PATH);
		} else {
			dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
					"neko_cam");
		}
		dir.mkdirs();
		String name = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.JAPAN).format(new Date());
		try {
			FileOutputStream out = new FileOutputStream(new File(dir, name + ".jpg"));
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "savePhoto", e);
		}
	}
}
