package com.obverex.preciousmetaltracker;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application: keeps one analytics Tracker per tracker name.
 */
public class PreciousMetalTrackerApp extends Application {

	public enum TrackerName {
		GLOBAL_TRACKER
	}

	private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	/**
	 * Synchronized so that concurrent first calls create only one Tracker per name. Every later
	 * call returns that same Tracker.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(DashboardActivity.GOOGANALYTICS));
		}
		return mTrackers.get(trackerId);
	}
}
