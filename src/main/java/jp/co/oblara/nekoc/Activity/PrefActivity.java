/*
 * Settings screen of the camera: one list preference per sound button (prefs0LP, prefs1LP,
 * prefs2LP) holding the index into Const.SOUND as a string, or 99 for a random clip. Leaving it
 * returns RESULT_OK, so CameraActivity rebuilds its players at once.
 */
package jp.co.oblara.nekoc.Activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.google.analytics.tracking.android.EasyTracker;

import jp.co.oblara.nekoc.R;

public class PrefActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref);
		setResult(RESULT_OK);
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
