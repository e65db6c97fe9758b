/*
 * Inflates the news tile and every news cell layout, and checks the ids and view classes the news
 * layout code looks up, plus the attributes and sibling order it depends on. The tile test calls
 * bringToFront on the header's divider and status view before checking the header's next sibling,
 * so that check holds after the reordering. The cell test checks that all cells share one set of
 * ids and that each optional view is in the cell that needs it.
 */
package com.talvetra.dailyaha.tile;

import static com.talvetra.dailyaha.Layouts.find;
import static com.talvetra.dailyaha.Layouts.findAll;
import static com.talvetra.dailyaha.Layouts.inflate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvetra.dailyaha.R;
import com.talvetra.dailyaha.views.MyLinearLayout;
import com.talvetra.dailyaha.views.MyScrollView;
import com.talvetra.dailyaha.views.MyTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsLayoutsTest
{
	@Test
	public void newsTileKeepsItsHeaderRulesAfterBringToFront()
	{
		View tile = inflate(R.layout.tile_news);
		findAll(tile, R.id.news_bar, FrameLayout.class, R.id.feed_icon, ImageView.class,
				R.id.feedTitle, TextView.class, R.id.feedImage, ImageView.class, R.id.imageView2, ImageView.class);
		// PullDownScrollView adds its own single child, so the XML must give it none.
		MyScrollView scroll = find(tile, R.id.myScrollView1, MyScrollView.class);
		// getContentLayout is inside that single added child and holds no rows until news is laid
		// out.
		assertEquals(1, scroll.getChildCount());
		assertEquals(0, scroll.getContentLayout().getChildCount());

		View header = find(tile, R.id.page_list_header, View.class);
		// The list header and the pull status view both start hidden.
		assertEquals(View.GONE, header.getVisibility());
		findAll(header, R.id.news_item_title, TextView.class, R.id.news_item_img, ImageView.class,
				R.id.feed_progressbar, View.class, R.id.feed_has_new_img, View.class);

		LinearLayout headView = find(tile, R.id.overScrollStatusView, LinearLayout.class);
		assertEquals(View.GONE, headView.getVisibility());
		find(headView, R.id.head_contentLayout, View.class);
		find(headView, R.id.head_tipsTextView, TextView.class);
		// Both loading bars are determinate with a maximum of 100, so their progress runs from 0
		// to 100.
		for (int id : new int[] { R.id.loadingBar1, R.id.loadingBar2 }) {
			ProgressBar bar = find(headView, id, ProgressBar.class);
			assertFalse(bar.isIndeterminate());
			assertEquals(100, bar.getMax());
		}

		// bringToFront moves a view to the end of its parent: harmless only in a FrameLayout.
		View divider = find(tile, R.id.divider, View.class);
		assertTrue(divider.getParent() instanceof FrameLayout);
		assertTrue(headView.getParent() instanceof FrameLayout);
		divider.bringToFront();
		headView.bringToFront();
		// OnNewsHeaderClickListener reads the tag of the header's next sibling as a NewsNode.
		ViewGroup parent = (ViewGroup) header.getParent();
		// The view right after the header must exist and carry no tag before any news is laid out.
		View next = parent.getChildAt(parent.indexOfChild(header) + 1);
		assertNotNull(next);
		assertNull(next.getTag());
	}

	@Test
	public void newsCellsHaveTheViewsTheLayoutTasksFill()
	{
		int[] cells = { R.layout.news_page_top_cell_layout, R.layout.news_page_cell_home_layout,
				R.layout.news_page_cell_facebook_layout, R.layout.news_page_cell_summary_top_layout,
				R.layout.news_page_cell_summary_layout };
		// Every news cell layout shares one set of ids and classes, and keeps its play button
		// inside a FrameLayout.
		for (int layout : cells) {
			View cell = inflate(layout);
			assertTrue(cell instanceof MyLinearLayout);
			findAll(cell, R.id.news_item_title, MyTextView.class, R.id.news_item_img, ImageView.class,
					R.id.news_item_img_frame, FrameLayout.class, R.id.item_date, TextView.class,
					R.id.item_src, TextView.class, R.id.news_src_seprator, TextView.class,
					R.id.debug_text_info, TextView.class);
			assertTrue(find(cell, R.id.news_play_btn, ImageView.class).getParent() instanceof FrameLayout);
		}
		// Only the summary cell has a description view, and only the facebook cell an avatar.
		find(inflate(R.layout.news_page_cell_summary_layout), R.id.news_item_desc, MyTextView.class);
		find(inflate(R.layout.news_page_cell_facebook_layout), R.id.news_item_avatar, ImageView.class);
		// A "top" image keeps its frame when the article has no picture.
		assertEquals("top", find(inflate(R.layout.news_page_top_cell_layout), R.id.news_item_img,
				ImageView.class).getTag());

		// The empty cell keeps the title, image, frame and debug views but has no date or source
		// views.
		View empty = inflate(R.layout.news_page_empty_cell_layout);
		assertTrue(empty instanceof MyLinearLayout);
		findAll(empty, R.id.news_item_title, MyTextView.class, R.id.news_item_img, ImageView.class,
				R.id.news_item_img_frame, FrameLayout.class, R.id.debug_text_info, TextView.class);

		View header = inflate(R.layout.news_page_block_header);
		assertTrue(header instanceof MyLinearLayout);
		findAll(header, R.id.news_item_title, TextView.class, R.id.news_item_img, ImageView.class,
				R.id.feed_progressbar, View.class, R.id.feed_has_new_img, ImageView.class);

		// LayoutTopNewAsyncTask drops the strip by testing for a HorizontalScrollView.
		View strip = inflate(R.layout.news_page_top_container_layout);
		assertTrue(strip instanceof HorizontalScrollView);
		LinearLayout top = find(strip, R.id.top_container, LinearLayout.class);
		// The strip's row is horizontal and starts with no children.
		assertEquals(LinearLayout.HORIZONTAL, top.getOrientation());
		assertEquals(0, top.getChildCount());
	}
}
