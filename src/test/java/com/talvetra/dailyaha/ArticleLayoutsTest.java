/*
 * Robolectric checks that the article screen and its page layouts hold every view the article code
 * looks up, with the class it is cast to and the state it starts in, using the lookup helpers of
 * Layouts. One test covers the activity layout (pager, toolbar buttons, hidden gallery, configured
 * ad). One sends a tap to the gallery's close button after a full-screen image is stacked on it.
 * One covers the news, photo and video pages.
 */
package com.talvetra.dailyaha;

import static com.talvetra.dailyaha.Layouts.find;
import static com.talvetra.dailyaha.Layouts.findAll;
import static com.talvetra.dailyaha.Layouts.inflate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.polites.android.GestureImageView;
import com.talvetra.dailyaha.views.LockablePager;
import com.talvetra.dailyaha.views.NpWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArticleLayoutsTest
{
	@Test
	public void articleScreenHasPagerToolbarHiddenGalleryAndAConfiguredAd()
	{
		View root = inflate(R.layout.activity_article);
		// Ids and classes come in alternating pairs; the first that is absent or of another class
		// fails with its resource name.
		findAll(root, R.id.article_pager, LockablePager.class, R.id.web_toolbar, LinearLayout.class,
				R.id.web_close_btn, ImageView.class, R.id.btn_link, ImageView.class,
				R.id.btn_share, ImageView.class, R.id.btn_save, ImageView.class,
				R.id.btn_more, ImageView.class, R.id.article_gallery_close_btn, View.class);
		// onBackPressed closes the gallery only while it is visible; the progress is looked up in it.
		FrameLayout gallery = find(root, R.id.article_gallery, FrameLayout.class);
		// Hidden at first, so the gallery only appears when the article code shows it.
		assertEquals(View.GONE, gallery.getVisibility());
		find(gallery, R.id.article_gallery_progress, ProgressBar.class);
		// The stand-in, like the real AdView, refuses loadAd without ads:adSize and ads:adUnitId.
		find(root, R.id.adView, AdView.class).loadAd(new AdRequest.Builder().build());
	}

	@Test
	public void galleryCloseButtonStaysTappableOverTheImage()
	{
		View root = inflate(R.layout.activity_article);
		FrameLayout gallery = find(root, R.id.article_gallery, FrameLayout.class);
		// Made visible, as it is while a picture is shown.
		gallery.setVisibility(View.VISIBLE);
		// As ArticleActivity does once the picture is downloaded: a full-size image added last.
		gallery.addView(new GestureImageView(root.getContext()),
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// Attached, so that the click the button posts on ACTION_UP runs.
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(root);
		// Runs the pending layout pass so the close button has real bounds before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		View close = find(gallery, R.id.article_gallery_close_btn, View.class);
		// A one-element array, because the anonymous listener may only capture final locals yet
		// has to record the click.
		final boolean[] clicked = { false };
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clicked[0] = true;
			}
		});
		// The button's centre in its parent's coordinates; FrameLayout offers a touch to its
		// children from the last added down, so this fails if the image added above takes the tap
		// first.
		float x = close.getLeft() + close.getWidth() / 2f, y = close.getTop() + close.getHeight() / 2f;
		// A press at time 0 and a release 10 ms later at the same point, which a view treats as a
		// tap rather than a long press or a drag.
		gallery.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		// The click is posted rather than run inside dispatchTouchEvent, so the looper must run it
		// before the flag is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(clicked[0]);
	}

	@Test
	public void articlePagesHaveTheirViews()
	{
		View news = inflate(R.layout.article_news);
		// The XML constructor of NpWebView is the one that turns JavaScript on.
		assertTrue(find(news, R.id.np_web, NpWebView.class).getSettings().getJavaScriptEnabled());
		ProgressBar progress = find(news, R.id.progressBar, ProgressBar.class);
		// Determinate with a maximum of 100, so progress is shown as a value from 0 to 100 instead
		// of a spinner.
		assertFalse(progress.isIndeterminate());
		assertEquals(100, progress.getMax());

		// The photo page needs a title, author, date and image; InfoLayout only has to be some
		// View.
		findAll(inflate(R.layout.article_photo), R.id.layout, LinearLayout.class, R.id.InfoLayout, View.class,
				R.id.photo_title, TextView.class, R.id.photo_author, TextView.class,
				R.id.photo_date, TextView.class, R.id.photo_image, ImageView.class);

		View video = inflate(R.layout.article_youtube);
		findAll(video, R.id.layout, LinearLayout.class, R.id.InfoLayout, View.class,
				R.id.video_title, TextView.class, R.id.video_author, TextView.class,
				R.id.video_date, TextView.class, R.id.video_image, ImageView.class);
		// The play button starts hidden.
		assertEquals(View.GONE, find(video, R.id.playBtn, ImageView.class).getVisibility());
	}
}
