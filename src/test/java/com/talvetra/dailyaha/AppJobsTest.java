/*
 * End-to-end Robolectric tests that drive the app from StartupActivity through MainActivity, the
 * refresh service and its alarm, against a StubServer that serves feeds from a temporary copy of
 * stubs/data. The copy is made once per class, and the server is started with the copy's path in
 * the stub.data system property. addWorldItem edits the copy's world feed, and restoreWorldFeed
 * puts the original back after every test, so each test starts from the same three channels. The
 * helpers read rows, cells and titles from the MyScrollView content and query the app's content
 * provider, while AppRun.settle moves the main looper's clock as background threads work.
 */
package com.talvetra.dailyaha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvetra.dailyaha.news.db.NewsTableInfo;
import com.talvetra.dailyaha.news.threads.RefreshFeedThread;
import com.talvetra.dailyaha.tile.NewsTile;
import com.talvetra.dailyaha.tile.manager.TileManager;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.dailyaha.views.MyScrollView;
import com.talvetra.utils.FileUtils;
import com.talvetra.utils.MD5Utils;
import com.talvetra.utils.UpdaterCheck;
import com.talvetra.utils.parser.model.ChannelNode;
import com.talvetra.utils.parser.model.NewsNode;
import com.talvetra.utils.parser.model.TagNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.StubServer;

/** The jobs of start, first use, home page and refresh, run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest
{
	/**
	 * This field is shared by all tests and is reassigned when a test stops the server and starts
	 * it again.
	 */
	private static StubServer server;
	/** A copy of stubs/data the server answers from, so a test can put new items in a feed. */
	private static Path data;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// createTempDirectory gives each class run a new, uniquely named directory under target.
		data = Files.createTempDirectory(Paths.get("target"), "stubdata");
		Path from = Paths.get("stubs/data");
		try (Stream<Path> files = Files.walk(from)) {
			// Files.walk yields the source directory itself first, and that entry is skipped.
			// Parents come before their children, so each directory is copied (created empty)
			// before the files inside it.
			for (Path f : (Iterable<Path>) files::iterator)
				if (!f.equals(from)) Files.copy(f, data.resolve(from.relativize(f).toString()));
		}
		server = start();
	}

	static StubServer start() throws Exception
	{
		// The property is set only around StubServer.start: it is there while the server starts
		// and gone again whether start returns or throws.
		System.setProperty("stub.data", data.toString());
		try {
			return StubServer.start();
		} finally {
			System.clearProperty("stub.data");
		}
	}

	@AfterClass
	public static void stopServer() throws Exception { server.stop(); }

	/**
	 * Only world.xml is put back, because addWorldItem edits only that file; the original is read
	 * from stubs/data, not from the copy.
	 */
	@After
	public void restoreWorldFeed() throws Exception
	{
		Files.copy(Paths.get("stubs/data/news.example.com/rss/world.xml"), data.resolve("news.example.com/rss/world.xml"),
				StandardCopyOption.REPLACE_EXISTING);
	}

	/** Puts a new item, dated after the others, at the head of the world feed. */
	static String addWorldItem(String title) throws Exception
	{
		Path feed = data.resolve("news.example.com/rss/world.xml");
		// The link points at an existing page but carries the title's hashCode as its query, so
		// items with different titles get different links unless their hash codes collide.
		String item = "<item><title>" + title + "</title><link>http://news.example.com/world/solar-villages.html?" + title.hashCode()
				+ "</link><pubDate>Tue, 13 May 2014 08:00:00 GMT</pubDate><description>" + title + "</description></item>";
		// The first <item> is the feed's first entry, so the new item lands ahead of all the
		// others.
		Files.writeString(feed, Files.readString(feed).replaceFirst("<item>", item + "<item>"));
		return title;
	}

	static ViewGroup content(MainActivity main)
	{
		// All the row helpers below read the children of the layout that MyScrollView wraps.
		return ((MyScrollView) main.findViewById(R.id.myScrollView1)).getContentLayout();
	}

	/** The rows of the home or channel page: each a channel header's or a cell's tag. */
	static List<Object> rows(MainActivity main)
	{
		// A row's tag is the node behind it: a ChannelNode for a block header or a NewsNode for a
		// cell. Every child is counted, including the Top News row at the top.
		List<Object> out = new ArrayList<Object>();
		ViewGroup c = content(main);
		for (int i = 0; i < c.getChildCount(); i++) out.add(c.getChildAt(i).getTag());
		return out;
	}

	/** The news cells of the home or channel page. */
	static List<View> cells(MainActivity main)
	{
		List<View> out = new ArrayList<View>();
		ViewGroup c = content(main);
		// Filtering by the NewsNode tag leaves out the Top News row and the channel headers.
		for (int i = 0; i < c.getChildCount(); i++) if (c.getChildAt(i).getTag() instanceof NewsNode) out.add(c.getChildAt(i));
		return out;
	}

	static List<String> titles(View v, List<String> out)
	{
		// This is a depth-first walk, so titles are collected in layout order; the list is
		// returned so callers can pass a new one inline.
		if (v.getId() == R.id.news_item_title) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) titles(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	static List<String> column(MainActivity main, Uri uri, String column, String selection, String... args)
	{
		// Returns the given column of every row the provider gives for uri, selection and args, as
		// strings in cursor order; a null selection means all rows.
		List<String> out = new ArrayList<String>();
		Cursor c = main.getContentResolver().query(uri, null, selection, args, null);
		while (c.moveToNext()) out.add(c.getString(c.getColumnIndex(column)));
		c.close();
		return out;
	}

	@Test
	public void firstLaunchPagesThroughSixPagesToMainAndTheNextGoesStraightThere() throws Exception
	{
		// Resets the start-up flag that the TileManager singleton keeps, so this launch waits for
		// the start-up message as a fresh process would.
		TileManager.getInstance().setStartup(false);
		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
		ViewPager pager = (ViewPager) startup.findViewById(R.id.oobe_pager);
		// The adapter appears once the activity decides to show the first-use pages, and six pages
		// are expected.
		assertTrue(AppRun.settle(() -> pager.getAdapter() != null, 10000));
		assertEquals(6, pager.getAdapter().getCount());
		// Moving to each page from 1 to 5 in turn walks through all six pages as a swiping user
		// would, ending on the page that holds the next button.
		for (int page = 1; page < 6; page++) pager.setCurrentItem(page);
		shadowOf(Looper.getMainLooper()).idle();
		// tapped before or after the start-up message comes, "Get started" leads on once both are there
		pager.findViewById(R.id.oobe_next_btn).performClick();
		// The one-element array is a holder the lambda can write the polled intent into, because a
		// lambda cannot assign to a local variable.
		Intent[] main = new Intent[1];
		assertTrue(AppRun.settle(() -> (main[0] = AppRun.nextStarted()) != null, 60000));
		assertEquals(MainActivity.class.getName(), main[0].getComponent().getClassName());
		// The start-up activity finishing shows that it handed over to MainActivity.
		assertTrue(startup.isFinishing());

		// a second launch: no pages, the start-up message itself opens MainActivity
		TileManager.getInstance().setStartup(false);
		StartupActivity again = Robolectric.buildActivity(StartupActivity.class).setup().get();
		// Nothing is cleared between the two launches. Here the activity finishes without any
		// pager adapter, which shows that the pages were skipped.
		assertTrue(AppRun.settle(again::isFinishing, 30000));
		assertNull(((ViewPager) again.findViewById(R.id.oobe_pager)).getAdapter());
		// nextStarted consumes what it returns, and the first launch's intent was already taken
		// above, so this is the second launch's intent.
		assertEquals(MainActivity.class.getName(), AppRun.nextStarted().getComponent().getClassName());
	}

	@Test
	public void aFirstRunLeftBeforeGetStartedShowsThePagesAgain() throws Exception
	{
		TileManager.getInstance().setStartup(false);
		StartupActivity first = Robolectric.buildActivity(StartupActivity.class).setup().get();
		// This waits for both the start-up message and the pages, without ever tapping Get
		// started, so the first use is never completed.
		assertTrue(AppRun.settle(() -> TileManager.getInstance().isStartup() && ((ViewPager) first.findViewById(R.id.oobe_pager)).getAdapter() != null, 60000));
		// the process ends there; the next launch is still a first use
		TileManager.getInstance().setStartup(false);
		StartupActivity again = Robolectric.buildActivity(StartupActivity.class).setup().get();
		assertTrue(AppRun.settle(() -> ((ViewPager) again.findViewById(R.id.oobe_pager)).getAdapter() != null, 10000));
		assertTrue(AppRun.settle(() -> TileManager.getInstance().isStartup(), 60000));
		// Even after the start-up message, no activity has been started, because the shown pages
		// still wait for Get started.
		assertNull(AppRun.nextStarted());
	}

	@Test
	public void firstUseImportsTheLocatedDefaultChannelsAndTheirNews() throws Exception
	{
		MainActivity main = AppRun.launchToMain();
		// A feed row's _id is the parentid of its news rows, which lets each channel be checked
		// for its three imported items below.
		List<String> ids = column(main, NewsTableInfo.FeedTable.CONTENT_FEEDS_URI, "_id", null);
		assertEquals(List.of("http://news.example.com/rss/world.xml", "http://news.example.com/rss/tech.xml",
				"http://news.example.com/rss/sports.xml"), column(main, NewsTableInfo.FeedTable.CONTENT_FEEDS_URI, "xmlurl", null));
		for (String id : ids)
			assertEquals(3, column(main, NewsTableInfo.NewsTable.CONTENT_SUBSCRIBED_URI, "title", "parentid=?", id).size());
		// the list came from the address the locator gave, and is kept for a first use without it
		assertNotNull(FileUtils.loadFile(main, "xml", MD5Utils.ConvertToMD5("http://channels.example/rss/RSS_en_US_Default.xml")));
	}

	@Test
	public void withoutTheLocatorFirstUseImportsTheBundledChannels() throws Exception
	{
		// With the server stopped, neither the locator nor any feed can be reached. The channel
		// titles must then come from the app's bundled list, and the finally restarts the server
		// on the same data copy for later tests.
		server.stop();
		try {
			MainActivity main = AppRun.launchToMain();
			assertEquals(List.of("Example World News", "Example Tech", "Example Sports"),
					column(main, NewsTableInfo.FeedTable.CONTENT_FEEDS_URI, "title", null));
		} finally {
			server = start();
		}
	}

	@Test
	public void homeShowsTopNewsAndABlockPerChannelWhoseHeaderOpensTheChannel() throws Exception
	{
		MainActivity main = AppRun.launchToMain();
		NewsTile tile = (NewsTile) main.getSupportFragmentManager().findFragmentById(R.id.tile_news);
		// 13 rows are one Top News row plus, for each of the three channels, a header and three
		// cells: 1 + 3 × (1 + 3).
		assertTrue(AppRun.settle(() -> rows(main).size() == 13, 20000));
		List<Object> rows = rows(main);
		assertNotNull(content(main).getChildAt(0).findViewById(R.id.top_container));
		// The home node's children at indexes 1 to 3 are taken as the three channel blocks.
		TagNode home = (TagNode) tile.getCurrentNode();
		for (int i = 1; i < 4; i++) {
			ChannelNode channel = (ChannelNode) home.getChild(i);
			// indexOf matches the ChannelNode tag itself, so header is that channel's header row,
			// and titlesOf from header+1 to header+4 reads the next three rows. For example, a
			// header at 1 gives rows 2, 3 and 4.
			int header = rows.indexOf(channel);
			// each block: its header, then the channel's three newest items from the database
			assertEquals(column(main, NewsTableInfo.NewsTable.CONTENT_SUBSCRIBED_URI, "title", "parentid=?", "" + channel.getId()),
					titlesOf(main, header + 1, header + 4));
		}
		// once the pictures have come, each cell shows its own in its frame, also one that its Top News card brought
		assertTrue(AppRun.settle(() -> cells(main).stream().allMatch(c -> ((ImageView) c.findViewById(R.id.news_item_img)).getDrawable() != null), 20000));
		for (View cell : cells(main)) {
			assertEquals(View.VISIBLE, cell.findViewById(R.id.news_item_img).getVisibility());
			assertEquals(View.VISIBLE, cell.findViewById(R.id.news_item_img_frame).getVisibility());
		}

		ChannelNode tech = (ChannelNode) home.getChild(2);
		// Tapping the Tech header row makes the tile show that channel, whose page has its three
		// items only, with no header or Top News row.
		content(main).getChildAt(rows.indexOf(tech)).performClick();
		assertTrue(AppRun.settle(() -> tile.getCurrentNode() == tech && rows(main).size() == 3, 20000));
		assertEquals("Example Tech", ((TextView) main.findViewById(R.id.feedTitle)).getText().toString());

		// Back on a channel page returns home. Back on home does not close at once; it shows the
		// confirm-exit dialog checked below.
		main.onBackPressed();
		assertTrue(AppRun.settle(() -> tile.getCurrentNode() == home && rows(main).size() == 13, 20000));
		main.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.IDS_CONFIRM_EXIT), shadowOf(exit).getMessage().toString());
		// Pressing the positive button and idling the looper lets the activity finish.
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void pullingTheHomePageDownFetchesTheFeedsAndShowsNewItems() throws Exception
	{
		MainActivity main = AppRun.launchToMain();
		assertTrue(AppRun.settle(() -> rows(main).size() == 13, 20000));
		// The item is added before the pull, so the refresh that the drag starts fetches the
		// edited world feed.
		String title = addWorldItem("Ferry festival fills the harbor");
		// at the top of the list (the layout leaves it one pixel down), a finger drags it down
		MyScrollView list = (MyScrollView) main.findViewById(R.id.myScrollView1);
		list.scrollTo(0, 0);
		long t = SystemClock.uptimeMillis();
		// Down at y=10, moves in steps of 20 px to 400, then up: a 390 px drag downward. All the
		// events share one timestamp.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 20; y <= 400; y += 20) list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
		// The new title shows once the pulled refresh has stored the item and the page has
		// reloaded.
		assertTrue(AppRun.settle(() -> titles(content(main), new ArrayList<String>()).contains(title), 30000));
	}

	@Test
	public void theAlarmRefreshesInTheBackgroundAndTheNotificationOpensTheNewArticle() throws Exception
	{
		MainActivity main = AppRun.launchToMain();
		assertTrue(AppRun.settle(() -> rows(main).size() == 13, 20000));
		// MainActivity started NpService. Building the service from that same intent and running
		// startCommand is what schedules the repeating alarm read below.
		Intent started = shadowOf(main.getApplication()).getNextStartedService();
		NpService service = Robolectric.buildService(NpService.class, started).create().startCommand(0, 1).get();
		AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// The alarm repeats at the period that FeedManager holds.
		assertEquals(FeedManager.getInstance().getPeriodTime(), alarm.getIntervalMs());

		String title = addWorldItem("Lantern boats light up the bay");
		// Connected on Wi-Fi and on battery, so the refresh goes ahead both with the Wi-Fi-only
		// setting that the other test leaves on and with charging not required.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// the system's battery state, which Android always keeps as a sticky broadcast
		main.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
		// Sending the alarm's PendingIntent directly stands for the alarm firing.
		alarm.operation.send();
		NotificationManager notes = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(AppRun.settle(() -> shadowOf(notes).size() == 1, 30000));
		Notification note = shadowOf(notes).getAllNotifications().get(0);
		// The summary is the new item's title followed by "...".
		assertEquals(title + "...", note.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());

		// the list on screen reloads too; then the user leaves the app and taps the notification
		assertTrue(AppRun.settle(() -> titles(content(main), new ArrayList<String>()).contains(title)
				&& main.findViewById(R.id.main_progress_frame).getVisibility() == View.GONE, 20000));
		// Leaving through back and the exit dialog, as a user would, before the notification is
		// tapped.
		main.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		while (AppRun.nextStarted() != null);
		// The PendingIntent is not sent. Its saved intent is started directly, as a tap on the
		// notification would start it.
		Intent tap = shadowOf(note.contentIntent).getSavedIntent();
		// A missing newsid would give -1, which matches no row, so the lookup below would fail.
		int newsId = tap.getIntExtra("newsid", -1);
		assertEquals(title, column(main, NewsTableInfo.NewsTable.CONTENT_SUBSCRIBED_URI, "title", "_id=?", "" + newsId).get(0));
		AppRun.start(tap);
		Intent[] article = new Intent[1];
		assertTrue(AppRun.settle(() -> (article[0] = AppRun.nextStarted()) != null, 20000));
		// The notification leads to the article view, addressed by the news row's _id.
		assertEquals("aha.article://" + newsId, article[0].getDataString());
	}

	@Test
	public void theAlarmRefreshesOnlyOnWifiAndWhileChargingWhenSoSet() throws Exception
	{
		MainActivity main = AppRun.launchToMain();
		Application app = main.getApplication();
		Robolectric.buildService(NpService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		FeedManager settings = FeedManager.getInstance();
		// Wi-Fi only, charging only, on Wi-Fi, charging: refreshes?
		boolean[][] cases = { { true, false, false, true, false }, { true, false, true, false, true },
				{ false, false, false, false, true }, { false, true, true, false, false }, { false, true, false, true, true } };
		// The count starts from the refresh broadcasts already recorded during launch, and each
		// case adds one only when it should refresh.
		long expected = refreshes(app);
		try {
			// Tracing two cases: {true,false,false,true,false} is Wi-Fi only while on mobile, so
			// it gives no refresh although charging; {false,true,false,true,true} is charging only
			// while on mobile and charging, so it gives one.
			for (boolean[] c : cases) {
				settings.setRefreshingOverWifiOnly(c[0]);
				settings.setRefreshingOnlyIfCharging(c[1]);
				shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
						ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
								c[2] ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
				app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS,
						c[3] ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING));
				// The refresh broadcast is sent directly, without the alarm, so that only these
				// settings decide the outcome.
				app.sendBroadcast(new Intent(NpService.ACTION_REFRESH));
				shadowOf(Looper.getMainLooper()).idle();
				expected += c[4] ? 1 : 0;
				long want = expected;
				// settle's result is ignored here. A case that must not refresh still waits out
				// its ten seconds, and the assert below then catches both too few refreshes and an
				// extra one.
				AppRun.settle(() -> refreshes(app) == want, 10000);
				assertEquals(want, refreshes(app));
			}
			long all = expected;
			// A final three seconds with no new broadcast shows that no case's refresh came late.
			assertFalse(AppRun.settle(() -> refreshes(app) > all, 3000));
		} finally {
			// The finally puts both settings back to Wi-Fi only and charging not required, so a
			// failed case does not change later tests.
			settings.setRefreshingOverWifiOnly(true);
			settings.setRefreshingOnlyIfCharging(false);
		}
	}

	static long refreshes(Application app)
	{
		while (true) {
			try {
				// Counts the BROADCAST_FEED_PREPARE intents recorded for the application. Refresh
				// threads may broadcast while the list is being read, so the count is retried
				// until one read completes without ConcurrentModificationException.
				return shadowOf(app).getBroadcastIntents().stream().filter(i -> RefreshFeedThread.BROADCAST_FEED_PREPARE.equals(i.getAction())).count();
			} catch (java.util.ConcurrentModificationException e) {
				// a refresh thread broadcast meanwhile: count again
			}
		}
	}

	@Test
	public void itemsInViewAreEnrichedFromTheirPagesAndPicturesComeThroughTheCaches() throws Exception
	{
		MainActivity main = AppRun.launchToMain();
		DailyahaApp app = (DailyahaApp) main.getApplication();
		assertTrue(AppRun.settle(() -> rows(main).size() == 13, 20000));
		// this item's feed entry has one line and no picture: its page gives the text and the picture
		String page = "http://news.example.com/tech/open-map.html", picture = "http://news.example.com/img/tech.jpg";
		Uri news = NewsTableInfo.NewsTable.CONTENT_SUBSCRIBED_URI;
		// is_preload turns to "1" once the item's page has been fetched and its text and picture
		// stored.
		assertTrue(AppRun.settle(() -> column(main, news, "is_preload", "htmlurl=?", page).equals(List.of("1")), 30000));
		assertTrue(column(main, news, "extractdesc", "htmlurl=?", page).get(0).startsWith("Volunteers have finished mapping every street"));
		assertEquals(picture, column(main, news, "srcimg", "htmlurl=?", page).get(0));
		View cell = null, header = null;
		// Scans the rows once, picking this item's cell by its link and the Tech block's header by
		// its title.
		for (int i = 0; i < content(main).getChildCount(); i++) {
			Object tag = content(main).getChildAt(i).getTag();
			if (tag instanceof NewsNode && ((NewsNode) tag).getHtmlUrl().equals(page)) cell = content(main).getChildAt(i);
			if (tag instanceof ChannelNode && ((ChannelNode) tag).getTitle().equals("Example Tech")) header = content(main).getChildAt(i);
		}
		// Both the cell and the header use the news_item_img id, for the picture and the channel
		// icon respectively.
		ImageView thumb = (ImageView) cell.findViewById(R.id.news_item_img), icon = (ImageView) header.findViewById(R.id.news_item_img);
		assertTrue(AppRun.settle(() -> thumb.getDrawable() != null && icon.getDrawable() != null, 20000));
		// The picture is kept in the image fetcher's cache under its link at 100×100. The channel
		// icon is kept in the icon fetcher's cache under the channel's sourceImg extra at 16×16.
		assertNotNull(app.getImageFetcher().getBitmapFromCache(picture, 100, 100));
		assertNotNull(app.getIconFetcher().getBitmapFromCache(((ChannelNode) header.getTag()).getExtra("sourceImg"), 16, 16));
	}

	@Test
	public void theUsagePingGoesOnceADayAndAnalyticsHitsReachTheTracker() throws Exception
	{
		int before = server.pings().size();
		MainActivity main = AppRun.launchToMain();
		// Exactly one usage ping reaches the server on the first launch.
		assertTrue(AppRun.settle(() -> server.pings().size() == before + 1, 20000));
		List<String> hits = new ArrayList<String>();
		for (Map<String, String> hit : ((DailyahaApp) main.getApplication()).getTracker().getSentHits())
			hits.add(hit.get("&t") + " " + hit.get("&cd") + (hit.containsKey("&ea") ? " " + hit.get("&ec") + " " + hit.get("&ea") : ""));
		assertEquals(List.of("screenview Startup/en_US", "event Startup/en_US control Launch/en_US", "screenview HomeScreen/en_US",
				"event HomeScreen/en_US control Resume/en_US"), hits);
		// later refreshes, and a second launch the same day, send none
		UpdaterCheck.exec();
		TileManager.getInstance().setStartup(false);
		StartupActivity again = Robolectric.buildActivity(StartupActivity.class).setup().get();
		assertTrue(AppRun.settle(again::isFinishing, 30000));
		// Idling for one more second before counting lets a ping that would come late arrive
		// first.
		AppRun.settle(() -> false, 1000);
		assertEquals(before + 1, server.pings().size());
		// a day after the last one, the next goes out
		SharedPreferences pref = main.getSharedPreferences(UpdaterCheck.KEY_UPDATERCHECK_PREF, 0);
		// Moving the last check back 25 hours puts it more than a day ago, so the next
		// UpdaterCheck.init sends a ping.
		pref.edit().putLong(UpdaterCheck.UPDATERCHECK_LAST_CHECK_TIME, System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
		UpdaterCheck.init(again);
		assertTrue(AppRun.settle(() -> server.pings().size() == before + 2, 20000));
		// with each parameter once, the use count moved on
		assertEquals(paramNames(server.pings().get(before)), paramNames(server.pings().get(before + 1)));
		// The leading & lets C match even as the first parameter, and the trailing & requires the
		// value to be exactly 2 and C not to be the last parameter.
		assertTrue(("&" + server.pings().get(before + 1)).contains("&C=2&"));
	}

	static List<String> paramNames(String header)
	{
		List<String> names = new ArrayList<String>();
		// Keeps each name before its first =. A pair without = would make indexOf -1 and substring
		// throw.
		for (String pair : header.split("&")) names.add(pair.substring(0, pair.indexOf('=')));
		return names;
	}

	static List<String> titlesOf(MainActivity main, int from, int to)
	{
		List<String> out = new ArrayList<String>();
		// For each row from from (inclusive) to to (exclusive), this takes the first title found
		// inside it; for example, 2 to 5 reads rows 2, 3 and 4.
		for (int i = from; i < to; i++) out.add(titles(content(main).getChildAt(i), new ArrayList<String>()).get(0));
		return out;
	}
}
