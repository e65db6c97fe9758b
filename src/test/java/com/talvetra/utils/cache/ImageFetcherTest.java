/*
 * Tests ImageFetcher against a local HttpServer that serves a 40x30 red PNG at /red.png and
 * answers 404 for every other path. Each fetcher is built with a PNG disk cache named "thumbs" and
 * with fade-in off. The tests pump the Robolectric main looper until the background load reaches
 * the view. They cover a download followed by memory and disk hits with the server stopped, a
 * failed load that keeps its placeholder and sets R.id.image_status, and a cancelled load made
 * while work is paused.
 */
package com.talvetra.utils.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.talvetra.dailyaha.R;
import com.talvetra.utils.MD5Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class ImageFetcherTest
{
	private Application mApp;
	private HttpServer mServer;
	private String mBase;

	@Before
	public void setUp() throws Exception
	{
		mApp = RuntimeEnvironment.getApplication();
		Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		red.compress(Bitmap.CompressFormat.PNG, 100, png);
		final byte[] body = png.toByteArray();

		// Port 0 lets the system pick a free port; mBase is built from the port actually bound.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/red.png");
			// A length of -1 tells HttpServer to send no body, so a 404 carries headers only.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				if (found)
					out.write(body);
			}
		});
		mServer.start();
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	@After
	public void tearDown()
	{
		mServer.stop(0);
	}

	private ImageFetcher newFetcher()
	{
		// The cache name becomes a folder under the external cache dir, where the disk check below
		// looks for the file.
		ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams(mApp, "thumbs");
		params.setCompressFormat(Bitmap.CompressFormat.PNG);
		ImageFetcher fetcher = new ImageFetcher(mApp, 100);
		fetcher.addImageCache(null, params);
		// With fade-in off, shown() can cast the drawable straight to BitmapDrawable.
		fetcher.setImageFadeIn(false);
		return fetcher;
	}

	/** Runs the main looper until the background load has delivered to the view. */
	private static void awaitLoad(ImageView view, Bitmap placeholder) throws InterruptedException
	{
		// Stops after at most 500 rounds of 10 ms, or sooner once an image_status tag is set or
		// the view holds a bitmap other than the placeholder; with a null placeholder any bitmap
		// ends the wait.
		for (int i = 0; i < 500 && view.getTag(R.id.image_status) == null
				&& (view.getDrawable() == null || ((BitmapDrawable) view.getDrawable()).getBitmap() == placeholder); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static Bitmap shown(ImageView view)
	{
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	@Test
	public void downloadsIntoViewThenServesFromMemoryAndDiskWithServerStopped() throws Exception
	{
		String url = mBase + "/red.png";
		ImageFetcher fetcher = newFetcher();
		ImageView view = new ImageView(mApp);
		fetcher.loadImage(url, view, true);
		awaitLoad(view, null);

		assertNull(view.getTag(R.id.image_status));
		assertEquals(40, shown(view).getWidth());
		assertEquals(Color.RED, shown(view).getPixel(5, 5));
		// The disk entry is named by the MD5 hex of the URL inside the cache folder.
		assertTrue(new File(mApp.getExternalCacheDir(), "thumbs/" + MD5Utils.ConvertToMD5(url)).isFile());

		mServer.stop(0);
		ImageView again = new ImageView(mApp);
		fetcher.loadImage(url, again);
		// The same Bitmap instance appears without pumping the looper, so this hit is served from
		// memory.
		assertSame(shown(view), shown(again)); // memory, no background work

		// A new fetcher starts with an empty memory cache, so this reads the disk file; asking
		// 20x20 of a 40x30 image halves it to a width of 20.
		Bitmap fromDisk = newFetcher().getBitmapFromCache(url, 20, 20);
		assertEquals(20, fromDisk.getWidth()); // subsampled near the size asked
		assertEquals(Color.RED, fromDisk.getPixel(5, 5));
		// The disk cache is empty for this URL, and getBitmapFromCache gives null instead of
		// downloading it.
		assertNull(newFetcher().getBitmapFromCache(mBase + "/other.png", 20, 20)); // no download
	}

	@Test
	public void failedLoadKeepsPlaceholderAndSetsImageStatus() throws Exception
	{
		Bitmap placeholder = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		ImageView view = new ImageView(mApp);
		newFetcher().loadImage(mBase + "/missing.png", view, placeholder);
		// The placeholder is set at once, before any background work runs.
		assertSame(placeholder, shown(view));
		awaitLoad(view, placeholder);

		assertNotNull(view.getTag(R.id.image_status));
		assertSame(placeholder, shown(view));
	}

	@Test
	public void cancelledLoadLeavesViewUntouched() throws Exception
	{
		ImageFetcher fetcher = newFetcher();
		// Pausing holds the queued load, so cancelWork removes it before it can start; the 300 ms
		// sleep and looper idle give any leftover work a chance to touch the view.
		fetcher.setPauseWork(true);
		ImageView view = new ImageView(mApp);
		fetcher.loadImage(mBase + "/red.png", view);
		ImageFetcher.cancelWork(view);
		fetcher.setPauseWork(false);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(view.getDrawable());
		assertNull(view.getTag(R.id.image_status));
	}
}
