/*
 * Stand-in for the Facebook Android SDK 3.x: a Graph API object, written from this project's callers.
 * Every model type is the same wrapper around the parsed JSON; getProperty returns the raw JSON value
 * (a JSONObject for a nested object, a Boolean for a flag, null when absent).
 */
package com.facebook.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public interface GraphObject {
	Object getProperty(String propertyName);

	final class Factory {
		private Factory() {
		}

		public static <T extends GraphObject> T create(JSONObject json, Class<T> graphObjectClass) {
			// Only GraphUser, GraphMultiResult and GraphObject cast here, and any other interface
			// throws ClassCastException; the SDK builds a proxy for any GraphObject interface.
			return graphObjectClass.cast(new Json(json));
		}

		private static class Json implements GraphUser, GraphMultiResult {
			private final JSONObject mJson;

			Json(JSONObject json) {
				mJson = json;
			}

			@Override
			public Object getProperty(String propertyName) {
				return mJson.opt(propertyName);
			}

			@Override
			public String getId() {
				return mJson.optString("id", null);
			}

			@Override
			public String getName() {
				return mJson.optString("name", null);
			}

			@Override
			public GraphObjectList<GraphObject> getData() {
				JsonList<GraphObject> list = new JsonList<GraphObject>();
				JSONArray data = mJson.optJSONArray("data");
				for (int i = 0; data != null && i < data.length(); i++) {
					list.add(new Json(data.optJSONObject(i)));
				}
				return list;
			}
		}

		private static class JsonList<T> extends ArrayList<T> implements GraphObjectList<T> {
			@Override
			public <U extends GraphObject> GraphObjectList<U> castToListOf(Class<U> graphObjectClass) {
				JsonList<U> list = new JsonList<U>();
				for (T item : this) {
					list.add(graphObjectClass.cast(item));
				}
				return list;
			}
		}
	}
}
