/*
 * Stand-in for DragSortListView's DragSortController (com.mobeta.android.dslv), written from this
 * project's callers. Set as the list's touch listener, it does nothing while the list's drag is off.
 * Otherwise a touch that starts on a row's drag handle (startDragPosition) drags that row, from the
 * first move (drag init mode 1) or at once (mode 0); a tap on a row's click-remove view removes that row.
 */
package com.mobeta.android.dslv;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class DragSortController extends SimpleFloatViewManager implements View.OnTouchListener {
	private static final int ON_DOWN = 0;
	private static final int CLICK_REMOVE = 0;
	private static final int MISS = -1;

	private final DragSortListView mDslv;
	private final int mTouchSlop;
	private int mDragHandleId;
	private int mClickRemoveId;
	private int mRemoveMode;
	private boolean mRemoveEnabled;
	private boolean mSortEnabled;
	private int mDragInitMode;

	private int mDragPos = MISS;
	private int mRemovePos = MISS;
	private float mDownY;

	public DragSortController(DragSortListView dslv) {
		super(dslv);
		mDslv = dslv;
		mTouchSlop = ViewConfiguration.get(dslv.getContext()).getScaledTouchSlop();
	}

	public void setDragHandleId(int id) {
		mDragHandleId = id;
	}

	public void setClickRemoveId(int id) {
		mClickRemoveId = id;
	}

	public void setRemoveMode(int mode) {
		mRemoveMode = mode;
	}

	public void setRemoveEnabled(boolean enabled) {
		mRemoveEnabled = enabled;
	}

	public void setSortEnabled(boolean enabled) {
		mSortEnabled = enabled;
	}

	/**
	 * Any mode but ON_DOWN waits for a move past the touch slop here, so the library's long-press
	 * mode (2) acts like its drag mode (1).
	 */
	public void setDragInitMode(int mode) {
		mDragInitMode = mode;
	}

	/** The position a drag may start from for this touch, or MISS. */
	public int startDragPosition(MotionEvent ev) {
		return dragHandleHitPosition(ev);
	}

	/** The position of the row whose drag handle is under the touch, or MISS. */
	public int dragHandleHitPosition(MotionEvent ev) {
		return viewIdHitPosition(ev, mDragHandleId);
	}

	private int viewIdHitPosition(MotionEvent ev, int id) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		int position = mDslv.pointToPosition(x, y);
		if (position == DragSortListView.INVALID_POSITION) {
			return MISS;
		}
		View view = mDslv.getChildAt(position - mDslv.getFirstVisiblePosition()).findViewById(id);
		if (view == null || !view.isShown()) {
			return MISS;
		}
		Rect rect = new Rect();
		view.getDrawingRect(rect);
		mDslv.offsetDescendantRectToMyCoords(view, rect);
		return rect.contains(x, y) ? position : MISS;
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		if (!mDslv.isDragEnabled()) {
			return false;
		}
		int y = (int) ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mDragPos = mSortEnabled ? startDragPosition(ev) : MISS;
			// Only CLICK_REMOVE removes here; under the library's FLING_REMOVE (1) a fling removes
			// the row, which never happens in this stub.
			mRemovePos = mRemoveEnabled && mRemoveMode == CLICK_REMOVE ? viewIdHitPosition(ev, mClickRemoveId) : MISS;
			if (mDragPos != MISS && mDragInitMode == ON_DOWN) {
				mDslv.startDrag(mDragPos, y);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDslv.isDragging()) {
				mDslv.dragTo(y);
			} else if (mDragPos != MISS && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
				mDslv.startDrag(mDragPos, (int) mDownY);
				mDslv.dragTo(y);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean handled = mDragPos != MISS || mRemovePos != MISS;
			if (mDslv.isDragging()) {
				mDslv.stopDrag(y);
			} else if (ev.getActionMasked() == MotionEvent.ACTION_UP && mRemovePos != MISS
					&& mRemovePos == viewIdHitPosition(ev, mClickRemoveId)) {
				mDslv.removeItem(mRemovePos);
			}
			mDragPos = MISS;
			mRemovePos = MISS;
			return handled;
		}
		return mDragPos != MISS || mRemovePos != MISS;
	}
}
