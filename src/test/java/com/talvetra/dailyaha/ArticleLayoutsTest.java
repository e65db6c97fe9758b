package com.talvetra.dailyaha;

import static com.talvetra.dailyaha.Layouts.find;
import static com.talvetra.dailyaha.Layouts.findAll;
import static com.talvetra.dailyaha.Layouts.inflate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.talvetra.dailyaha.views.LockablePager;
import com.talvetra.dailyaha.views.NpWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // until DailyahaApp compiles
public class ArticleLayoutsTest
{
	@Test
	public void articleScreenHasPagerToolbarHiddenGalleryAndAConfiguredAd()
	{
		View root = inflate(R.layout.activity_article);
		findAll(root, R.id.article_pager, LockablePager.class, R.id.web_toolbar, LinearLayout.class,
				R.id.web_close_btn, ImageView.class, R.id.btn_link, ImageView.class,
				R.id.btn_share, ImageView.class, R.id.btn_save, ImageView.class,
				R.id.btn_more, ImageView.class, R.id.article_gallery_close_btn, View.class);
		// onBackPressed closes the gallery only while it is visible; the progress is looked up in it.
		FrameLayout gallery = find(root, R.id.article_gallery, FrameLayout.class);
		assertEquals(View.GONE, gallery.getVisibility());
		find(gallery, R.id.article_gallery_progress, ProgressBar.class);
		// The stand-in, like the real AdView, refuses loadAd without ads:adSize and ads:adUnitId.
		find(root, R.id.adView, AdView.class).loadAd(new AdRequest.Builder().build());
	}

	@Test
	public void articlePagesHaveTheirViews()
	{
		View news = inflate(R.layout.article_news);
		// The XML constructor of NpWebView is the one that turns JavaScript on.
		assertTrue(find(news, R.id.np_web, NpWebView.class).getSettings().getJavaScriptEnabled());
		ProgressBar progress = find(news, R.id.progressBar, ProgressBar.class);
		assertFalse(progress.isIndeterminate());
		assertEquals(100, progress.getMax());

		findAll(inflate(R.layout.article_photo), R.id.layout, LinearLayout.class, R.id.InfoLayout, View.class,
				R.id.photo_title, TextView.class, R.id.photo_author, TextView.class,
				R.id.photo_date, TextView.class, R.id.photo_image, ImageView.class);

		View video = inflate(R.layout.article_youtube);
		findAll(video, R.id.layout, LinearLayout.class, R.id.InfoLayout, View.class,
				R.id.video_title, TextView.class, R.id.video_author, TextView.class,
				R.id.video_date, TextView.class, R.id.video_image, ImageView.class);
		assertEquals(View.GONE, find(video, R.id.playBtn, ImageView.class).getVisibility());
	}
}
