/*
 * Inflates the start-up layouts and checks the views the start-up code looks up. These are the
 * progress view, the oobe layout (hidden at first) with its pager and an empty dots container,
 * and, on both page layouts, an image with layout params, a title and a description. Only the
 * oobe_layout_started page holds the next button.
 */
package com.talvetra.dailyaha;

import static com.talvetra.dailyaha.Layouts.find;
import static com.talvetra.dailyaha.Layouts.inflate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupLayoutsTest
{
	@Test
	public void startupScreenHidesThePagerAndLeavesTheDotsEmpty()
	{
		View root = inflate(R.layout.activity_startup);
		find(root, R.id.startup_progress, View.class);
		View oobe = find(root, R.id.oobe_layout, View.class);
		// Hidden until the start-up code shows the first-use pages.
		assertEquals(View.GONE, oobe.getVisibility());
		find(oobe, R.id.oobe_pager, ViewPager.class);
		// StartupActivity adds one dot per page and reads them back with getChildAt(page).
		assertEquals(0, find(oobe, R.id.dots_layout, FrameLayout.class).getChildCount());
	}

	@Test
	public void oobePagesLetTheCodeResizeTheImage()
	{
		// Both page layouts must offer the same image and texts.
		for (int layout : new int[] { R.layout.oobe_layout, R.layout.oobe_layout_started }) {
			View page = inflate(layout);
			ImageView img = find(page, R.id.oobe_img, ImageView.class);
			// Inflated with a null parent, only a child gets LayoutParams, whose height is set.
			assertNotSame(page, img);
			// Null params would leave no height for the code to set.
			assertNotNull(img.getLayoutParams());
			find(page, R.id.oobe_txt_title, TextView.class);
			find(page, R.id.oobe_txt_desc, TextView.class);
		}
		find(inflate(R.layout.oobe_layout_started), R.id.oobe_next_btn, Button.class);
		// A plain page has no next button at all.
		assertNull(inflate(R.layout.oobe_layout).findViewById(R.id.oobe_next_btn));
	}
}
