/*
 * Holds one process-wide Facebook login state using the Facebook SDK's Session API. The token,
 * user id, name, email and picture path are kept in fields and mirrored in the fb.pref shared
 * preferences. initial must run first: it binds a weakly held Activity and loads the saved values
 * once. login opens a read session; the session callback call stores the token and sends an
 * asynchronous /me request, and onCompleted saves the profile, broadcasts ACTION_SOCIAL_FB_LOGIN
 * through TileManager and closes the session. logout and close both clear the fields and the
 * session; logout also wipes the preferences and broadcasts ACTION_SOCIAL_FB_LOGOUT.
 */
package com.talvetra.dailyaha.social.facebook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.talvetra.dailyaha.tile.TileUpdateMessage;
import com.talvetra.dailyaha.tile.manager.TileManager;
import com.talvetra.utils.NetHelper;
import com.facebook.FacebookAuthorizationException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * FacebookClient is Singleton of Facebook login and logout and get user profile.
 * after success finish login, it will save login information into shared preference.
 *
 */
@SuppressWarnings("deprecation")
public class FacebookClient implements Session.StatusCallback, Request.GraphUserCallback {
	protected static FacebookClient _instance = null;

	public static final String FB_EMAIL					= "facebook.email";
	public static final String FB_USERNAME				= "facebook.username";
	public static final String FB_USERID				= "facebook.userid";
	public static final String FB_PICTURE				= "facebook.picture";
	public static final String FB_TOKEN					= "facebook.accesstoken";
	public static final String FB_PREF_NAME				= "fb.pref";
	public static final String FB_ACCOUNT_TYPE = "com.facebook.auth.login";

	public static final String FB_POST_INTENT = "fb://post/%1$s?owner=%2$s";
	public static final String FB_POST_WEB = "https://www.facebook.com/%1$s/posts/%2$s";

	/**
	 * Held weakly so the singleton does not keep the Activity alive. login and logout return early
	 * once the Activity has been collected, and they read this reference directly, so initial must
	 * have run before either is called.
	 */
	private WeakReference<Activity> mCallbackRef = null;
	/**
	 * An empty token means logged out, because isLogin tests only this field.
	 */
	private String mToken = "";
	private String mUserName = "";
	private String mUserId = "";
	private String mEmail = "";
	private String mPicPath = "";

	/**
	 * Makes initial load the preferences only once. close resets it, so the next initial reloads
	 * them.
	 */
	private boolean isInitailize = false;
	/**
	 * This class only stores the flag. AccountsSetting.onStart reads it and clears it.
	 */
	private boolean isAccountChanged = false;

	private OnLoginCompleteListener mLoginCompleteListener = null;
	/**
	 * Set when call sees an opened session. onCompleted, logout and close each close it and set it
	 * back to null.
	 */
	private Session mSession = null;

	/**
	 * Interface for Login complete.
	 */
	public interface OnLoginCompleteListener {
		public void onComplete(GraphUser user, Response response);
	}

	protected FacebookClient() {
	}

	public static FacebookClient getInstance() {
		if (_instance == null) {
			_instance = new FacebookClient();
		}
		return _instance;
	}

	/**
	 * Initialize facebook client, restore user information from shared preference.
	 */
	public void initial(Activity callback) {
		// The Activity reference is replaced on every call, even when the preferences were already
		// loaded.
		mCallbackRef = new WeakReference<Activity>(callback);

		if (!isInitailize) {
			// Mode 0 is Context.MODE_PRIVATE.
			SharedPreferences settings = callback.getSharedPreferences(FB_PREF_NAME, 0);

			mToken = settings.getString(FB_TOKEN, "");
			mUserId = settings.getString(FB_USERID, "");
			mUserName = settings.getString(FB_USERNAME, "");
			mEmail = settings.getString(FB_EMAIL, "");
			mPicPath = settings.getString(FB_PICTURE, "");

			isInitailize = true;
		}
	}

	public void login() {
		if (mCallbackRef.get() == null) {
			return;
		}

		boolean fbInstalled = false;

		if (!fbInstalled) {

			Session session = null;
			if (!fbInstalled) {
				// start Facebook Login
				if (!fbInstalled) {
					// fbInstalled is false throughout, so every call builds a new Session bound to
					// the Activity and makes it the active one.
					session = new Session(mCallbackRef.get());
				}
				Session.setActiveSession(session);
				// A session created from a cached token starts in CREATED_TOKEN_LOADED. It is
				// opened here with FacebookDef's scope, SSO-only login and this object as the
				// status callback.
				if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
					session.openForRead(new Session.OpenRequest(mCallbackRef.get()).setPermissions(FacebookDef.getScope())
							.setLoginBehavior(SessionLoginBehavior.SSO_ONLY).setCallback(this));
				}
			}

			// A session that is neither open nor closed is opened for read. A session that is
			// already open or closed instead fires an ACTION_VIEW intent for a market link.
			if (!session.isOpened() && !session.isClosed()) {
				session.openForRead(new Session.OpenRequest(mCallbackRef.get()).setPermissions(FacebookDef.getScope())
						.setLoginBehavior(SessionLoginBehavior.SSO_ONLY).setCallback(this));
			} else {
				mCallbackRef.get().startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.facebook.katana")));
			}

		} 
	}

	/**
	 * Logout and delete user information.
	 */
	public void logout() {
		if (mCallbackRef.get() == null) {
			return;
		}

		// Every saved field is removed and committed synchronously before memory is reset, so a
		// later initial cannot restore this account.
		SharedPreferences settings = mCallbackRef.get().getSharedPreferences(FB_PREF_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(FB_TOKEN);
		editor.remove(FB_USERID);
		editor.remove(FB_USERNAME);
		editor.remove(FB_EMAIL);
		editor.remove(FB_PICTURE);
		editor.commit();

		// Set another value to default.
		mToken = "";
		mUserName = "";
		mUserId = "";
		mEmail = "";
		mPicPath = "";

		// Closes both the session kept from call and whatever session the SDK holds as active,
		// then clears the active session.
		if (mSession != null) {
			if (!mSession.isClosed()) {
				mSession.closeAndClearTokenInformation();
			}
			mSession = null;
		}
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().closeAndClearTokenInformation();
		}
		Session.setActiveSession(null);
		// AccountsSetting redraws its cell on ACTION_SOCIAL_FB_LOGOUT.
		TileManager.getInstance().notifyTile(TileUpdateMessage.ACTION_SOCIAL_FB_LOGOUT);
	}

	public void close() {
		// Unlike logout, close keeps the saved preferences and sends no message. A later initial
		// therefore restores the same account from fb.pref.
		isInitailize = false;
		mToken = "";
		mUserName = "";
		mUserId = "";
		mEmail = "";
		mPicPath = "";

		if (mCallbackRef != null) {
			mCallbackRef.clear();
			mCallbackRef = null;
		}

		if (mSession != null) {
			if (!mSession.isClosed()) {
				mSession.closeAndClearTokenInformation();
			}
			mSession = null;
		}
		Session.setActiveSession(null);

	}

	public boolean isLogin() {
		// For example, after initial finds a saved token, the user counts as logged in even though
		// no session is open.
		return !TextUtils.isEmpty(mToken);
	}

	public boolean isAccountChanged() {
		return isAccountChanged;
	}

	public void setAccountChanged(boolean isAccountChanged) {
		this.isAccountChanged = isAccountChanged;
	}

	public String getAccessToken() {
		return mToken;
	}

	public String getUsername() {
		return mUserName;
	}

	public String getUserId() {
		return mUserId;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getAvatar() {
		return mPicPath;
	}

	/**
	 * Set Login listener.
	 * @param listener
	 */
	public void setOnLoginCompleteListener(OnLoginCompleteListener listener) {
		mLoginCompleteListener = listener;
	}

	@Override
	public void onCompleted(GraphUser user, Response response) {
		// When user is null the stored profile is left as it was. The login message is still
		// broadcast, the listener is still called and the session is still closed.
		if (user != null) {
			if (mCallbackRef == null || mCallbackRef.get() == null) {
				return;
			}
			if (TileManager.isDebugMode()) {
				// Show toast
				Toast.makeText(mCallbackRef.get(), "Login Success, welcome " + user.getName(), Toast.LENGTH_LONG).show();
			}
			if (mCallbackRef.get() == null) {
				return;
			}

			SharedPreferences settings = mCallbackRef.get().getSharedPreferences(FB_PREF_NAME, 0);
			SharedPreferences.Editor editor = settings.edit();
			// 저장한다.
			editor.putString(FB_TOKEN, mToken);
			editor.putString(FB_USERID, user.getId());
			editor.putString(FB_USERNAME, user.getName());

			String email = null;
			AccountManager manager = AccountManager.get(mCallbackRef.get());
			Account[] accounts = manager.getAccountsByType(FB_ACCOUNT_TYPE);
			// The email comes from the first device account of FB_ACCOUNT_TYPE, not from the Graph
			// response. If there is no such account, null is stored and kept in mEmail.
			if (accounts != null && accounts.length > 0) {
				Account fbAccount = accounts[0];
				email = fbAccount.name;
			}

			editor.putString(FB_EMAIL, email);

			// FacebookParser reduces the picture property's text to the path that AccountsSetting
			// later loads as the avatar.
			String picPath = FacebookParser.parsePicPath(user.getProperty("picture").toString());
			editor.putString(FB_PICTURE, picPath);
			editor.commit();

			mPicPath = picPath;
			mUserId = user.getId();
			mEmail = email;
			mUserName = user.getName();
		}

		TileManager.getInstance().notifyTile(TileUpdateMessage.ACTION_SOCIAL_FB_LOGIN);

		if (mLoginCompleteListener != null) {
			mLoginCompleteListener.onComplete(user, response);
		}

		// Only the token outlives login. The session is closed here, so later requests rely on
		// mToken.
		if (mSession != null) {
			if (!mSession.isClosed()) {
				mSession.closeAndClearTokenInformation();
			}
			mSession = null;
		}
		Session.setActiveSession(null);
	}

	@Override
	public void call(final Session session, SessionState state, Exception exception) {
		// On error the session is closed and cleared, and an authorization failure also fires the
		// market intent. The isOpened check below still runs afterwards.
		if (exception != null) {
			if (TileManager.isDebugMode()) {
				Toast.makeText(mCallbackRef.get(), exception.getMessage(), Toast.LENGTH_LONG).show();
			}
			exception.printStackTrace();
			session.closeAndClearTokenInformation();
			Session.setActiveSession(null);
			if (exception instanceof FacebookAuthorizationException) {
				mCallbackRef.get().startActivity(
						new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.facebook.katana")));
			}
		}

		// An open session stores its token and asks /me for the fields joined as
		// "id,name,picture,email". The reply arrives in onCompleted.
		if (session.isOpened()) {
			mToken = session.getAccessToken();
			mSession = session;
			Request request = Request.newMeRequest(session, this);

			final String NAME = "name";
			final String ID = "id";
			final String PICTURE = "picture";
			final String EMAIL = "email";
			final String FIELDS = "fields";

			final String REQUEST_FIELDS = TextUtils.join(",", new String[] { ID, NAME, PICTURE, EMAIL });

			Bundle parameters = new Bundle();
			parameters.putString(FIELDS, REQUEST_FIELDS);
			request.setParameters(parameters);

			// The request runs asynchronously, so call returns before onCompleted runs.
			Request.executeBatchAsync(request);
		}
	}

	public String retriveMeFriends() {
		// The stored token and a limit of 200 are formatted into the URL. The result of
		// NetHelper.downloadContent is returned as-is.
		String url = String.format("https://graph.facebook.com/me/friends?fields=name,picture.type(large),bio,link&access_token=%s&limit=%s",
				getAccessToken(), "200");
		return NetHelper.downloadContent(url);
	}

	public String retriveMeLikes() {
		String url = String.format("https://graph.facebook.com/me/likes?fields=name,picture.type(large),bio,link&access_token=%s&limit=%s",
				getAccessToken(), "200");
		return NetHelper.downloadContent(url);
	}

	public String retriveMeGroups() {
		String url = String.format("https://graph.facebook.com/me/groups?fields=name,picture.type(square),description&access_token=%1s&limit=%s",
				getAccessToken(), "200");
		return NetHelper.downloadContent(url);
	}

	public String retriveMeSubscribed() {
		String url = String.format("https://graph.facebook.com/me/subscribedto?fields=name,picture.type(large),bio,link&access_token=%1s&limit=%s",
				getAccessToken(), "200");
		return NetHelper.downloadContent(url);
	}

	public String retrivePagesSearch() {
		String url = String.format("https://graph.facebook.com/search?q=%2$s&type=page&limit=200&fields=id,name,link,picture,likes,description&access_token=%1$s",
				getAccessToken(), "200");
		return NetHelper.downloadContent(url);
	}

	public void fbClick(Context context, String appLinkUrl, String webUrl) {
		// Tries the app link first. If starting it throws, for example when no activity handles
		// the link, the web URL is started instead. FLAG_ACTIVITY_NEW_TASK allows a non-Activity
		// context to start it.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			Uri uri = Uri.parse(appLinkUrl);
			intent.setData(uri);
			context.startActivity(intent);
		} catch (Exception e) {
			Uri uri = Uri.parse(webUrl);
			intent.setData(uri);
			context.startActivity(intent);
		}
	}

	private Request createRequest(final Session session) {
		Request request = Request.newGraphPathRequest(session, "me/friends", null);

		// The fields go through a HashSet, so their order in the joined string is not fixed.
		Set<String> fields = new HashSet<String>();
		String[] requiredFields = new String[] { "id", "name", "picture", "installed" };
		fields.addAll(Arrays.asList(requiredFields));

		Bundle parameters = request.getParameters();
		parameters.putString("fields", TextUtils.join(",", fields));
		// The token is put into the parameters explicitly instead of being read from the session
		// argument.
		parameters.putString("access_token", mToken);
		request.setParameters(parameters);

		return request;
	}

	/**
	 * Blocking call. It sends the saved token, as onCompleted closes the session after login.
	 * Returns null when the request fails.
	 */
	public List<GraphUser> requestMyAppFacebookFriends() {

		Request friendsRequest = createRequest(mSession);
		Response response = Request.executeAndWait(friendsRequest);
		return getResults(response);
	}

	/**
	 * Keeps only users whose installed property is true, treating a missing property as false.
	 * Returns null when the response has no graph object, and an empty list when nobody qualifies.
	 */
	private List<GraphUser> getResults(Response response) {
		GraphMultiResult multiResult = response.getGraphObjectAs(GraphMultiResult.class);
		if (multiResult == null) {
			return null;
		}
		GraphObjectList<GraphObject> data = multiResult.getData();
		List<GraphUser> graphList = data.castToListOf(GraphUser.class);
		List<GraphUser> ret = new ArrayList<GraphUser>();

		for (int i = 0; i < graphList.size(); i++) {
			GraphUser user = graphList.get(i);
			boolean installed = false;
			if (user.getProperty("installed") != null)
				installed = (Boolean) user.getProperty("installed");
			if (installed == true) {
				ret.add(user);
			}
		}
		return ret;
	}

}
