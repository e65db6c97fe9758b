/*
 * Drives the app under Robolectric from MainActivity into the right drawer's News settings tab.
 * For each setting it checks two things: that the choice lands in shared preferences, and that it
 * changes behaviour. The settings covered are the refresh alarm, list and article text size,
 * notifications after a refresh, unread-only search, video loop and restore, and the About page's
 * browser links. One StubServer serves the whole class. The @After method resets the FeedManager
 * and YoutubeSettings singletons, whose state would otherwise carry from one test into the next.
 * Shared helpers find views by text, compare text sizes, read a web view's loaded HTML and count
 * read rows through the content provider.
 */
package com.talvetra.dailyaha.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.talvetra.dailyaha.AppRun;
import com.talvetra.dailyaha.MainActivity;
import com.talvetra.dailyaha.NpService;
import com.talvetra.dailyaha.R;
import com.talvetra.dailyaha.RightDrawer;
import com.talvetra.dailyaha.Screens;
import com.talvetra.dailyaha.news.db.NewsTableInfo;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.dailyaha.youtube.YoutubePlayActivity;
import com.talvetra.dailyaha.youtube.YoutubeSettings;
import com.google.android.youtube.player.YouTubePlayerFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NewsSettingTest
{
	/**
	 * Shared by every test in the class: it is started before the first test and stopped after the
	 * last.
	 */
	private static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception { server = StubServer.start(); }

	@AfterClass
	public static void stopServer() throws Exception { server.stop(); }

	/** FeedManager and YoutubeSettings outlive the test: their settings go back to their defaults. */
	@After
	public void defaults()
	{
		// Each value set here is the default the next test starts from, so the tests may run in
		// any order.
		FeedManager f = FeedManager.getInstance();
		f.setPeriodTime(AutoRefreshSetting.UPDATE_PERIOD_2);
		f.setRefreshingOverWifiOnly(true);
		f.setRefreshingOnlyIfCharging(false);
		f.setTextSize(2);
		f.setNotificationType(0);
		f.setSearchOnlyUnread(false);
		YoutubeSettings.getInstance().setLoop(RuntimeEnvironment.getApplication(), true);
		YoutubeSettings.getInstance().setRestorePlay(RuntimeEnvironment.getApplication(), true);
	}

	private static SharedPreferences news()
	{
		// Mode 0 is Context.MODE_PRIVATE. These are the same preferences whose keys the assertions
		// read from FeedManager's constants.
		return RuntimeEnvironment.getApplication().getSharedPreferences(FeedManager.NEWS_PREF_NAME, 0);
	}

	/** Runs the service MainActivity started, as the system does. */
	private static void runService()
	{
		// getNextStartedService takes the intent MainActivity queued off the shadow's list, so
		// each launch supports one call.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// startCommand(0, 1) passes flags 0 and start id 1, after create has run the service's
		// onCreate.
		Robolectric.buildService(NpService.class, started).create().startCommand(0, 1);
	}

	/** The broadcast a refresh sends when it stored new items. */
	private static void refreshBringsNews()
	{
		// The Incoming extra set to true marks that the refresh stored new items. Screens.pass
		// then gives the receivers time to act.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.dailyaha.refresh.all.feed.done").putExtra("Incoming", true));
		Screens.pass(100);
	}

	private static List<ShadowAlarmManager.ScheduledAlarm> alarms()
	{
		// The tests expect exactly one scheduled alarm, so re-arming must replace the old alarm
		// rather than add a second.
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	@Test
	public void autoRefreshChoicesAreStoredAndReArmTheAlarm() throws Exception
	{
		MainActivity a = AppRun.launchToMain();
		// The service arms the alarm with the stored period.
		runService();
		assertEquals(1, alarms().size());
		assertEquals(AutoRefreshSetting.UPDATE_PERIOD_2, alarms().get(0).getIntervalMs());

		// Opens the News tab, taps its AutoRefresh row, then works on the page that row pushes on
		// top.
		RightDrawer.tapRow(RightDrawer.open(a, RightDrawer.NEWS).findViewWithTag("AutoRefresh"));
		View page = RightDrawer.top(a, RightDrawer.NEWS);
		page.findViewById(R.id.TextView_RefreshInterval1).performClick();
		Screens.pass(100);
		// There is still one alarm after the choice, and it now carries the new period.
		assertEquals(1, alarms().size());
		assertEquals(AutoRefreshSetting.UPDATE_PERIOD_1, alarms().get(0).getIntervalMs());
		assertEquals(AutoRefreshSetting.UPDATE_PERIOD_1, news().getLong(FeedManager.NEWS_PREF_PERIOD, 0));

		// Each tap flips a stored default: Wi-Fi-only goes from true to false, and charging-only
		// from false to true. The getters' fallbacks are the opposite values, so a missing key
		// also fails.
		page.findViewById(R.id.ImageView_RefreshOnlyWifi).performClick();
		page.findViewById(R.id.ImageView_RefreshOnlyCharging).performClick();
		assertFalse(news().getBoolean(FeedManager.NEWS_PREF_REFRESH_ONLY_WIFI, true));
		assertTrue(news().getBoolean(FeedManager.NEWS_PREF_REFRESH_ONLY_CHARGING, false));
	}

	@Test
	public void textSizeLaysTheListsOutAgainAndSizesTheArticle() throws Exception
	{
		MainActivity a = AppRun.launchToMain();
		View home = a.findViewById(R.id.tile_news);
		String headline = "Mountain villages share one solar grid";
		float normal = a.getResources().getDimension(R.dimen.news_home_title_font_size_normal);
		float large = a.getResources().getDimension(R.dimen.news_home_title_font_size_large);
		// The headline must first show at the normal size, given up to 10000 ms for the home tile
		// to fill from the stub server.
		assertTrue(AppRun.waitFor(() -> sized(home, headline, normal), 10000));

		// TextSize3 is the choice stored as 3, the large size.
		RightDrawer.open(a, RightDrawer.NEWS).findViewById(R.id.TextView_TextSize3).performClick();
		// Both halves are needed. The large size must appear, and no copy of the headline may stay
		// at the normal size, which proves every list was laid out again.
		assertTrue(AppRun.waitFor(() -> sized(home, headline, large) && !sized(home, headline, normal), 10000));
		assertEquals(3, news().getInt(FeedManager.NEWS_TEXT_SIZE, 0));

		// The item's article is set in the large article size.
		Activity article = openArticle(home, headline);
		// The expected rule embeds the dimension as a Java float, so a size of 18.0 would read
		// "font-size: 18.0px;". The article HTML must format the size the same way.
		String style = ".ES_Des01 { font-size: " + a.getResources().getDimension(R.dimen.news_article_desc_font_size_large) + "px; }";
		assertTrue(AppRun.waitFor(() -> page(article.getWindow().getDecorView()).contains(style), 10000));
	}

	@Test
	public void notificationTypeIsStoredAndObeyedWhenARefreshBringsNews() throws Exception
	{
		MainActivity a = AppRun.launchToMain();
		runService();
		NotificationManager notices = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		RightDrawer.open(a, RightDrawer.NEWS);

		// Type 2 is the choice whose summary reads "Off"; with it, a refresh that brings news
		// posts no notification.
		notificationType(a, 2);
		assertEquals(2, news().getInt(FeedManager.NEWS_PREF_NOTIFICATION, 0));
		// Exactly one view on the settings page reads "Off": the notification row's summary.
		assertEquals(1, shown(RightDrawer.top(a, RightDrawer.NEWS), "Off").size());
		refreshBringsNews();
		assertEquals(0, shadowOf(notices).size());

		// Type 0 gives one notification for the same kind of refresh, summarising the newest
		// unread item.
		notificationType(a, 0);
		refreshBringsNews();
		assertEquals(1, shadowOf(notices).size());
		// The newest unread item.
		assertEquals("Climbing wall opens in the old station...",
				shadowOf(notices).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
	}

	/** Picks the notification type in the News tab's dialog and confirms it. */
	private static void notificationType(MainActivity a, int type)
	{
		// getLatestAlertDialog returns the dialog the Notification row just showed.
		RightDrawer.tapRow(RightDrawer.top(a, RightDrawer.NEWS).findViewWithTag("Notification"));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The type serves as both the list position and the id, so the dialog's item order must
		// match the stored values.
		dialog.getListView().performItemClick(null, type, type);
		// The positive button confirms the choice; the test reads the preference straight after
		// Screens.pass.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.pass(100);
	}

	@Test
	public void searchUnreadOnlyIsStoredAndLeavesReadItemsOut() throws Exception
	{
		MainActivity a = AppRun.launchToMain();
		View home = a.findViewById(R.id.tile_news);
		String read = "Harbor city opens a floating library", unread = "Climbing wall opens in the old station";
		// Opening the article marks it read. readCount then waits on the provider until the row
		// has is_read=1.
		openArticle(home, read);
		assertTrue(AppRun.waitFor(() -> readCount(a, read) == 1, 5000));

		RightDrawer.tapRow(RightDrawer.open(a, RightDrawer.NEWS).findViewWithTag("search"));
		RightDrawer.top(a, RightDrawer.NEWS).findViewById(R.id.ImageView_SearchUnreadOnly).performClick();
		assertTrue(news().getBoolean(FeedManager.NEWS_PREF_SEARCH_ONLY_UNREAD, false));

		// The left drawer's search box.
		a.findViewById(R.id.feed_icon).performClick();
		((TextView) a.findViewById(R.id.content_search_text)).setText("opens");
		a.findViewById(R.id.content_search_btn).performClick();
		TextView title = (TextView) a.findViewById(R.id.feedTitle);
		// The results page (the home page's top news strip gone), laid out down to its last item.
		assertTrue(AppRun.waitFor(() -> title.getText().toString().contains("opens") && home.findViewById(R.id.top_container) == null
				&& shown(home, unread).size() == 1, 10000));
		// Checked after the wait, so the read item's absence is judged on results laid out down to
		// the last item.
		assertEquals(0, shown(home, read).size());
	}

	@Test
	public void videoSettingsAreStoredAndObeyedByThePlayer() throws Exception
	{
		MainActivity a = AppRun.launchToMain();
		RightDrawer.tapRow(RightDrawer.open(a, RightDrawer.NEWS).findViewWithTag("Video"));
		View page = RightDrawer.top(a, RightDrawer.NEWS);
		// Both taps turn their setting from its default true to false.
		page.findViewById(R.id.ImageView_VideoPlayLoop).performClick();
		page.findViewById(R.id.ImageView_VideoPlayRestore).performClick();
		SharedPreferences video = a.getSharedPreferences(YoutubeSettings.VIDEO_PREF_NAME, 0);
		assertFalse(video.getBoolean(YoutubeSettings.SETTING_LOOP, true));
		assertFalse(video.getBoolean(YoutubeSettings.SETTING_RESTORE, true));

		// The videos a YouTube search finds (catalog box), played from the first.
		View catalog = RightDrawer.open(a, RightDrawer.FEED);
		((TextView) catalog.findViewById(R.id.editText1)).setText("in");
		// "in" matches the stub server's videos. The result row reads "in - YouTube" once the
		// search returns.
		catalog.findViewById(R.id.btnSearch).performClick();
		View feedTab = a.findViewById(R.id.LayoutRoot_feedSetting);
		assertTrue(AppRun.waitFor(() -> shown(feedTab, "in - YouTube").size() == 1, 10000));
		RightDrawer.tapRow(shown(feedTab, "in - YouTube").get(0));
		View home = a.findViewById(R.id.tile_news);
		assertTrue(AppRun.waitFor(() -> shown(home, "Inside the floating library").size() == 1, 10000));
		tap(shown(home, "Inside the floating library").get(0));
		// The tap only queues an intent. buildActivity with that intent, then setup, runs the
		// player through its lifecycle.
		ActivityController<YoutubePlayActivity> player = Robolectric.buildActivity(YoutubePlayActivity.class, AppRun.nextStarted()).setup();
		View screen = player.get().getWindow().getDecorView();
		TextView playing = (TextView) player.get().findViewById(R.id.youtube_title);

		// Restore off: moving on in the middle of a video keeps no position for it.
		Screens.pass(4000);
		tap(shown(screen, "Night marathon in three minutes").get(0));
		// Checked on the same video preferences, under the first video's id as the key.
		assertFalse(video.contains("xFloatLib01"));

		// Loop off: after the list's last video the player does not start over.
		Screens.pass(2 * (YouTubePlayerFragment.DURATION_MILLIS + 3000) + 1000);
		// The title still names the list's last video, so playback did not start over at the
		// first.
		assertEquals("Building a pocket weather station", playing.getText().toString());
	}

	@Test
	public void aboutShowsTheVersionAndOpensThePagesInABrowser() throws Exception
	{
		MainActivity a = AppRun.launchToMain();
		RightDrawer.tapRow(RightDrawer.open(a, RightDrawer.NEWS).findViewWithTag("About"));
		Activity about = AppRun.start(AppRun.nextStarted());
		// The label is " : " followed by the version name, so changing either the prefix or the
		// version breaks this.
		assertEquals(" : 1.0", ((TextView) about.findViewById(R.id.TextViewVersion)).getText().toString());

		about.findViewById(R.id.BtnPP).performClick();
		// getNextStartedActivity removes the intent it returns, so the second button's intent is
		// read fresh below.
		Intent privacy = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, privacy.getAction());
		assertEquals("http://www.vendor.example/privacy.jsp", privacy.getDataString());
		Screens.pass(500);
		about.findViewById(R.id.BtnLA).performClick();
		assertEquals("http://www.vendor.example/disclosure/eula-android.jsp", shadowOf(about).getNextStartedActivity().getDataString());
	}

	/** Taps the view's nearest clickable ancestor (a list cell). */
	private static void tap(View v)
	{
		while (!v.hasOnClickListeners()) v = (View) v.getParent();
		// Precondition: the view must have a clicked-on ancestor, since the climb casts each
		// parent to View and has no stop.
		v.performClick();
	}

	/** Taps the item in its channel's block on the home page and starts the article it opens. */
	private static Activity openArticle(View home, String title) throws Exception
	{
		// Shown in the top news strip and in its channel's block.
		assertTrue(AppRun.waitFor(() -> shown(home, title).size() == 2, 10000));
		// get(1) is the second match in tree order: the copy in the channel's block rather than
		// the one in the top news strip.
		tap(shown(home, title).get(1));
		return AppRun.start(AppRun.nextStarted());
	}

	private static int readCount(Context c, String title)
	{
		// The subscribed URI joins tables, so title is qualified as subscribed.title. The title is
		// bound as an argument, not pasted into the selection.
		Cursor read = c.getContentResolver().query(NewsTableInfo.NewsTable.CONTENT_SUBSCRIBED_URI, null,
				"is_read=1 AND subscribed.title=?", new String[] { title }, null);
		// The cursor is closed before returning, so callers polling in a loop do not leave cursors
		// open.
		int n = read.getCount();
		read.close();
		return n;
	}

	private static ArrayList<View> shown(View in, String text)
	{
		ArrayList<View> found = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT matches text that contains the string, ignoring case, so "opens"
		// finds every title holding it.
		in.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found;
	}

	private static boolean sized(View in, String text, float size)
	{
		// Every match is cast to TextView, so only text views may show the text.
		for (View v : shown(in, text))
			if (((TextView) v).getTextSize() == size) return true;
		return false;
	}

	/** The HTML the first article web view under the view has loaded, or "". */
	private static String page(View v)
	{
		// The shadow keeps the last loadDataWithBaseURL call; a web view that never had one counts
		// as empty.
		if (v instanceof WebView && shadowOf((WebView) v).getLastLoadDataWithBaseURL() != null)
			return shadowOf((WebView) v).getLastLoadDataWithBaseURL().data;
		// Searches depth-first, and the first child with non-empty HTML wins. That child's subtree
		// is walked once to test and again to return.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (!page(((ViewGroup) v).getChildAt(i)).isEmpty()) return page(((ViewGroup) v).getChildAt(i));
		return "";
	}
}
