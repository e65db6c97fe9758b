/* Stand-in for Google Analytics of Google Play services: the entry point, written from this project's callers. */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics sInstance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	/** The configuration resource is not read. */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
