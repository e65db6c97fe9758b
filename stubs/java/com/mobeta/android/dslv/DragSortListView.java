/*
 * Stand-in for DragSortListView (com.mobeta.android.dslv), in the variant this project used, whose
 * RemoveListener also has befroeRemove; written from this project's callers. A ListView whose rows are
 * reordered by dragging (the touch listener, a DragSortController, starts and moves the drag; a float
 * view from the FloatViewManager follows the finger; the DropListener gets drop(from, to)) and removed
 * through removeItem (befroeRemove, then remove). The touch listener sees each touch before the rows do.
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class DragSortListView extends ListView {
	private DropListener mDropListener;
	private RemoveListener mRemoveListener;
	private FloatViewManager mFloatViewManager;
	private OnTouchListener mTouchListener;
	private boolean mDragEnabled = true;

	private View mFloatView;
	private int mDragFrom;
	private int mFloatTop;
	private int mTouchOffset;

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		/** Asked first; false keeps the row. */
		boolean befroeRemove(int which);

		void remove(int which);
	}

	public interface FloatViewManager {
		View onCreateFloatView(int position);

		void onDestroyFloatView(View floatView);
	}

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		mRemoveListener = listener;
	}

	public void setFloatViewManager(FloatViewManager manager) {
		mFloatViewManager = manager;
	}

	public void setDragEnabled(boolean enabled) {
		mDragEnabled = enabled;
	}

	public boolean isDragEnabled() {
		return mDragEnabled;
	}

	public boolean isDragging() {
		return mFloatView != null;
	}

	@Override
	public void setOnTouchListener(OnTouchListener listener) {
		mTouchListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mTouchListener != null && mTouchListener.onTouch(this, ev)) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	public void removeItem(int which) {
		if (mRemoveListener != null && mRemoveListener.befroeRemove(which)) {
			mRemoveListener.remove(which);
		}
	}

	/** Lifts the row at position; y is the touch in list coordinates. */
	public void startDrag(int position, int y) {
		mFloatView = mFloatViewManager.onCreateFloatView(position);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		mFloatView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mFloatView.layout(0, 0, width, mFloatView.getMeasuredHeight());
		mDragFrom = position;
		mTouchOffset = y - getChildAt(position - getFirstVisiblePosition()).getTop();
		dragTo(y);
	}

	/**
	 * Only the float view moves here; the library also slides the other rows to open a gap and
	 * scrolls the list near its edges.
	 */
	public void dragTo(int y) {
		mFloatTop = y - mTouchOffset;
		invalidate();
	}

	/** Puts the row down where the finger is and reports the move. */
	public void stopDrag(int y) {
		// The drop slot is the last visible row whose top is at or above y, found only now, where
		// the library drops at the gap it kept open.
		int to = getFirstVisiblePosition();
		for (int i = 1; i < getChildCount() && getChildAt(i).getTop() <= y; i++) {
			to = getFirstVisiblePosition() + i;
		}
		mFloatViewManager.onDestroyFloatView(mFloatView);
		mFloatView = null;
		invalidate();
		if (mDropListener != null) {
			mDropListener.drop(mDragFrom, to);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mFloatView != null) {
			canvas.save();
			canvas.translate(getPaddingLeft(), mFloatTop);
			mFloatView.draw(canvas);
			canvas.restore();
		}
	}
}
