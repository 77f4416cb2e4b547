/*
 * Stand-in for nend's banner view; the ad service is not rebuilt. An empty view that logs the spot
 * id and key it is given and each loadAd call.
 */
package net.nend.android;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class NendAdView extends View {
	private static final String TAG = NendAdView.class.getSimpleName();

	public NendAdView(Context context, int spotId, String apiKey) {
		super(context);
		Log.d(TAG, "NendAdView spotId:" + spotId + " apiKey:" + apiKey);
	}

	public void loadAd() {
		Log.d(TAG, "loadAd");
	}
}
