/*
 * Stand-in for the Facebook Android SDK 3.x: a Graph API request, written from this project's callers.
 * It is an HTTP GET of https://graph.facebook.com/<path>?<parameters>&access_token=<session token>
 * (unless the parameters hold one),
 * whose JSON answer becomes the Response.
 */
package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Request {
	private final Session mSession;
	private final String mGraphPath;
	private final Callback mCallback;
	private Bundle mParameters = new Bundle();

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private Request(Session session, String graphPath, Callback callback) {
		mSession = session;
		mGraphPath = graphPath;
		mCallback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", new Callback() {
			@Override
			public void onCompleted(Response response) {
				callback.onCompleted(response.getGraphObjectAs(GraphUser.class), response);
			}
		});
	}

	public static Request newGraphPathRequest(Session session, String graphPath, Callback callback) {
		return new Request(session, graphPath, callback);
	}

	public Bundle getParameters() {
		return mParameters;
	}

	public void setParameters(Bundle parameters) {
		mParameters = parameters;
	}

	/** Runs the requests one after another off the main thread; callbacks run on the main thread. */
	public static void executeBatchAsync(final Request... requests) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				for (final Request request : requests) {
					final Response response = executeAndWait(request);
					if (request.mCallback != null) {
						main.post(new Runnable() {
							@Override
							public void run() {
								request.mCallback.onCompleted(response);
							}
						});
					}
				}
			}
		}.start();
	}

	/** Blocking; a failed request gives a Response without a graph object. */
	public static Response executeAndWait(Request request) {
		Uri.Builder uri = Uri.parse("https://graph.facebook.com/" + request.mGraphPath).buildUpon();
		for (String key : request.mParameters.keySet()) {
			uri.appendQueryParameter(key, request.mParameters.getString(key));
		}
		if (request.mSession != null && !request.mParameters.containsKey("access_token")) {
			uri.appendQueryParameter("access_token", request.mSession.getAccessToken());
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
			try {
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) != -1;) {
					out.write(buf, 0, n);
				}
				return new Response(new JSONObject(out.toString("UTF-8")));
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			return new Response(null);
		}
	}
}
