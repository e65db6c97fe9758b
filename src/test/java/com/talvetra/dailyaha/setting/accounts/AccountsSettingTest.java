/*
 * Drives the Facebook cell of the Accounts settings page from start to finish against StubServer.
 * The test adds a Facebook-type account to the device, launches to the main activity and opens
 * Accounts from the news drawer. It then signs in with a token that the stub's Graph data ties to
 * a user, and checks the cell, the stored preferences and the app-friends request. Finally it
 * disconnects, reconnects and removes the device account, expecting a logout. The server runs once
 * for the class, and the FacebookClient singleton is closed after each test so a login does not
 * carry over.
 */
package com.talvetra.dailyaha.setting.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.model.GraphUser;
import com.talvetra.dailyaha.AppRun;
import com.talvetra.dailyaha.MainActivity;
import com.talvetra.dailyaha.R;
import com.talvetra.dailyaha.RightDrawer;
import com.talvetra.dailyaha.social.facebook.FacebookClient;

import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountsSettingTest
{
	/**
	 * Shared by all tests in the class; started before the first test and stopped after the last.
	 */
	private static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception { server = StubServer.start(); }

	@AfterClass
	public static void stopServer() throws Exception { server.stop(); }

	/**
	 * FacebookClient is reached through getInstance, so without this close its login state would
	 * survive into the next test.
	 */
	@After
	public void forgetUser() { FacebookClient.getInstance().close(); }

	@Test
	public void facebookConnectsShowsTheUserDisconnectsAndFollowsTheDeviceAccount() throws Exception
	{
		// The Facebook app is on the device, with its account.
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		Account device = new Account("alice@example.com", FacebookClient.FB_ACCOUNT_TYPE);
		// The account type is FacebookClient.FB_ACCOUNT_TYPE, the type the app is expected to
		// watch; its removal drives the last section.
		accounts.addAccountExplicitly(device, null, null);
		MainActivity a = AppRun.launchToMain();
		RightDrawer.tapRow(RightDrawer.open(a, RightDrawer.NEWS).findViewWithTag("Accounts"));
		View cell = RightDrawer.top(a, RightDrawer.NEWS).findViewWithTag("Facebook");
		// These views are found once before sign-in; the waitFor lambdas later poll the same
		// objects.
		TextView label = (TextView) cell.findViewById(R.id.TextView_Account);
		TextView name = (TextView) cell.findViewById(R.id.TextView_Account_Sub);
		ImageView avatar = (ImageView) cell.findViewById(R.id.ImageView_Account);

		RightDrawer.tapRow(cell);
		// The stub's Graph "me" lookup picks the user whose token equals the one passed here, so
		// this string selects the user the assertions expect.
		RightDrawer.facebookSignIn(a, "ALICE-USER-TOKEN");
		// Sign-in answers arrive asynchronously, so the test polls until the user's name is shown,
		// with a limit of 10000.
		assertTrue(AppRun.waitFor(() -> name.getVisibility() == View.VISIBLE, 10000));
		assertEquals("Alice Example", name.getText().toString());
		assertEquals(a.getString(R.string.IDS_SETTING_DISCONNECT_FB), label.getText().toString());
		SharedPreferences fb = a.getSharedPreferences(FacebookClient.FB_PREF_NAME, 0);
		assertEquals("ALICE-USER-TOKEN", fb.getString(FacebookClient.FB_TOKEN, null));
		assertEquals("100001", fb.getString(FacebookClient.FB_USERID, null));
		assertEquals("alice@example.com", fb.getString(FacebookClient.FB_EMAIL, null));
		// This is the form the stub's fields() gives a picture: graph.facebook.com/<id>/picture,
		// here with id 100001.
		assertEquals("https://graph.facebook.com/100001/picture", fb.getString(FacebookClient.FB_PICTURE, null));
		// shadowOf reports which resource the drawable was built from. Once the picture has
		// loaded, that must no longer be the default Facebook icon.
		assertTrue(AppRun.waitFor(() -> shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.icon_account_facebook, 10000));
		// Friends who use the app, asked after login has closed the session
		List<GraphUser> friends = FacebookClient.getInstance().requestMyAppFacebookFriends();
		assertEquals(1, friends.size());
		// The stub lists exactly one friend for this user, and the client must return that
		// friend's name.
		assertEquals("Bob Example", friends.get(0).getName());

		// Disconnect: the stored user is cleared and the cell offers to connect again.
		RightDrawer.tapRow(cell);
		assertFalse(FacebookClient.getInstance().isLogin());
		assertFalse(fb.contains(FacebookClient.FB_TOKEN));
		// The label switches back from the disconnect text to the plain Facebook text.
		assertEquals(a.getString(R.string.IDS_SETTING_ACCOUNTS_FACEBOOK), label.getText().toString());
		assertEquals(View.GONE, name.getVisibility());
		// Once logged out, the friends request gives null rather than an empty list.
		assertNull(FacebookClient.getInstance().requestMyAppFacebookFriends());

		// Connected again, then the Facebook account leaves the device: the app logs out.
		RightDrawer.tapRow(cell);
		RightDrawer.facebookSignIn(a, "ALICE-USER-TOKEN");
		assertTrue(AppRun.waitFor(() -> name.getVisibility() == View.VISIBLE, 10000));
		// No wait follows the removal, so the logout must already have happened by the time
		// removeAccountExplicitly returns.
		accounts.removeAccountExplicitly(device);
		assertFalse(FacebookClient.getInstance().isLogin());
		assertFalse(fb.contains(FacebookClient.FB_TOKEN));
		assertEquals(a.getString(R.string.IDS_SETTING_ACCOUNTS_FACEBOOK), label.getText().toString());
	}
}
