/*
 * Checks the photo grid (ImageListActivity), the single-photo viewer (ImageViewActivity) and
 * AsyncImageView's HTTP loading under Robolectric. TestSupport.writePhoto puts the photos into the
 * shared photo folder. The grid lists them newest first, loads each cell behind a loading WebView
 * and opens the viewer with the whole path list and a position. The viewer's result comes back to
 * the grid as a toast. PhotoServer is a small socket server that counts responses and closed
 * connections and can hold one answer. With it, the last two tests check downsampling, connection
 * closing and that the latest load on a view wins.
 */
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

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

	/** Three 500x400 photos in the folder, oldest first by name. */
	private ArrayList<String> photos() throws Exception {
		// Returned in write order, a to c; the grid test compares grid index i with entry 2 - i.
		ArrayList<String> paths = new ArrayList<String>();
		for (String name : new String[] { "a.png", "b.png", "c.png" }) {
			paths.add(TestSupport.writePhoto(photoDir(), name, 500, 400).getAbsolutePath());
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
			// Newest first: grid item 0 is c.png and item 2 is a.png.
			assertEquals(listed.get(2 - i), grid.getAdapter().getItem(i));
		}
		View cell = grid.getChildAt(0);
		WebView loading = (WebView) cell.findViewById(R.id.imagelist_webview);
		// Until its bitmap is ready, each cell shows the loading GIF through loadDataWithBaseURL.
		assertTrue(shadowOf(loading).getLastLoadDataWithBaseURL().data
				.contains("file:///android_asset/loading.gif"));
		AsyncImageView image = (AsyncImageView) cell.findViewById(R.id.imagelist_image);
		// The loading view goes INVISIBLE once the image is set. The 500-pixel-wide photo then
		// shows at 250, half its width.
		TestSupport.idleUntil(() -> loading.getVisibility() == View.INVISIBLE);
		assertEquals(250, bitmapOf(image).getWidth());

		// Clicking position 1 must start the viewer with that position and the full path list.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent opened = shadowOf(gallery).getNextStartedActivity();
		assertEquals(ImageViewActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(1, opened.getIntExtra("position", -1));
		assertEquals(listed.get(1), opened.getStringArrayListExtra("pathList").get(1));
		// A RESULT_OK carrying TEXT makes the grid show that text as a toast.
		shadowOf(gallery).receiveResult(opened, Activity.RESULT_OK,
				new Intent().putExtra("TEXT", "OK!"));
		assertEquals("OK!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backKeyAndHomeFinishTheGallery() throws Exception {
		photos();
		ImageListActivity gallery = Robolectric.buildActivity(ImageListActivity.class).setup().get();
		// onKeyDown must consume the back key (true) and finish the gallery.
		assertTrue(gallery.onKeyDown(KeyEvent.KEYCODE_BACK,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(gallery.isFinishing());
		// A fresh gallery is built because the first one is already finishing.
		gallery = Robolectric.buildActivity(ImageListActivity.class).setup().get();
		assertTrue((gallery.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		shadowOf(gallery).clickMenuItem(android.R.id.home);
		assertTrue(gallery.isFinishing());
	}

	@Test
	public void noFolderGivesAnEmptyGrid() {
		ImageListActivity gallery = Robolectric.buildActivity(ImageListActivity.class).setup().get();
		// Nothing was written, so the grid is expected to be empty rather than fail.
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
		// The viewer scales the photo to the screen width and keeps its aspect ratio: height =
		// width * 400 / 500, so a 480-pixel width gives 384.
		int width = viewer.getResources().getDisplayMetrics().widthPixels;
		assertEquals(width, shown.getWidth());
		assertEquals(width * 400 / 500, shown.getHeight());
		TextView counter = (TextView) viewer.findViewById(R.id.image_text);
		// The counter shows position + 1 over the count, so position 1 of three reads 2/3.
		assertEquals("2/3", counter.getText().toString());
		View next = viewer.findViewById(R.id.image_next);
		View prev = viewer.findViewById(R.id.image_prev);
		next.performClick();
		assertEquals("3/3", counter.getText().toString());
		// At the last photo, next stays put and shows image_no_next. At the first photo, prev does
		// the same with image_no_prev.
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
		// Real decoding rules apply: a text file decodes to null, and the viewer must fall back to
		// R.drawable.noimage.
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
		// The viewer uses the support action bar, unlike the grid; home there finishes with
		// RESULT_OK and TEXT "OK!".
		assertTrue((viewer.getSupportActionBar().getDisplayOptions()
				& ActionBar.DISPLAY_HOME_AS_UP) != 0);
		shadowOf(viewer).clickMenuItem(android.R.id.home);
		assertTrue(viewer.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
		assertEquals("OK!", shadowOf(viewer).getResultIntent().getStringExtra("TEXT"));
	}

	/**
	 * A plain HTTP server on 127.0.0.1 that answers each path with its photo and says that it
	 * closes the connection; it counts the connections that the client then closes. The first
	 * request for /held waits for release.
	 */
	private static class PhotoServer extends Thread {
		/**
		 * Port 0 takes any free port; url reads it back.
		 */
		final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		/**
		 * Keyed by request path such as /cat, and filled by photo before any request arrives.
		 */
		final Map<String, byte[]> photos = new ConcurrentHashMap<String, byte[]>();
		/**
		 * Counts responses fully written.
		 */
		final AtomicInteger served = new AtomicInteger();
		/**
		 * Counts connections that the client closed after its response; a read timeout leaves them
		 * uncounted.
		 */
		final AtomicInteger closed = new AtomicInteger();
		/**
		 * asked opens when the first /held request arrives, and release lets that request answer.
		 */
		final CountDownLatch asked = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);

		PhotoServer() throws IOException {
			// Daemon, so an accept loop that is still running does not keep the JVM alive. Field
			// initialisers run before this body, so run sees the socket ready.
			setDaemon(true);
			start();
		}

		void photo(String path, int width, int height) throws Exception {
			// Also writes the photo into the photo folder (/cat becomes cat.png) and keeps its
			// bytes to serve.
			photos.put(path, Files.readAllBytes(TestSupport.writePhoto(photoDir(),
					path.substring(1) + ".png", width, height).toPath()));
		}

		String url(String path) {
			return "http://127.0.0.1:" + socket.getLocalPort() + path;
		}

		@Override
		public void run() {
			try {
				while (true) {
					Socket client = socket.accept();
					// One thread per connection, so a held /held request does not block /cat.
					new Thread(() -> answer(client)).start();
				}
			} catch (IOException stopped) {
			}
		}

		private void answer(Socket client) {
			try (Socket connection = client) {
				// A 20-second read timeout ends a handler whose client never closes; the exception
				// is swallowed.
				connection.setSoTimeout(20000);
				InputStream in = connection.getInputStream();
				// Only the request line is read, and its second token is the path.
				String path = new BufferedReader(new InputStreamReader(in)).readLine().split(" ")[1];
				// Only the first /held request is held: once asked reaches 0, later ones answer at
				// once.
				if (path.equals("/held") && asked.getCount() > 0) {
					asked.countDown();
					release.await();
				}
				byte[] photo = photos.get(path);
				OutputStream out = connection.getOutputStream();
				// Connection: close tells the client not to reuse the connection. Header bytes are
				// encoded as ISO-8859-1.
				out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + photo.length
						+ "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
				out.write(photo);
				out.flush();
				served.incrementAndGet();
				// Drains until the client closes its side, so closed counts only connections the
				// client actually closed.
				while (in.read() != -1) {
				}
				closed.incrementAndGet();
			} catch (Exception timedOut) {
			}
		}
	}

	@Test
	public void urlImageIsLoadedOverHttpSampledDownAndItsConnectionsClosed() throws Exception {
		PhotoServer server = new PhotoServer();
		server.photo("/cat", 500, 400);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AsyncImageView image = new AsyncImageView(activity);
		WebView loading = new WebView(activity);
		image.setUrlImage(server.url("/cat"), loading, activity.getResources().getDisplayMetrics());
		TestSupport.idleUntil(() -> loading.getVisibility() == View.INVISIBLE);
		// 500x400 sampled down by 2 gives 250x200.
		assertEquals(250, bitmapOf(image).getWidth());
		assertEquals(200, bitmapOf(image).getHeight());
		// the header's connection and the photo's
		TestSupport.idleUntil(() -> server.closed.get() == 2);
		// Closing the server socket ends the accept loop.
		server.socket.close();
	}

	@Test
	public void theLatestLoadOnAViewWinsOverASlowerEarlierOne() throws Exception {
		PhotoServer server = new PhotoServer();
		server.photo("/held", 100, 100);
		server.photo("/cat", 500, 400);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AsyncImageView image = new AsyncImageView(activity);
		WebView loading = new WebView(activity);
		image.setUrlImage(server.url("/held"), loading, activity.getResources().getDisplayMetrics());
		// The first load is now in flight and held at the server before the second one starts.
		assertTrue(server.asked.await(5, TimeUnit.SECONDS));
		image.setUrlImage(server.url("/cat"), loading, activity.getResources().getDisplayMetrics());
		// /cat finishes while /held is still waiting.
		TestSupport.idleUntil(() -> loading.getVisibility() == View.INVISIBLE);
		server.release.countDown();
		// Four responses, two connections per load, counting the held one after its release.
		TestSupport.idleUntil(() -> server.served.get() == 4);
		TestSupport.idleAfterWorkers();
		// Even after the late /held result arrives, the view must still show /cat's 250-pixel
		// width.
		assertEquals(250, bitmapOf(image).getWidth());
		server.socket.close();
	}
}
