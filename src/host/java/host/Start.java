/*
 * Starts the app in its host, Robolectric, as a launcher would: the package's launch intent (the
 * manifest's MAIN/LAUNCHER activity), one second for the splash, then the screen that it opens.
 * It prints each screen it reaches with its views. It does the host's part only: it tells the
 * media shadow about the clips and runs the ad server's stand-in where CommonConst.JSON_AD_HOST
 * points (ad.host, set by the build).
 *
 * Run: mvn -q test -Dtest=Start
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import adserver.AdServer;

import com.sun.net.httpserver.HttpServer;

import common.matome.AsyncAdView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
		HttpServer ads = AdServer.start(Integer.getInteger("ad.port"), "nend", "1", "start");
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		while (intent != null) {
			Activity activity = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
					intent).setup().get();
			// a second of real time, as on a device, for what worker threads post (the ad)
			for (int i = 0; i < 20; i++) {
				Thread.sleep(50);
				ShadowLooper.idleMainLooper();
			}
			print(activity);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			intent = shadowOf(activity).getNextStartedActivity();
			System.out.println(activity.isFinishing() ? "  (finished)" : "  (open)");
		}
		ads.stop(0);
	}

	private static void print(Activity activity) {
		System.out.println("screen: " + activity.getClass().getName());
		dump(activity.getWindow().getDecorView(), "  ");
	}

	private static void dump(View view, String indent) {
		if (view.getId() > 0x7f000000 || view instanceof TextView
				|| view.getParent() instanceof AsyncAdView) {
			String id = view.getId() > 0x7f000000
					? view.getResources().getResourceEntryName(view.getId()) : "";
			System.out.println(indent + view.getClass().getSimpleName() + " " + id
					+ (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				dump(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
