// Stand-in for Google Analytics' GoogleAnalytics (com.google.android.gms.analytics.GoogleAnalytics): a no-op; nothing
// is reported anywhere.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {
	private GoogleAnalytics() {
	}

	/**
	 * Each call gives a new instance, unlike the SDK, which hands out one shared instance.
	 */
	public static GoogleAnalytics getInstance(Context context) {
		return new GoogleAnalytics();
	}

	public void reportActivityStart(Activity activity) {
	}

	public void reportActivityStop(Activity activity) {
	}

	public void setLocalDispatchPeriod(int seconds) {
	}

	/** A tracker configured by an xml resource. */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}

	/** A tracker for a tracking id. */
	public Tracker newTracker(String trackingId) {
		return new Tracker();
	}
}
