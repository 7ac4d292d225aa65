// Stand-in for the analytics service's tracker: it sends nothing and only logs each hit.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {

	private static final String TAG = "GoogleAnalyticsTracker";
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void start(String accountId, Context context) {
		Log.d(TAG, "start " + accountId);
	}

	public void trackPageView(String page) {
		Log.d(TAG, "page view " + page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.d(TAG, "event " + category + " / " + action + " / " + label + " / " + value);
	}

	/**
	 * This stub sends nothing, unlike the real tracker, whose dispatch uploads queued hits.
	 */
	public void dispatch() {
		Log.d(TAG, "dispatch");
	}

	public void stop() {
		Log.d(TAG, "stop");
	}
}
