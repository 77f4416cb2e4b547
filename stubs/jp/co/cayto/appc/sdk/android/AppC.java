/*
 * Stand-in for the appC ad SDK; the ad service is not rebuilt. It only logs the screen it is made
 * for and each cut-in set up.
 */
package jp.co.cayto.appc.sdk.android;

import android.app.Activity;
import android.util.Log;

public class AppC {
	private static final String TAG = AppC.class.getSimpleName();
	private final Activity activity;

	public AppC(Activity activity) {
		this.activity = activity;
		Log.d(TAG, "AppC " + activity.getClass().getSimpleName());
	}

	public void initCutin() {
		Log.d(TAG, "initCutin " + activity.getClass().getSimpleName());
	}
}
