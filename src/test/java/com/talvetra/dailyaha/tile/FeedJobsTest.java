/*
 * Drives the launched main screen end to end against a local stub server. Each test launches
 * MainActivity through AppRun and clicks views of the left-drawer FeedTile, the NewsTile and the
 * right-drawer navigator pages. It then checks the screen, and the feed and news tables through
 * the content resolver. Background work runs on TileManager executors while Robolectric's main
 * looper stays paused, so run() and loaded() must advance the looper clock, draw frames and drain
 * executor 4098 before any assertion reads the views. sMain is state shared by the helpers, so
 * every test assigns it right after each launch.
 */
package com.talvetra.dailyaha.tile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.talvetra.dailyaha.AppRun;
import com.talvetra.dailyaha.MainActivity;
import com.talvetra.dailyaha.NpService;
import com.talvetra.dailyaha.R;
import com.talvetra.dailyaha.news.db.DBAccess;
import com.talvetra.dailyaha.news.db.NewsTableInfo;
import com.talvetra.dailyaha.tile.manager.TileManager;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.dailyaha.tile.news.tasks.AddFeedAsyncTaskItem;
import com.talvetra.dailyaha.views.MyScrollView;
import com.talvetra.dailyaha.youtube.YoutubePlayActivity;
import com.talvetra.utils.NewsLayoutHelper;
import com.talvetra.utils.parser.model.ChannelNode;
import com.talvetra.utils.parser.model.NewsNode;
import com.talvetra.utils.parser.model.SearchChannelNode;
import com.talvetra.utils.parser.model.TagNode;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

import stubserver.StubServer;

/**
 * A Robolectric test class whose tests share one stub server, started before the first test and
 * stopped after the last.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest
{
	/**
	 * Kept static so the class-level hooks start and stop the same instance.
	 */
	private static StubServer server;
	/**
	 * A 1x1 ARGB bitmap that run() draws the decor view into on every step; only the drawing pass
	 * matters, and its pixels are never read.
	 */
	private static final Bitmap FRAME = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	/**
	 * The activity most recently launched by a test; page(), urlResults() and run() read it, so
	 * each test sets it whenever it launches or relaunches MainActivity. Being static, it outlives
	 * a test, and run() keeps drawing that old activity until the next launch replaces it.
	 */
	private static MainActivity sMain;

	@BeforeClass
	public static void startServer() throws Exception { server = StubServer.start(); }

	@AfterClass
	public static void stopServer() throws Exception { server.stop(); }

	@Test
	public void searchFromLeftDrawer() throws Exception
	{
		MainActivity main = sMain = AppRun.launchToMain();
		ChannelNode video = new ChannelNode();
		video.setTitle("Example Video Picks");
		video.setXmlUrl("http://news.example.com/rss/video.xml");
		boolean[] done = { false };
		// Runs the add on the executor TileManager gives for 4099, and the callback sets the flag;
		// the one-element array lets the lambda change a local. waitFor polls up to 10 s, and the
		// assert fails if the callback never ran.
		new AddFeedAsyncTaskItem(main, () -> done[0] = true).executeOnExecutor(TileManager.getInstance().getExecutor(4099), video);
		assertTrue(AppRun.waitFor(() -> done[0], 10000));

		FeedTile feeds = (FeedTile) main.getSupportFragmentManager().findFragmentById(R.id.leftDrawer);
		NewsTile news = (NewsTile) main.getSupportFragmentManager().findFragmentById(R.id.tile_news);
		// The scroll view's content layout holds the result rows; the test keeps reading this same
		// layout after the later searches.
		LinearLayout list = ((MyScrollView) news.getView().findViewById(R.id.myScrollView1)).getContentLayout();
		search(feeds, "weather");
		assertEquals("Search:weather", ((TextView) news.getView().findViewById(R.id.feedTitle)).getText().toString());
		// A top_container in the first child means a video strip was laid out above the articles.
		assertNotNull(list.getChildAt(0).findViewById(R.id.top_container));
		assertTrue(text(list).contains("Building a pocket weather station"));
		assertTrue(text(list).contains("Pocket weather station runs a year"));

		// A notification's link to one of the search's videos opens that video
		SearchChannelNode found = (SearchChannelNode) news.getCurrentNode();
		// arg1 carries the id of the search's first video, and the ArticleNavigation extra is set
		// on the same message before it is sent to the tile.
		TileUpdateMessage open = new TileUpdateMessage(TileUpdateMessage.ACTION_NEWS_LOAD, found);
		open.arg1 = found.getVideoChild(0).getId();
		open.extra.putBoolean("ArticleNavigation", true);
		// Consumes any already queued started intent, so the nextStarted call after the load
		// returns the intent this message caused.
		AppRun.nextStarted();
		TileManager.getInstance().notifyTile(open);
		loaded();
		Intent opened = AppRun.nextStarted();
		assertNotNull(opened);
		// The opened intent's data must end with the video id extracted from the node's page URL;
		// the data string is passed as the message so a failure shows it.
		assertTrue(opened.getDataString(), opened.getDataString().endsWith(NewsLayoutHelper.extractYoutubeID(((NewsNode) found.getVideoChild(0)).getHtmlUrl())));
		run(5000); // the opening tap's button lock

		// Unread only: a read video drops out of the strip
		ContentValues read = new ContentValues();
		// Marks the first title read directly in the subscribed news table, bypassing the UI; the
		// update matches rows by title.
		read.put("is_read", 1);
		main.getContentResolver().update(NewsTableInfo.NewsTable.CONTENT_SUBSCRIBED_URI, read, "title=?",
				new String[] { "Building a pocket weather station" });
		FeedManager.getInstance().setSearchOnlyUnread(true);
		search(feeds, "weather");
		// With unread-only on, no top_container is laid out any more, while the unread article
		// still lists.
		assertNull(list.getChildAt(0).findViewById(R.id.top_container));
		assertTrue(text(list).contains("Pocket weather station runs a year"));

		// "+" saves the search as a keyword feed listed in My Content
		View add = news.getView().findViewById(R.id.imageView2);
		assertEquals(View.VISIBLE, add.getVisibility());
		add.performClick();
		// Both the stored row and the hidden button must hold, so the poll covers the database
		// write and the UI update; the filter on _type -254 and the title requires exactly one
		// such row.
		assertTrue(AppRun.waitFor(() -> count("_type=-254 AND title='weather'") == 1 && add.getVisibility() != View.VISIBLE, 10000));
		ListView rows = (ListView) feeds.getView().findViewById(R.id.feed_list);
		boolean listed = false;
		// Walks the adapter rather than the visible children, so a row scrolled out of view still
		// counts; every item must be a ChannelNode or the cast throws.
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			listed |= "weather".equals(((ChannelNode) rows.getAdapter().getItem(i)).getTitle());
		assertTrue(listed);

		// ...and drives the keyword notification
		FeedManager.getInstance().setNotificationType(1);
		// Creates and starts the service through Robolectric; the refresh-done broadcast with
		// Incoming set is then expected to post the notification, and run(200) lets the broadcast
		// be delivered on the looper.
		Robolectric.buildService(NpService.class).create().startCommand(0, 1);
		main.sendBroadcast(new Intent("com.dailyaha.refresh.all.feed.done").putExtra("Incoming", true));
		run(200);
		// Reads the notification posted with id 0; its summary must start with the still-unread
		// match, which ties the notification to the saved keyword feed.
		Notification n = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString().startsWith("Pocket weather station"));
		// Puts both settings back to false and 0 so later tests are not affected; a failed
		// assertion above skips these lines and leaves them changed.
		FeedManager.getInstance().setSearchOnlyUnread(false);
		FeedManager.getInstance().setNotificationType(0);
	}

	@Test
	public void manageMyContent() throws Exception
	{
		MainActivity main = sMain = AppRun.launchToMain();
		FeedTile feeds = (FeedTile) main.getSupportFragmentManager().findFragmentById(R.id.leftDrawer);
		NewsTile news = (NewsTile) main.getSupportFragmentManager().findFragmentById(R.id.tile_news);
		ListView rows = (ListView) feeds.getView().findViewById(R.id.feed_list);
		// feed_icon on the home page opens the left drawer; run(500) lets its slide end before
		// btnEdit switches the list into edit mode.
		news.getView().findViewById(R.id.feed_icon).performClick();
		run(500);
		feeds.getView().findViewById(R.id.btnEdit).performClick();
		run(300);

		// drag Sports (row 5) by its handle over Tech onto World (row 3)
		View handle = rows.getChildAt(5).findViewById(R.id.icon_frame);
		Rect r = new Rect();
		handle.getDrawingRect(r);
		rows.offsetDescendantRectToMyCoords(handle, r);
		// Two pixels below row 3's top keeps the drop point inside row 3 rather than on its border
		// with row 2.
		int y3 = rows.getChildAt(3).getTop() + 2;
		// Down, one move and up at the same x form the drag; the move jumps straight to the target
		// with no steps in between.
		touch(rows, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
		touch(rows, MotionEvent.ACTION_MOVE, r.centerX(), y3);
		touch(rows, MotionEvent.ACTION_UP, r.centerX(), y3);
		run(300);

		// leaving edit mode reloads the home page in the new order, and the next launch keeps it
		feeds.getView().findViewById(R.id.btnEdit).performClick();
		loaded();
		// Rows 3 to 5 were World, Tech and Sports; moving row 5 onto row 3 shifts World and Tech
		// down one each, giving this order.
		List<String> dragged = Arrays.asList("Example Sports", "Example World News", "Example Tech");
		assertEquals(dragged, blocks(news));
		// Relaunching builds a new activity, so every view reference is looked up again; the old
		// ones belong to the previous activity.
		main = sMain = AppRun.launchToMain();
		feeds = (FeedTile) main.getSupportFragmentManager().findFragmentById(R.id.leftDrawer);
		news = (NewsTile) main.getSupportFragmentManager().findFragmentById(R.id.tile_news);
		rows = (ListView) feeds.getView().findViewById(R.id.feed_list);
		loaded();
		assertEquals(dragged, blocks(news));

		// remove World (row 4) with its remove button
		news.getView().findViewById(R.id.feed_icon).performClick();
		run(500);
		feeds.getView().findViewById(R.id.btnEdit).performClick();
		run(300);
		// After the drag World sits at row 4.
		View remove = rows.getChildAt(4).findViewById(R.id.btnRemove);
		assertEquals(View.VISIBLE, remove.getVisibility());
		remove.getDrawingRect(r);
		rows.offsetDescendantRectToMyCoords(remove, r);
		// The tap goes through the list's touch handling rather than performClick, so the list's
		// own hit test on btnRemove is what removes the row.
		touch(rows, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
		touch(rows, MotionEvent.ACTION_UP, r.centerX(), r.centerY());
		// The feed table now holds only the two remaining channels, in their stored order.
		assertEquals(Arrays.asList("Example Sports", "Example Tech"), feedTitles());
		// No news row may be left whose parentid has no feed row, so removing a channel also
		// removes its articles.
		Cursor c = main.getContentResolver().query(NewsTableInfo.NewsTable.CONTENT_SUBSCRIBED_URI, null, "parentid NOT IN (SELECT _id FROM feed)", null, null);
		assertEquals(0, c.getCount());
		c.close();

		// fixed rows have no remove button and are kept
		assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.btnRemove).getVisibility());
		((DragSortListView) rows).removeItem(1);
		assertEquals("Saved articles", text(rows.getChildAt(1)).trim());

		// leaving edit mode reloads the home page without the removed channel
		feeds.getView().findViewById(R.id.btnEdit).performClick();
		loaded();
		assertEquals(Arrays.asList("Example Sports", "Example Tech"), blocks(news));
	}

	@Test
	public void subscribeFromCuratedCatalog() throws Exception
	{
		MainActivity main = sMain = AppRun.launchToMain();
		NewsTile news = (NewsTile) main.getSupportFragmentManager().findFragmentById(R.id.tile_news);
		// On the home page this button opens the right drawer at the catalog page.
		news.getView().findViewById(R.id.imageView2).performClick();
		run(500);
		FeedTileCatalog catalog = page(FeedTileCatalog.class);
		clickRow((ListView) catalog.getView().findViewById(R.id.listView1), "Technology");
		run(500);
		ListView channels = (ListView) page(FeedTileCatalogDetail.class).getView();
		// An already subscribed channel shows button_deatil in the catalog; Example Science is
		// checked the same way after subscribing.
		assertEquals(View.VISIBLE, row(channels, "Example Tech").findViewById(R.id.button_deatil).getVisibility());
		clickRow(channels, "Example Science");
		loaded();

		// a live preview, nothing stored
		assertEquals("Example Science", ((TextView) news.getView().findViewById(R.id.feedTitle)).getText().toString());
		LinearLayout list = ((MyScrollView) news.getView().findViewById(R.id.myScrollView1)).getContentLayout();
		assertTrue(text(list).contains("Lake sensors show the ice"));
		// An empty filter counts every stored feed: still three, so the preview stored no feed,
		// and no science article is in the subscribed news table.
		assertEquals(3, count(""));
		assertEquals(0, news("htmlurl LIKE '%/science/%'"));

		View add = news.getView().findViewById(R.id.imageView2);
		assertEquals(View.VISIBLE, add.getVisibility());
		add.performClick();
		// Waits up to 10 s for exactly one feed row with that xmlurl and for the button to hide.
		assertTrue(AppRun.waitFor(() -> count("xmlurl='http://news.example.com/rss/science.xml'") == 1 && add.getVisibility() != View.VISIBLE, 10000));
		// Subscribing also stores the previewed articles.
		assertTrue(news("htmlurl LIKE '%/science/%'") > 0);
		FeedTile feeds = (FeedTile) main.getSupportFragmentManager().findFragmentById(R.id.leftDrawer);
		assertNotNull(row((ListView) feeds.getView().findViewById(R.id.feed_list), "Example Science"));
		assertEquals(View.VISIBLE, row(channels, "Example Science").findViewById(R.id.button_deatil).getVisibility());

		// one pick of another region shows that region's catalog, and United States again the US one
		news.getView().findViewById(R.id.feed_icon).performClick();
		loaded();
		news.getView().findViewById(R.id.imageView2).performClick();
		run(500);
		// The settings page must be the visible one here; its back button is pressed and the
		// region spinner is then read from this same page.
		FeedSettingTile setting = page(FeedSettingTile.class);
		setting.getView().findViewById(R.id.ImageView_Back).performClick();
		run(1500); // earlier imports' background refresh of the stored catalog ends first
		Spinner region = (Spinner) setting.getView().findViewById(R.id.Spinner_Region);
		// The catalog page found earlier is reused; its rows are read after each region change to
		// see the reloaded categories.
		ListView categories = (ListView) catalog.getView().findViewById(R.id.listView1);
		// Kept so the waits below can tell, by identity, when a region change has replaced the
		// guide node.
		TagNode us = FeedManager.getInstance().getSourceGuideNode();
		// one selection, as a tap in the region list makes it (Robolectric's setSelection(int) adds a second call)
		region.setSelection(1, false);
		assertTrue(AppRun.waitFor(() -> FeedManager.getInstance().getSourceGuideNode() != us, 10000));
		// After picking spinner position 1 the current LCID must be 2057.
		assertEquals(2057, FeedManager.getInstance().getCurrentLcid());
		run(500);
		// Row 1 of the category list tells the two regions apart by its title.
		assertEquals("World (en_GB)", text(categories.getChildAt(1)).trim());
		TagNode uk = FeedManager.getInstance().getSourceGuideNode();
		region.setSelection(0, false);
		assertTrue(AppRun.waitFor(() -> FeedManager.getInstance().getSourceGuideNode() != uk, 10000));
		run(500);
		assertEquals("World", text(categories.getChildAt(1)).trim());
	}

	@Test
	public void subscribedOnceAndAtMost25() throws Exception
	{
		MainActivity main = sMain = AppRun.launchToMain();
		ChannelNode science = new ChannelNode();
		science.setTitle("Example Science");
		science.setXmlUrl("http://news.example.com/rss/science.xml");
		int[] done = { 0 };
		for (int i = 0; i < 2; i++)
			new AddFeedAsyncTaskItem(main, () -> done[0]++).executeOnExecutor(TileManager.getInstance().getExecutor(4099), science);
		assertTrue(AppRun.waitFor(() -> done[0] == 2, 10000));
		assertEquals(1, count("xmlurl='" + science.getXmlUrl() + "'"));
		int listed = 0;
		// Counts entries with this URL in the My Contents node in memory, apart from the table row
		// count above.
		for (int i = 0; i < FeedManager.getInstance().getMyContentsNode().getChildrenCount(); i++)
			if (((ChannelNode) FeedManager.getInstance().getMyContentsNode().getChild(i)).getXmlUrl().equals(science.getXmlUrl())) listed++;
		assertEquals(1, listed);

		// Starts at the stored count and inserts feeds straight into the table up to 25, bypassing
		// the add task; each gets a distinct URL built from i, e.g. i = 3 gives more3.xml. If 25
		// or more are already stored, nothing is inserted.
		for (int i = count(""); i < 25; i++) {
			ChannelNode more = new ChannelNode();
			more.setXmlUrl("http://news.example.com/rss/more" + i + ".xml");
			DBAccess.insertFeed(main, NewsTableInfo.FeedTable.CONTENT_FEEDS_URI, more);
		}
		NewsTile news = (NewsTile) main.getSupportFragmentManager().findFragmentById(R.id.tile_news);
		news.getView().findViewById(R.id.imageView2).performClick();
		run(500);
		clickRow((ListView) page(FeedTileCatalog.class).getView().findViewById(R.id.listView1), "World");
		run(500);
		clickRow((ListView) page(FeedTileCatalogDetail.class).getView(), "Example Business");
		loaded();
		news.getView().findViewById(R.id.imageView2).performClick();
		// Waits for a dialog other than the progress dialog; the wait itself is not asserted, so a
		// wrong or missing dialog makes the next line fail.
		AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog), 5000);
		assertEquals("You can subscribe to at most 25 channels.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The refused add stores nothing.
		assertEquals(0, count("xmlurl='http://news.example.com/rss/business.xml'"));
	}

	@Test
	public void addFeedByUrl() throws Exception
	{
		MainActivity main = sMain = AppRun.launchToMain();
		NewsTile news = (NewsTile) main.getSupportFragmentManager().findFragmentById(R.id.tile_news);
		news.getView().findViewById(R.id.imageView2).performClick();
		run(500);

		// an RSS (here Atom) URL lists that one feed, which previews
		assertEquals(Arrays.asList("Example Tech"), urlResults("http://news.example.com/rss/tech.xml"));
		// an OPML URL lists its feeds
		assertEquals(Arrays.asList("Example World News", "Example Tech", "Example Sports"), urlResults("http://channels.example/rss/RSS_en_US_Default.xml"));
		// a page that is neither, or a malformed URL, finds nothing and says so
		String none = main.getString(R.string.IDS_NO_DATA);
		assertEquals(Arrays.asList(none), urlResults("http://news.example.com/tech/open-map.html"));
		assertEquals(Arrays.asList(none), urlResults("http://news.example.com:x/"));
		// an empty entry goes nowhere
		assertNull(urlResults("  "));

		// Opens the business feed's result page; its row then previews the feed with the subscribe
		// button showing.
		urlResults("http://news.example.com/rss/business.xml");
		clickRow((ListView) page(FeedSearchDetailTile.class).getView().findViewById(R.id.listView1), "Example Business");
		loaded();
		assertEquals("Example Business", ((TextView) news.getView().findViewById(R.id.feedTitle)).getText().toString());
		assertEquals(View.VISIBLE, news.getView().findViewById(R.id.imageView2).getVisibility());
	}

	@Test
	public void searchFeedsOnline() throws Exception
	{
		MainActivity main = sMain = AppRun.launchToMain();
		NewsTile news = (NewsTile) main.getSupportFragmentManager().findFragmentById(R.id.tile_news);
		TextView title = (TextView) news.getView().findViewById(R.id.feedTitle);
		View add = news.getView().findViewById(R.id.imageView2);
		add.performClick();
		run(500);

		// Google feed find and Feedly
		ListView rows = keywordSearch("example");
		// The first search row is the video search feed for the keyword.
		assertEquals("example - YouTube", text(rows.getChildAt(0)).trim());
		clickRow(rows, main.getString(R.string.IDS_GOOGLE_SEARCH));
		run(600);
		ListView found = (ListView) page(FeedSearchDetailTile.class).getView().findViewById(R.id.listView1);
		assertEquals(12, found.getAdapter().getCount()); // the six stand-in feeds from each of Google and Feedly
		clickRow(found, "Example Business");
		loaded();
		assertEquals("Example Business", title.getText().toString());
		assertEquals(View.VISIBLE, add.getVisibility());

		// Facebook pages, previewed and subscribed
		openSettings(news);
		// From the home page the settings page's back button leads to the search page listing the
		// sources.
		page(FeedSettingTile.class).getView().findViewById(R.id.ImageView_Back).performClick();
		run(600);
		clickRow((ListView) page(FeedSearchTile.class).getView().findViewById(R.id.listView1), main.getString(R.string.IDS_FB_PAGES_SEARCH));
		run(600);
		clickRow((ListView) page(FeedSearchDetailTile.class).getView().findViewById(R.id.listView1), "Example City News");
		loaded();
		assertEquals("Example City News", title.getText().toString());
		add.performClick();
		// Waits for exactly one feed row of _type 256 with that page's URL, and for the button to
		// hide.
		assertTrue(AppRun.waitFor(() -> count("_type=256 AND xmlurl='https://graph.facebook.com/examplecitynews'") == 1 && add.getVisibility() != View.VISIBLE, 10000));

		// the YouTube search feed opens in the player, whose "+" subscribes it
		openSettings(news);
		page(FeedSettingTile.class).getView().findViewById(R.id.ImageView_Back).performClick();
		run(600);
		// Two backs this time, down to the catalog page where keywordSearch types.
		page(FeedSettingTile.class).getView().findViewById(R.id.ImageView_Back).performClick();
		run(600);
		while (AppRun.nextStarted() != null);
		clickRow(keywordSearch("weather"), "weather - YouTube");
		loaded();
		Intent play = AppRun.nextStarted();
		// The data uses the app's own video scheme followed by the first video's id.
		assertEquals("aha.youtube://xWeather003", play.getDataString());
		YoutubePlayActivity player = AppRun.start(play);
		player.findViewById(R.id.btn_add).performClick();
		// The player's add stores a feed whose URL starts with the weather query; the trailing %
		// lets any further parameters match.
		assertTrue(AppRun.waitFor(() -> count("xmlurl LIKE 'https://gdata.youtube.com/feeds/base/videos?q=weather%'") == 1, 10000));
		// Waits up to 5 s without asserting, then requires exactly one stored row for the video,
		// so a duplicate also fails.
		AppRun.waitFor(() -> news("htmlurl LIKE '%xWeather003%'") > 0, 5000);
		assertEquals(1, news("htmlurl LIKE '%xWeather003%'"));
	}

	/** Searches the catalog box for a keyword: the rows of the search page once its search is done. */
	private static ListView keywordSearch(String key) throws Exception
	{
		FeedTileCatalog catalog = page(FeedTileCatalog.class);
		((EditText) catalog.getView().findViewById(R.id.editText1)).setText(key);
		catalog.getView().findViewById(R.id.btnSearch).performClick();
		run(600);
		ListView rows = (ListView) page(FeedSearchTile.class).getView().findViewById(R.id.listView1);
		// The rows become visible only once the search ends; run(300) then lets the list lay out
		// its children, which callers read with getChildAt.
		assertTrue(AppRun.waitFor(() -> rows.getVisibility() == View.VISIBLE, 10000));
		run(300);
		return rows;
	}

	/** Back to the home page, then the settings button opens the right drawer. */
	private static void openSettings(NewsTile news) throws Exception
	{
		// Presses the back icon until the tile's stack is empty, waiting for each reload in turn,
		// since one press need not empty it.
		while (!news.isStackEmpty()) {
			news.getView().findViewById(R.id.feed_icon).performClick();
			loaded();
		}
		news.getView().findViewById(R.id.imageView2).performClick();
		run(500);
	}

	/**
	 * Types the text into the catalog box and searches: once the progress ends, the result rows'
	 * titles, or null when no result page came.
	 */
	private static List<String> urlResults(String typed) throws Exception
	{
		// A result page left from an earlier call is closed first with the settings page's back
		// button, so it is not read as this call's result.
		FeedSearchDetailTile old = page(FeedSearchDetailTile.class);
		if (old != null) {
			page(FeedSettingTile.class).getView().findViewById(R.id.ImageView_Back).performClick();
			run(600);
		}
		FeedTileCatalog catalog = page(FeedTileCatalog.class);
		((EditText) catalog.getView().findViewById(R.id.editText1)).setText(typed);
		catalog.getView().findViewById(R.id.btnSearch).performClick();
		// main_progress_frame gone means the search has ended, whatever it found; run(600) then
		// lets the result page appear.
		assertTrue(AppRun.waitFor(() -> sMain.findViewById(R.id.main_progress_frame).getVisibility() == View.GONE, 10000));
		run(600);
		FeedSearchDetailTile detail = page(FeedSearchDetailTile.class);
		// No result page, as for a blank entry, gives null rather than a list.
		if (detail == null) return null;
		ListView list = (ListView) detail.getView().findViewById(R.id.listView1);
		List<String> out = new ArrayList<String>();
		// Only laid-out children are read, so results beyond the screen are not included.
		for (int i = 0; i < list.getChildCount(); i++) out.add(text(list.getChildAt(i)).trim());
		return out;
	}

	/** The visible navigator page of that class in the right drawer. */
	@SuppressWarnings("unchecked")
	private static <T extends Fragment> T page(Class<T> c)
	{
		// Searches the whole fragment tree of sMain, so it must be set first.
		return (T) find(sMain.getSupportFragmentManager(), c);
	}

	/**
	 * Depth first over every fragment and its child fragments: a later match overwrites an earlier
	 * one and a nested match overwrites its parent, so the last visible instance in tree order
	 * wins. Null entries are skipped, and a manager with no fragment list gives null.
	 */
	private static Fragment find(FragmentManager fm, Class<?> c)
	{
		Fragment found = null;
		if (fm.getFragments() == null) return null;
		for (Fragment f : fm.getFragments()) {
			if (f == null) continue;
			if (c.isInstance(f) && f.isVisible()) found = f;
			Fragment inner = find(f.getChildFragmentManager(), c);
			if (inner != null) found = inner;
		}
		return found;
	}

	/**
	 * Returns the first laid-out child whose text contains the title as a substring, so a longer
	 * title with the same start also matches; null if none matches.
	 */
	private static View row(ListView list, String title)
	{
		for (int i = 0; i < list.getChildCount(); i++)
			if (text(list.getChildAt(i)).contains(title)) return list.getChildAt(i);
		return null;
	}

	private static void clickRow(ListView list, String title)
	{
		// Fails with the title as message when no row matches, then clicks with the row's adapter
		// position and id, as a tap would, so the item click listener runs.
		View row = row(list, title);
		assertNotNull(title, row);
		int pos = list.getPositionForView(row);
		list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
	}

	private static int news(String where)
	{
		// Counts subscribed news rows for a raw SQL where clause; the cursor is closed before
		// returning.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(NewsTableInfo.NewsTable.CONTENT_SUBSCRIBED_URI, null, where, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private static void touch(View v, int action, float x, float y)
	{
		// A one-pointer event with down time 0 and the current uptime, sent through the view's
		// normal touch path and then recycled.
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** The subscribed feeds' titles in their stored order. */
	private static List<String> feedTitles()
	{
		List<String> out = new ArrayList<String>();
		// An empty filter reads every feed row, in the order queryFeed returns.
		Cursor c = DBAccess.queryFeed(RuntimeEnvironment.getApplication(), NewsTableInfo.FeedTable.CONTENT_FEEDS_URI, "");
		while (c.moveToNext()) out.add(c.getString(c.getColumnIndex("title")));
		c.close();
		return out;
	}

	/** The titles of the channel blocks on the home page, top to bottom. */
	private static List<String> blocks(NewsTile news)
	{
		List<String> out = new ArrayList<String>();
		LinearLayout home = ((MyScrollView) news.getView().findViewById(R.id.myScrollView1)).getContentLayout();
		for (int i = 0; i < home.getChildCount(); i++)
			if (home.getChildAt(i).getTag() instanceof ChannelNode) out.add(((ChannelNode) home.getChildAt(i).getTag()).getTitle());
		return out;
	}

	private static String text(View v)
	{
		// Concatenates the text of every TextView under v, depth first, each followed by a
		// newline; a TextView's children are not visited, and a view that is neither gives an
		// empty string, which is why callers trim or use contains.
		if (v instanceof TextView) return ((TextView) v).getText() + "\n";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	private static void search(FeedTile feeds, String key) throws Exception
	{
		((EditText) feeds.getView().findViewById(R.id.content_search_text)).setText(key);
		feeds.getView().findViewById(R.id.content_search_btn).performClick();
		loaded();
	}

	/** Lets the given time pass on the app's clock too, so delayed messages (the button lock) run. */
	static void run(long millis) throws Exception
	{
		// Advances in 50 ms steps: run(200) makes four steps, and a value that is not a multiple
		// of 50 rounds up, so 120 gives three. Each step also sleeps 50 ms in real time so the
		// background executors progress meanwhile.
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// a frame is drawn, as the screen would, so the drawers' slides (computeScroll) move on
			if (sMain != null) sMain.getWindow().getDecorView().draw(new Canvas(FRAME));
			Thread.sleep(50);
		}
	}

	/** Waits for the news tile's loading and then its layout, which run in turn on executor 4098. */
	private static void loaded() throws Exception
	{
		// Submits an empty task to executor 4098 and keeps the main looper moving with run(50)
		// until it is done; three rounds, each followed by 200 ms, also wait for work queued on
		// that executor after an earlier round finished.
		for (int i = 0; i < 3; i++) {
			Future<?> queued = TileManager.getInstance().getExecutor(4098).submit(() -> {});
			while (!queued.isDone()) run(50);
			run(200);
		}
	}

	private static int count(String where)
	{
		// Counts feed table rows for a raw where clause; the empty string counts every feed.
		Cursor c = DBAccess.queryFeed(RuntimeEnvironment.getApplication(), NewsTableInfo.FeedTable.CONTENT_FEEDS_URI, where);
		int n = c.getCount();
		c.close();
		return n;
	}
}
