/* Stand-in for the Facebook Android SDK 3.x: the answer to a Graph request, written from this project's callers. */
package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

public class Response {
	private final JSONObject mJson;

	Response(JSONObject json) {
		mJson = json;
	}

	/** Null when the request failed. */
	public <T extends GraphObject> T getGraphObjectAs(Class<T> graphObjectClass) {
		return mJson == null ? null : GraphObject.Factory.create(mJson, graphObjectClass);
	}
}
