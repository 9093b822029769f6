// Stand-in for Google Play services Analytics: no analytics service is reachable here, so it
// only hands out trackers and logs activity starts.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker newTracker(String trackingId) {
		Log.i("GoogleAnalytics", "new tracker " + trackingId);
		return new Tracker();
	}

	public void reportActivityStart(Activity activity) {
		Log.i("GoogleAnalytics", "activity start " + activity.getClass().getSimpleName());
	}
}
