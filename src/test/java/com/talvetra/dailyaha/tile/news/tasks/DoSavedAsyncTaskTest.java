/*
 * Saves an article from the reader and a video from the player against the stub server, and checks
 * each saved row and its image file, named from the MD5 of the image URL. It then cuts the
 * network, opens both from My Content's saved lists and unsaves them there, checking that the row
 * and the file are gone. AppRun and Screens drive the activities and wait on the looper, saved()
 * reads the saved news table, and savedImage() builds the expected file path. The steps must run
 * in this order, since the unsave checks reuse the nodes captured while saving.
 */
package com.talvetra.dailyaha.tile.news.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;

import com.talvetra.dailyaha.AppRun;
import com.talvetra.dailyaha.ArticleActivity;
import com.talvetra.dailyaha.MainActivity;
import com.talvetra.dailyaha.R;
import com.talvetra.dailyaha.Screens;
import com.talvetra.dailyaha.news.db.NewsTableInfo;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.dailyaha.youtube.YoutubePlayActivity;
import com.talvetra.utils.MD5Utils;
import com.talvetra.utils.parser.model.NewsNode;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubserver.StubServer;

/** Saving an article and a video, and reading them back from My Content. */
@RunWith(RobolectricTestRunner.class)
public class DoSavedAsyncTaskTest
{
	/**
	 * Shared by the one test; started before it and stopped after it.
	 */
	private static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception { server = StubServer.start(); }

	@AfterClass
	public static void stopServer() throws Exception { server.stop(); }

	@Test
	public void savedArticleAndVideoAreListedInMyContentAlsoOfflineAndUnsavedFromThere() throws Exception
	{
		MainActivity main = AppRun.launchToMain();
		// The first cell under the world news block; its tag is the NewsNode it shows.
		View cell = Screens.cellUnder(main, "Example World News", 0);
		NewsNode article = (NewsNode) cell.getTag();
		cell.performClick();
		ArticleActivity reader = AppRun.start(AppRun.nextStarted());
		Screens.pass(1000);
		reader.findViewById(R.id.btn_save).performClick();
		File articleImage = savedImage(main, article.getImgPath());
		// The image file appearing marks the save as finished; only then is the saved row counted.
		assertTrue(AppRun.waitFor(articleImage::exists, 20000));
		assertEquals(1, saved(main, FeedManager.FEED_SAVED_ID, article.getHtmlUrl()));
		reader.finish();

		YoutubePlayActivity player = AppRun.start(Screens.previewFeed(main, "http://news.example.com/rss/video.xml", "Example Video Picks"));
		Screens.pass(1000);
		player.findViewById(R.id.btn_save).performClick();
		// The player's video is read as FeedManager's selected news after the save click.
		NewsNode video = FeedManager.getInstance().getSelectedNews();
		File videoImage = savedImage(main, video.getImgPath());
		assertTrue(AppRun.waitFor(videoImage::exists, 20000));
		assertEquals(1, saved(main, FeedManager.FEED_SAVED_VIDEO_ID, video.getHtmlUrl()));
		player.finish();

		// the network gone, My Content's rows still list them
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Screens.pass(1000);
		Screens.tapRow(main.getWindow().getDecorView(), main.getString(R.string.IDS_FAVORITE_VIDEO_SUB_TITLE));
		// the saved-video list opens the player on its first video, where it is unsaved
		Intent played = Screens.started(20000);
		assertEquals("aha.youtube://xFloatLib01", played.getDataString());
		YoutubePlayActivity savedPlayer = AppRun.start(played);
		Screens.pass(1000);
		savedPlayer.findViewById(R.id.btn_save).performClick();
		// Unsaving from the saved list closes the player; afterwards the row and its image file
		// must both be gone.
		assertTrue(AppRun.waitFor(savedPlayer::isFinishing, 20000));
		assertEquals(0, saved(main, FeedManager.FEED_SAVED_VIDEO_ID, video.getHtmlUrl()));
		assertFalse(videoImage.exists());

		Screens.pass(1000);
		Screens.tapRow(main.getWindow().getDecorView(), main.getString(R.string.IDS_FAVORITE_SUB_TITLE));
		// savedCell waits for the cell whose node belongs to the saved feed, not for a cell of the
		// same URL under another block.
		savedCell(main, article).performClick();
		ArticleActivity offline = AppRun.start(AppRun.nextStarted());
		// the saved copy of the image, inlined
		assertTrue(Screens.articleHtml(offline.findViewById(R.id.article_pager), article.getTitle()).contains("src=\"data:image/jpg;base64,"));

		Screens.pass(1000);
		offline.findViewById(R.id.btn_save).performClick();
		// As for the video, unsaving closes the reader, and the row and the image file must then
		// be gone.
		assertTrue(AppRun.waitFor(offline::isFinishing, 20000));
		assertEquals(0, saved(main, FeedManager.FEED_SAVED_ID, article.getHtmlUrl()));
		assertFalse(articleImage.exists());
	}

	/** The cell of that item in the Saved list, once it is laid out. */
	private static View savedCell(MainActivity main, NewsNode item) throws InterruptedException
	{
		View[] cell = new View[1];
		// Polls up to 20 s for a view tagged with a NewsNode that matches both the URL and the
		// saved feed's id; the wait is not asserted, so on timeout null is returned and the
		// caller's click fails.
		AppRun.waitFor(() -> (cell[0] = Screens.find(main.findViewById(R.id.myScrollView1), v -> v.getTag() instanceof NewsNode
				&& ((NewsNode) v.getTag()).getHtmlUrl().equals(item.getHtmlUrl())
				&& ((NewsNode) v.getTag()).getParent().getId() == FeedManager.FEED_SAVED_ID)) != null, 20000);
		return cell[0];
	}

	private static File savedImage(Context context, String url)
	{
		// Saved images are kept under the saved image path, named by the MD5 of the URL plus .png.
		return new File(FeedManager.getSavedImgPath(context), MD5Utils.ConvertToMD5(url) + ".png");
	}

	private static int saved(Context context, int parent, String url)
	{
		// Matches the parent feed id and the URL; the URL column is qualified with the saved
		// table's name.
		Cursor c = context.getContentResolver().query(NewsTableInfo.NewsTable.CONTENT_SAVED_URI, null,
				"parentid=? AND saved.htmlurl=?", new String[] { String.valueOf(parent), url }, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
