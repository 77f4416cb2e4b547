package jp.co.oblara.nekoc.Activity;

import static jp.co.oblara.nekoc.TestSupport.photoDir;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;

import jp.co.oblara.nekoc.AsyncImageView;
import jp.co.oblara.nekoc.R;
import jp.co.oblara.nekoc.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	/** Three 500x400 photos in the folder, in the order that listFiles gives. */
	private ArrayList<String> photos() throws Exception {
		ArrayList<String> paths = new ArrayList<String>();
		for (String name : new String[] { "a.png", "b.png", "c.png" }) {
			TestSupport.writePhoto(photoDir(), name, 500, 400);
		}
		for (File file : photoDir().listFiles()) {
			paths.add(file.getAbsolutePath());
		}
		return paths;
	}

	private Bitmap bitmapOf(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	@Test
	public void gridShowsPhotosNewestFirstLoadsThemAndOpensTheViewer() throws Exception {
		ArrayList<String> listed = photos();
		ImageListActivity gallery = Robolectric.buildActivity(ImageListActivity.class).setup().get();
		GridView grid = (GridView) gallery.findViewById(R.id.gridView1);
		assertEquals(3, grid.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(listed.get(2 - i), grid.getAdapter().getItem(i));
		}
		View cell = grid.getChildAt(0);
		WebView loading = (WebView) cell.findViewById(R.id.imagelist_webview);
		assertTrue(shadowOf(loading).getLastLoadDataWithBaseURL().data
				.contains("file:///android_asset/loading.gif"));
		AsyncImageView image = (AsyncImageView) cell.findViewById(R.id.imagelist_image);
		TestSupport.idleUntil(() -> loading.getVisibility() == View.INVISIBLE);
		assertEquals(250, bitmapOf(image).getWidth());

		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent opened = shadowOf(gallery).getNextStartedActivity();
		assertEquals(ImageViewActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(1, opened.getIntExtra("position", -1));
		assertEquals(listed.get(1), opened.getStringArrayListExtra("pathList").get(1));
		shadowOf(gallery).receiveResult(opened, Activity.RESULT_OK,
				new Intent().putExtra("TEXT", "OK!"));
		assertEquals("OK!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backKeyAndHomeFinishTheGallery() throws Exception {
		photos();
		ImageListActivity gallery = Robolectric.buildActivity(ImageListActivity.class).setup().get();
		assertTrue(gallery.onKeyDown(KeyEvent.KEYCODE_BACK,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(gallery.isFinishing());
		gallery = Robolectric.buildActivity(ImageListActivity.class).setup().get();
		assertTrue((gallery.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		shadowOf(gallery).clickMenuItem(android.R.id.home);
		assertTrue(gallery.isFinishing());
	}

	@Test
	public void noFolderGivesAnEmptyGrid() {
		ImageListActivity gallery = Robolectric.buildActivity(ImageListActivity.class).setup().get();
		assertEquals(0, ((GridView) gallery.findViewById(R.id.gridView1)).getAdapter().getCount());
	}

	private ImageViewActivity viewer(ArrayList<String> paths, int position) {
		return Robolectric.buildActivity(ImageViewActivity.class, new Intent()
				.putStringArrayListExtra("pathList", paths).putExtra("position", position))
				.setup().get();
	}

	@Test
	public void viewerShowsThePhotoAtScreenWidthAndSteps() throws Exception {
		ImageViewActivity viewer = viewer(photos(), 1);
		Bitmap shown = bitmapOf((ImageView) viewer.findViewById(R.id.image_image_img));
		int width = viewer.getResources().getDisplayMetrics().widthPixels;
		assertEquals(width, shown.getWidth());
		assertEquals(width * 400 / 500, shown.getHeight());
		TextView counter = (TextView) viewer.findViewById(R.id.image_text);
		assertEquals("2/3", counter.getText().toString());
		View next = viewer.findViewById(R.id.image_next);
		View prev = viewer.findViewById(R.id.image_prev);
		next.performClick();
		assertEquals("3/3", counter.getText().toString());
		next.performClick();
		assertEquals("3/3", counter.getText().toString());
		assertEquals(viewer.getString(R.string.image_no_next), ShadowToast.getTextOfLatestToast());
		prev.performClick();
		prev.performClick();
		assertEquals("1/3", counter.getText().toString());
		prev.performClick();
		assertEquals("1/3", counter.getText().toString());
		assertEquals(viewer.getString(R.string.image_no_prev), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unreadableFileShowsNoImage() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		photoDir().mkdirs();
		File text = new File(photoDir(), "broken.jpg");
		try (FileWriter writer = new FileWriter(text)) {
			writer.write("not a photo");
		}
		ArrayList<String> paths = new ArrayList<String>();
		paths.add(text.getAbsolutePath());
		ImageView image = (ImageView) viewer(paths, 0).findViewById(R.id.image_image_img);
		assertEquals(R.drawable.noimage, shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void viewerHomeReturnsOk() throws Exception {
		ImageViewActivity viewer = viewer(photos(), 0);
		assertTrue((viewer.getSupportActionBar().getDisplayOptions()
				& ActionBar.DISPLAY_HOME_AS_UP) != 0);
		shadowOf(viewer).clickMenuItem(android.R.id.home);
		assertTrue(viewer.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
		assertEquals("OK!", shadowOf(viewer).getResultIntent().getStringExtra("TEXT"));
	}

	@Test
	public void urlImageIsLoadedOverHttpAndSampledDown() throws Exception {
		byte[] png = Files.readAllBytes(TestSupport.writePhoto(photoDir(), "url.png", 500, 400)
				.toPath());
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/cat.png", exchange -> {
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		server.start();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AsyncImageView image = new AsyncImageView(activity);
		WebView loading = new WebView(activity);
		image.setUrlImage("http://127.0.0.1:" + server.getAddress().getPort() + "/cat.png",
				loading, activity.getResources().getDisplayMetrics());
		TestSupport.idleUntil(() -> loading.getVisibility() == View.INVISIBLE);
		server.stop(0);
		assertEquals(250, bitmapOf(image).getWidth());
		assertEquals(200, bitmapOf(image).getHeight());
	}
}
