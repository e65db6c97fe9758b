/*
 * Inflates the feed drawer, My Content and catalog layouts without starting an activity, and
 * checks that the ids the feed tiles look up are there with the view classes they are cast to. It
 * also checks the few attributes that code relies on: the search action on both search boxes and
 * where the drag handle falls in a row. The Layouts helpers look each id up together with its
 * expected class.
 */
package com.talvetra.dailyaha.tile;

import static com.talvetra.dailyaha.Layouts.find;
import static com.talvetra.dailyaha.Layouts.findAll;
import static com.talvetra.dailyaha.Layouts.inflate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.talvetra.dailyaha.R;
import com.talvetra.dailyaha.views.RecyclingImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedLayoutsTest
{
	@Test
	public void myContentDrawerHasHeaderSearchAndNavigatorContainer()
	{
		// tile_feed must hold the header buttons, the search button and the FrameLayout root for
		// the navigator pages.
		View tile = inflate(R.layout.tile_feed);
		findAll(tile, R.id.btnEdit, ImageView.class, R.id.ImageView_Back, ImageView.class,
				R.id.LinearLayout_Back, LinearLayout.class, R.id.TextView_Title, TextView.class,
				R.id.content_search_btn, ImageView.class, R.id.LayoutRoot_feed, FrameLayout.class);
		// FeedTile searches on IME_ACTION_SEARCH.
		assertEquals(EditorInfo.IME_ACTION_SEARCH,
				find(tile, R.id.content_search_text, EditText.class).getImeOptions() & EditorInfo.IME_MASK_ACTION);
		find(inflate(R.layout.tile_feed_my_content), R.id.feed_list, DragSortListView.class);
	}

	@Test
	public void myContentRowPutsTheDragHandleInTheLeftThird()
	{
		LinearLayout row = (LinearLayout) inflate(R.layout.feed_page_cell_layout);
		findAll(row, R.id.feed_icon, ImageView.class, R.id.btnRemove, ImageView.class,
				R.id.imageView1, ImageView.class, R.id.new_icon, ImageView.class);
		// FeedTileMyContent casts the title's LayoutParams to LinearLayout.LayoutParams.
		assertTrue(find(row, R.id.feed_title, TextView.class).getLayoutParams() instanceof LinearLayout.LayoutParams);
		// A drag starts only on icon_frame and only left of a third of the list width.
		row.findViewById(R.id.imageView1).setVisibility(View.VISIBLE);
		// imageView1 is shown first, then the row is laid out 600 px wide with free height; the
		// handle's right edge must be at most 200 px, a third of 600.
		row.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		row.layout(0, 0, 600, row.getMeasuredHeight());
		assertTrue(find(row, R.id.icon_frame, View.class).getRight() <= 200);
	}

	@Test
	public void catalogAndSearchPagesHaveTheirListsAndRows()
	{
		View catalog = inflate(R.layout.feed_page_catalog);
		findAll(catalog, R.id.listView1, ListView.class, R.id.btnSearch, ImageView.class);
		assertEquals(EditorInfo.IME_ACTION_SEARCH,
				find(catalog, R.id.editText1, EditText.class).getImeOptions() & EditorInfo.IME_MASK_ACTION);
		// Catalog cells need a RecyclingImageView icon and the button_deatil indicator.
		findAll(inflate(R.layout.feed_page_catalog_cell), R.id.feed_title, TextView.class,
				R.id.feed_icon, RecyclingImageView.class, R.id.button_deatil, ImageView.class);
		find(inflate(R.layout.feed_page_search), R.id.listView1, ListView.class);
	}
}
