/*
 * Drives the settings drawer of a running MainActivity by clicks: open taps the header icon and
 * then a tab, top picks the page shown on that tab, and tapRow clicks the list row around a view.
 * facebookSignIn answers the pending sign-in result. Each click is followed by Screens.pass(1000),
 * which lets delayed main-looper tasks such as the click lock's release run before the next step.
 */
package com.talvetra.dailyaha;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TabHost;


import org.robolectric.shadows.ShadowActivity;

/**
 * Test helper: the right drawer (settings) as a user works it: the header's settings icon opens
 * it, its tabs switch between Feed and News, and a tap goes to a page's row.
 */
public final class RightDrawer
{
	/**
	 * Tab indexes: which child of the tab widget to click, and which settings root top reads.
	 */
	public static final int FEED = 0, NEWS = 1;

	private RightDrawer() {}

	/** Opens the drawer through the header's settings icon, shows the tab and returns its top page. */
	public static View open(MainActivity a, int tab)
	{
		a.findViewById(R.id.imageView2).performClick();
		((TabHost) a.findViewById(R.id.rightDrawer)).getTabWidget().getChildTabViewAt(tab).performClick();
		Screens.pass(1000);
		return top(a, tab);
	}

	/** The page on top of the tab's navigator (the last one shown). */
	public static View top(MainActivity a, int tab)
	{
		ViewGroup root = (ViewGroup) a.findViewById(tab == FEED ? R.id.LayoutRoot_feedSetting : R.id.LayoutRoot_newsSetting);
		// Scans from the last child down; at least one child must be visible, since getChildAt(-1)
		// gives null and the call then throws.
		for (int i = root.getChildCount() - 1; ; i--)
			if (root.getChildAt(i).getVisibility() == View.VISIBLE) return root.getChildAt(i);
	}

	/** Taps the list row that holds the view (a row, or a view inside one), then lets a second pass. */
	public static void tapRow(View inRow)
	{
		View row = inRow;
		while (!(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		// getPositionForView gives the row's adapter position, which performItemClick hands to the
		// item click listener together with the row's id.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		Screens.pass(1000);
	}

	/** Answers the Facebook sign-in the app started (request code 64206) as the sign-in does, with a token. */
	public static void facebookSignIn(Activity a, String token)
	{
		// Takes the oldest recorded startActivityForResult call; it must be the one carrying the
		// sign-in's request code.
		ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(64206, asked.requestCode);
		// Delivered to the activity as a successful result carrying the token under access_token.
		shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("access_token", token));
	}
}
