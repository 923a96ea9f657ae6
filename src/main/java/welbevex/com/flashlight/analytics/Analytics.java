/*
 * Application subclass that creates one Google Analytics Tracker per TrackerType on first request
 * and caches it in a map.
 */
package welbevex.com.flashlight.analytics;

import android.app.Application;

import com.torreza.app.R;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class Analytics extends Application {

	public enum TrackerType {APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER }
	public static int instanceCount = 0;
	HashMap<TrackerType, Tracker> trackers = new HashMap<>();


	/**
	 * Synchronized, so two threads asking for the same type at once cannot build two trackers.
	 * APP_TRACKER uses a property id string, GLOBAL_TRACKER an XML config, and any other type
	 * falls through to the ecommerce config.
	 */
	public synchronized Tracker getTracker(TrackerType trackerId) {
		if (!trackers.containsKey(trackerId)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker tracker;
			if (trackerId == TrackerType.APP_TRACKER) {
				tracker = analytics.newTracker("UA-00000000-0");
			} else if (trackerId == TrackerType.GLOBAL_TRACKER) {
				tracker = analytics.newTracker(R.xml.global_tracker);
			} else {
				tracker = analytics.newTracker(R.xml.ecommerce_tracker);
			}
			trackers.put(trackerId, tracker);
		}
		return trackers.get(trackerId);
	}
}
