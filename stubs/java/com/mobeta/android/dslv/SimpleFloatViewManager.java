/* Stand-in for DragSortListView's SimpleFloatViewManager (com.mobeta.android.dslv): the dragged row as a picture, written from this project's callers. */
package com.mobeta.android.dslv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

public class SimpleFloatViewManager implements DragSortListView.FloatViewManager {
	private final ListView mListView;

	public SimpleFloatViewManager(ListView listView) {
		mListView = listView;
	}

	@Override
	public View onCreateFloatView(int position) {
		View row = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
		Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(bitmap));
		ImageView view = new ImageView(mListView.getContext());
		view.setImageBitmap(bitmap);
		return view;
	}

	/**
	 * Empty here; the library clears the image and recycles its bitmap.
	 */
	@Override
	public void onDestroyFloatView(View floatView) {
	}
}
