// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics.Tracker): a no-op; hits are sent nowhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
	Tracker() {
	}

	/**
	 * Installs no uncaught-exception handler, unlike the library.
	 */
	public void enableExceptionReporting(boolean enable) {
	}

	public void enableAdvertisingIdCollection(boolean enable) {
	}

	public void send(Map<String, String> hit) {
	}
}
