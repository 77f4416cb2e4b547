package jp.co.oblara.nekoc;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Photos in the folder the app reads, and waiting for the app's worker threads. */
public class TestSupport {

	public static File photoDir() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
				"neko_cam");
	}

	public static File writePhoto(File dir, String name, int width, int height) throws Exception {
		dir.mkdirs();
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
					.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** Gives the app's worker threads half a second, then runs what they posted. */
	public static void idleAfterWorkers() throws InterruptedException {
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
	}

	/** Runs the main looper until the condition holds, for at most 15 seconds. */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}
}
