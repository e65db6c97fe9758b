/*
 * Stand-in for the Facebook Android SDK 3.x: a sign-in session, written from this project's callers.
 * There is no real sign-in: openForRead starts, from the request's activity, an intent for result with
 * request code 64206; the activity hands the result to onActivityResult, which opens the session with a
 * token taken from the result's "access_token" extra, or a local random one.
 */
package com.facebook;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.UUID;

public class Session {
	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;
	private static final String ACTION_LOGIN = "com.facebook.LOGIN";

	private static Session sActiveSession;

	private SessionState mState = SessionState.CREATED;
	private String mAccessToken;
	private OpenRequest mPendingRequest;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private final Activity mActivity;
		private StatusCallback mCallback;

		public OpenRequest(Activity activity) {
			mActivity = activity;
		}

		/**
		 * The permissions are dropped here; the SDK requests them at sign-in.
		 */
		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}

		/**
		 * Ignored here, unlike the SDK.
		 */
		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			mCallback = callback;
			return this;
		}
	}

	/**
	 * The context is unused and the state always starts CREATED, where the SDK may load a cached
	 * token and start CREATED_TOKEN_LOADED.
	 */
	public Session(Context context) {
	}

	public static void setActiveSession(Session session) {
		sActiveSession = session;
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public SessionState getState() {
		return mState;
	}

	public boolean isOpened() {
		return mState == SessionState.OPENED;
	}

	public boolean isClosed() {
		return mState == SessionState.CLOSED || mState == SessionState.CLOSED_LOGIN_FAILED;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void openForRead(OpenRequest request) {
		mPendingRequest = request;
		mState = SessionState.OPENING;
		try {
			request.mActivity.startActivityForResult(new Intent(ACTION_LOGIN).setPackage("com.facebook.katana"),
					DEFAULT_AUTHORIZE_ACTIVITY_CODE);
		} catch (ActivityNotFoundException e) {
			finishOpen(SessionState.CLOSED_LOGIN_FAILED, new FacebookAuthorizationException("No app answers the sign-in"));
		}
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || mPendingRequest == null) {
			return false;
		}
		if (resultCode != Activity.RESULT_OK) {
			finishOpen(SessionState.CLOSED_LOGIN_FAILED, new FacebookAuthorizationException("Sign-in canceled"));
			return true;
		}
		mAccessToken = data != null ? data.getStringExtra("access_token") : null;
		if (mAccessToken == null) {
			mAccessToken = UUID.randomUUID().toString().replace("-", "");
		}
		finishOpen(SessionState.OPENED, null);
		return true;
	}

	private void finishOpen(SessionState state, Exception exception) {
		StatusCallback callback = mPendingRequest.mCallback;
		mPendingRequest = null;
		mState = state;
		callback.call(this, state, exception);
	}

	/**
	 * Callbacks hear nothing of the close here; the SDK reports CLOSED to them.
	 */
	public void closeAndClearTokenInformation() {
		mAccessToken = null;
		mState = SessionState.CLOSED;
	}
}
