/*
 * Stand-in for Google Analytics v2's Tracker; the analytics service is not rebuilt. It only logs
 * the events it is given.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
	private static final String TAG = Tracker.class.getSimpleName();

	public void sendEvent(String category, String action, String label, Long value) {
		Log.d(TAG, "sendEvent " + category + " / " + action + " / " + label + " / " + value);
	}
}
