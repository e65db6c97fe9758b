/*
 * Stand-in for Google Analytics of Google Play services: the hit builders, written from this project's
 * callers. A hit is a map of Measurement Protocol parameters ("&t" hit type, "&ec" category, ...).
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
	public static class EventBuilder {
		private final Map<String, String> mHit = new HashMap<String, String>();

		public EventBuilder() {
			mHit.put("&t", "event");
		}

		public EventBuilder setCategory(String category) {
			mHit.put("&ec", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			mHit.put("&ea", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			mHit.put("&el", label);
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(mHit);
		}
	}

	public static class AppViewBuilder {
		private final Map<String, String> mHit = new HashMap<String, String>();

		public AppViewBuilder() {
			mHit.put("&t", "screenview");
		}

		public AppViewBuilder setNewSession() {
			mHit.put("&sc", "start");
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(mHit);
		}
	}
}
