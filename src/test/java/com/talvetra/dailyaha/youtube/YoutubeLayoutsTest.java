/*
 * Checks with Robolectric that the YouTube player screen and its playlist cell inflate with the
 * ids and view types the player code looks up. The first test needs a real Activity because the
 * screen embeds a framework fragment. It then reads the window's decor view with the find and
 * findAll helpers of Layouts, pairing each id with the class its view must have. The second test
 * inflates a cell with no parent and checks it the same way.
 */
package com.talvetra.dailyaha.youtube;

import static com.talvetra.dailyaha.Layouts.find;
import static com.talvetra.dailyaha.Layouts.findAll;
import static com.talvetra.dailyaha.Layouts.inflate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.talvetra.dailyaha.R;
import com.talvetra.dailyaha.views.MyHorizontalScrollView;
import com.talvetra.dailyaha.views.MyLinearLayout;
import com.talvetra.dailyaha.views.MyTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YoutubeLayoutsTest
{
	@Test
	public void playerScreenHostsThePlayerFragmentAndAHorizontalPlaylist()
	{
		// The player is a framework fragment, so an Activity inflates the layout.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// setContentView inflates the fragment element, so the fragment manager can return the
		// player by its id straight after this call.
		activity.setContentView(R.layout.actiyvity_youtube);
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.youtube_fragment)
				instanceof YouTubePlayerFragment);
		View root = activity.getWindow().getDecorView();
		// Each id is followed by the class its view must be an instance of, so one call checks
		// every view the player fills or wires a click to.
		findAll(root, R.id.youtube_feed_title, TextView.class, R.id.youtube_title, TextView.class,
				R.id.youtube_date, TextView.class, R.id.youtube_author, TextView.class,
				R.id.web_close_btn, ImageView.class, R.id.web_toolbar, LinearLayout.class,
				R.id.btn_link, ImageView.class, R.id.btn_share, ImageView.class,
				R.id.btn_save, ImageView.class, R.id.btn_add, ImageView.class);
		// MyHorizontalScrollView.onScrollChanged casts its child and grandchild to ViewGroup.
		MyHorizontalScrollView scroll = find(root, R.id.youtube_scrollview, MyHorizontalScrollView.class);
		LinearLayout list = find(root, R.id.youtube_list, LinearLayout.class);
		// The list must be the first child of the scroll view's only direct child, the exact
		// nesting the cast in onScrollChanged relies on.
		assertSame(list, ((ViewGroup) scroll.getChildAt(0)).getChildAt(0));
		assertEquals(LinearLayout.HORIZONTAL, list.getOrientation());
		// The layout ships the list empty; cells are added at run time, and the activity test
		// later finds three of them for a three-item channel.
		assertEquals(0, list.getChildCount());
		// Loading a request only proves the ad view accepts one here without throwing.
		find(root, R.id.adView, AdView.class).loadAd(new AdRequest.Builder().build());
	}

	@Test
	public void playlistCellHasTheViewsThePlayerFills()
	{
		// With no parent given, the returned root is the cell itself, so its own class is checked
		// here.
		View cell = inflate(R.layout.youtube_page_top_cell_layout);
		assertTrue(cell instanceof MyLinearLayout);
		findAll(cell, R.id.news_item_title, MyTextView.class, R.id.cell_boarder, View.class,
				R.id.item_date, TextView.class, R.id.item_src, TextView.class,
				R.id.news_src_seprator, TextView.class, R.id.news_item_img, ImageView.class,
				R.id.news_item_img_frame, FrameLayout.class, R.id.debug_text_info, TextView.class);
		// bringToFront only keeps the play button over the image inside a FrameLayout.
		assertTrue(find(cell, R.id.news_play_btn, ImageView.class).getParent() instanceof FrameLayout);
	}
}
