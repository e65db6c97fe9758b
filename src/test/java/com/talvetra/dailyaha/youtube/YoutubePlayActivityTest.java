package com.talvetra.dailyaha.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.talvetra.dailyaha.AppRun;
import com.talvetra.dailyaha.MainActivity;
import com.talvetra.dailyaha.R;
import com.talvetra.dailyaha.Screens;
import com.google.android.youtube.player.YouTubePlayerFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The player over a video channel's items. */
@RunWith(RobolectricTestRunner.class)
public class YoutubePlayActivityTest
{
	/**
	 * FEED is handed to Screens.previewFeed; TITLES follow the playlist order, so index 0 is
	 * xFloatLib01 and index 1 is xMarathon02.
	 */
	static final String FEED = "http://news.example.com/rss/video.xml";
	static final String[] TITLES = { "Inside the floating library", "Night marathon in three minutes", "Building a pocket weather station" };

	/**
	 * Shared by both tests, which each launch the app afresh against it.
	 */
	private static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception { server = StubServer.start(); }

	@AfterClass
	public static void stopServer() throws Exception { server.stop(); }

	@Test
	public void tappedVideoPlaysItsChannelAsAPlaylistOneAfterAnother() throws Exception
	{
		MainActivity main = AppRun.launchToMain();
		View root = main.getWindow().getDecorView();
		// the catalog's YouTube search for "in", previewed: its first item is a video, so the player opens
		Screens.catalogSearch(main, "in");
		// The search result row may not exist yet, so the tap is retried until it succeeds or 20 s
		// pass.
		assertTrue(AppRun.waitFor(() -> Screens.tapRow(root, "in - YouTube"), 20000));
		Intent intent = Screens.started(20000);
		// The part after the scheme is the id of the channel's first video, which the preview
		// opens.
		assertEquals("aha.youtube://xFloatLib01", intent.getDataString());
		YoutubePlayActivity preview = AppRun.start(intent);
		Screens.pass(1000);
		// subscribed from the player, which then opens again without its "+"
		View add = preview.findViewById(R.id.btn_add);
		assertEquals(View.VISIBLE, add.getVisibility());
		add.performClick();
		Intent again = Screens.started(20000);
		// Subscribing finishes the preview and starts a new player on the same video.
		assertTrue(preview.isFinishing() && again.getDataString().equals(intent.getDataString()));
		// Now subscribed, the restarted player hides its add button.
		assertEquals(View.GONE, ((YoutubePlayActivity) AppRun.start(again)).findViewById(R.id.btn_add).getVisibility());

		// Home now has the channel; a tap on its second video
		Screens.pass(1000);
		Screens.tapRow(root, main.getString(R.string.IDS_HOME));
		// Cell index 1 is the channel's second video, so the player starts on xMarathon02.
		Screens.cellUnder(main, "in - YouTube", 1).performClick();
		intent = AppRun.nextStarted();
		assertEquals("aha.youtube://xMarathon02", intent.getDataString());
		YoutubePlayActivity player = AppRun.start(intent);
		// One cell per channel item.
		assertEquals(3, ((ViewGroup) player.findViewById(R.id.youtube_list)).getChildCount());
		// 600 ms lets the player load before its title is read.
		Screens.pass(600);
		assertEquals(TITLES[1], title(player));
		// each video ends after DURATION_MILLIS; 3 s later the next one plays, and after the last the first
		for (int i = 2; i <= 4; i++) {
			Screens.pass(YouTubePlayerFragment.DURATION_MILLIS + 3000);
			assertEquals(TITLES[i % 3], title(player));
		}
	}

	@Test
	public void positionIsKeptWhenLeavingAVideoAndDroppedOnceItResumesAndLoopingFollowsItsSetting() throws Exception
	{
		MainActivity main = AppRun.launchToMain();
		// Turns looping off; the next line checks that the box now reads false.
		videoSetting(main, R.id.ImageView_VideoPlayLoop);
		assertFalse(YoutubeSettings.getInstance().isLoop());

		YoutubePlayActivity player = AppRun.start(Screens.previewFeed(main, FEED, "Example Video Picks"));
		SharedPreferences positions = player.getSharedPreferences(YoutubeSettings.VIDEO_PREF_NAME, 0);
		ViewGroup list = (ViewGroup) player.findViewById(R.id.youtube_list);
		// 600 ms to start, then about 4000 ms of play on xFloatLib01 before another cell is
		// picked.
		Screens.pass(600 + 4000);
		list.getChildAt(2).performClick();
		// Leaving a video part way stores its position in milliseconds under its id, here between
		// 4000 and 5000.
		long at = positions.getLong("xFloatLib01", 0);
		assertTrue(at >= 4000 && at < 5000);
		// Going back to it resumes from the stored value, and the entry is removed within 100 ms.
		list.getChildAt(0).performClick();
		Screens.pass(100);
		assertFalse(positions.contains("xFloatLib01"));
		// resumed: it ends DURATION_MILLIS - at later, then the next one plays
		Screens.pass(YouTubePlayerFragment.DURATION_MILLIS - at + 3000);
		// With looping off, the playlist still moves on to the next video when one ends.
		assertEquals(TITLES[1], title(player));

		list.getChildAt(2).performClick();
		Screens.pass(YouTubePlayerFragment.DURATION_MILLIS + 3000);
		// With looping off, the end of the last video does not wrap to the first, and a video
		// watched to its end keeps no position.
		assertEquals(TITLES[2], title(player));
		assertFalse(positions.contains("xWeather003"));

		// restoring off: leaving a video keeps no position
		videoSetting(main, R.id.ImageView_VideoPlayRestore);
		assertFalse(YoutubeSettings.getInstance().isRestorePlay());
		list.getChildAt(0).performClick();
		Screens.pass(4000);
		list.getChildAt(1).performClick();
		assertFalse(positions.contains("xFloatLib01"));

		// a video ends and another is picked before the next one starts: the pick keeps playing
		list.getChildAt(0).performClick();
		// 1000 ms past the end falls inside the 3 s gap, so the pick at the next step comes before
		// the automatic next video.
		Screens.pass(YouTubePlayerFragment.DURATION_MILLIS + 1000);
		list.getChildAt(1).performClick();
		Screens.pass(3000);
		assertEquals(TITLES[1], title(player));
	}

	/** Toggles a box of Settings > Video in the right drawer, then goes back to its Feed tab. */
	private static void videoSetting(MainActivity main, int box) throws Exception
	{
		// Takes the first TabHost in the view tree; tab 1 holds the settings and tab 0 the feed.
		TabHost tabs = (TabHost) Screens.find(main.getWindow().getDecorView(), v -> v instanceof TabHost);
		tabs.getTabWidget().getChildTabViewAt(1).performClick();
		// The condition never holds, so this only waits 200 ms for the tab switch.
		AppRun.waitFor(() -> false, 200);
		// The Video section may still be open from an earlier call, so its row is tapped only when
		// the box is not shown.
		if (main.findViewById(box) == null)
			Screens.tapRow(main.getWindow().getDecorView(), main.getString(R.string.IDS_SETTING_VIDEO));
		AppRun.waitFor(() -> main.findViewById(box) != null, 5000);
		main.findViewById(box).performClick();
		tabs.getTabWidget().getChildTabViewAt(0).performClick();
		AppRun.waitFor(() -> false, 200);
	}

	private static String title(YoutubePlayActivity player)
	{
		return ((TextView) player.findViewById(R.id.youtube_title)).getText().toString();
	}
}
