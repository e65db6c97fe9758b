/*
 * Stand-in for Google Analytics of Google Play services: a tracker, written from this project's callers.
 * Nothing leaves the device; each hit is kept, with the screen name set at the time under "&cd".
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
	private final List<Map<String, String>> mSentHits = new ArrayList<Map<String, String>>();
	private String mScreenName;

	Tracker() {
	}

	public void setScreenName(String screenName) {
		mScreenName = screenName;
	}

	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		if (mScreenName != null) {
			hit.put("&cd", mScreenName);
		}
		mSentHits.add(hit);
	}

	/** The hits sent so far, oldest first. */
	public synchronized List<Map<String, String>> getSentHits() {
		return new ArrayList<Map<String, String>>(mSentHits);
	}
}
