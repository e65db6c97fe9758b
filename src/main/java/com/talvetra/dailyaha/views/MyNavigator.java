/*
 * Keeps a stack of MyNavigatorBase fragments inside a host fragment's manager. A push adds a page
 * on top and hides the previous one; a pop removes the top page and shows the one below. next
 * pushes a record (the first becomes root), commits an add transaction and reports the title to
 * the OnChangedListener, deferring that report to the animation end on animated pushes. back pops,
 * shows the page below, hands it the removed page's code and result data through onBack, and
 * reports the new title. exists blocks a second page of the same class.
 */
package com.talvetra.dailyaha.views;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.LinearLayout;

import com.talvetra.dailyaha.R;

import java.util.ArrayList;
import java.util.List;

public class MyNavigator extends LinearLayout {
	private List<MyNavigatorRec> mItems = null;
	private MyNavigatorRec mCurrentRec = null;
	private Context mContext;
	private Fragment mFragment;
	private OnChangedListener mOnChangeListener = null;
	private boolean mEnableAnimation = true;

	/**
	 * index is the stack position at push time; root is true only for the first record pushed.
	 */
	private class MyNavigatorRec {
		public int index;
		public MyNavigatorBase item;
		public boolean root;
	}

	public MyNavigator(Context context, Fragment fragment) {
		super(context);
		mItems = new ArrayList<MyNavigatorRec>();
		mContext = context;
		mFragment = fragment;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * Returns null for a bad index because the exception is swallowed.
	 */
	private MyNavigatorBase get(int index) {
		MyNavigatorBase item = null;

		try {
			item = mItems.get(index).item;
		} catch (Exception e) {
		}

		return item;
	}

	public void setOnChangedListener(OnChangedListener ol) {
		if (mOnChangeListener != ol) {
			mOnChangeListener = ol;
		}
	}

	public boolean next(MyNavigatorBase item) {
		return next(item, -1, null);
	}

	public boolean next(MyNavigatorBase item, int resId) {
		return next(item, resId, null);
	}

	public boolean next(MyNavigatorBase item, Bundle arguments) {
		return next(item, -1, arguments);
	}

	/**
	 * Returns false for a null item or when a page of the same exact class is already stacked,
	 * otherwise true once the add is committed.
	 */
	public boolean next(MyNavigatorBase item, int resId, Bundle arguments) {
		boolean ret = false;

		if (item == null || exists(item.getClass())) {
			return ret;
		}

		boolean isRoot = false;
		boolean doChangeEvent = true;

		if (arguments != null) {
			// Data is attached before the fragment is added, so it is present when the page
			// starts.
			item.setData(arguments);
		}

		MyNavigatorRec last = null;
		if (mItems.size() > 0) {
			last = mItems.get(mItems.size() - 1);
		}

		item.setNavigator(this);

		MyNavigatorRec rec = new MyNavigatorRec();
		rec.index = mItems.size();
		rec.item = item;
		if (mItems.size() == 0) {
			rec.root = true;
			isRoot = true;
		} else {
			rec.root = false;
		}
		
		mItems.add(rec);
		mCurrentRec = rec;

		FragmentTransaction ft = mFragment.getFragmentManager().beginTransaction();
		// The first page and pushes with animations disabled skip the animation and report the
		// change right after the commit.
		if (mItems.size() != 1 && mEnableAnimation) {
			// the change event is raised when the animation ends
			doChangeEvent = false;

			ft.setCustomAnimations(R.anim.setting_enter, R.anim.setting_exit, R.anim.setting_pop_enter, R.anim.setting_pop_exit);

			// Without a listener at push time, no animation callback is attached, so a listener
			// set later hears nothing for this push.
			if (mOnChangeListener != null) {
				item.setAnimListener(new MyNavigatorBase.NavAnimationListener() {
					@Override
					public void onAnimationRepeat() {

					}
					@Override
					public void onAnimationStart() {
						mOnChangeListener.onAnimationStart(MyNavigator.MoveDir.Next);
					}
					@Override
					public void onAnimationEnd() {
						mOnChangeListener.onAnimationEnd(MyNavigator.MoveDir.Next);
						// Reports the title only if this page is still on top, so a page popped or
						// covered during the animation is not announced.
						if (mItems.size() > 0 && mItems.get(mItems.size() - 1).item == item) {
							mOnChangeListener.onChange(item.getTitle(getContext()), mItems.size() == 1);
						}
					}
				});
			}
		}

		if (last != null) {
			ft.hide(last.item);
		}

		// A resId of -1 selects the default R.id.LayoutRoot container; the page's tag is attached
		// when it has one.
		if (resId == -1) {
			if (item.getExTag() == null) {
				ft.add(R.id.LayoutRoot, item);
			} else {
				ft.add(R.id.LayoutRoot, item, item.getExTag());
			}
		} else {
			if (item.getExTag() == null) {
				ft.add(resId, item);
			} else {
				ft.add(resId, item, item.getExTag());
			}
		}

		// Does not throw after the host state has been saved, though the transaction may then be
		// lost on restore.
		ft.commitAllowingStateLoss();

		ret = true;

		if (doChangeEvent) {
			if (mOnChangeListener != null) {
				// isRoot is true exactly when this push made the size 1, so both arms of the
				// condition agree.
				mOnChangeListener.onChange(item.getTitle(getContext()), mItems.size() == 1? true : isRoot);
			}
		}

		return ret;
	}

	/**
	 * Never pops the root: with one page or none it does nothing and returns false.
	 */
	public boolean back() {
		boolean ret = false;

		if (mItems.size() > 1) {
			MyNavigatorRec last = mItems.get(mItems.size() - 1);
			last.item.onRemove();
			mItems.remove(mItems.size() - 1);
			MyNavigatorRec prev = mItems.get(mItems.size() - 1);

			FragmentTransaction ft = mFragment.getFragmentManager().beginTransaction();
			if (mEnableAnimation) {
				// The animation pairs are swapped relative to next, so the pop plays the push in
				// reverse.
				ft.setCustomAnimations(R.anim.setting_pop_enter, R.anim.setting_pop_exit, R.anim.setting_enter, R.anim.setting_exit);

				if (mOnChangeListener != null) {
					prev.item.setAnimListener(new MyNavigatorBase.NavAnimationListener() {
						@Override
						public void onAnimationRepeat() {

						}
						@Override
						public void onAnimationStart() {
							mOnChangeListener.onAnimationStart(MyNavigator.MoveDir.Back);
						}
						@Override
						public void onAnimationEnd() {
							mOnChangeListener.onAnimationEnd(MyNavigator.MoveDir.Back);
						}
					});
				}
			}

			ft.remove(last.item);
			ft.show(prev.item);
			// A plain commit throws if the host state has already been saved, unlike the push
			// path.
			ft.commit();

			// commit only schedules the transaction, so the result is delivered before the
			// fragments actually swap.
			prev.item.onBack(last.item.getCode(), last.item.getResultData());

			if (mOnChangeListener != null) {
				mOnChangeListener.onChange(prev.item.getTitle(mContext), mItems.size() == 1);
			}

			ret = true;
		}

		return ret;
	}

	public int getCount() {
		return mItems.size();
	}

	/**
	 * Compares exact classes, so a subclass of cls does not count.
	 */
	public boolean exists(Class<?> cls) {
		boolean ret = false;

		try {
			for (int i = 0; i < mItems.size(); i++) {
				MyNavigatorBase nav = get(i);
				if (nav.getClass() == cls) {
					ret = true;
					break;
				}
			}
		} catch (Exception e) {
		}

		return ret;
	}

	public MyNavigatorBase getItem(int index) {
		MyNavigatorBase nav = null;

		try {
			nav = mItems.get(index).item;
		} catch (Exception e) {
		}

		return nav;
	}

	public MyNavigatorBase getItem(Class<?> cls) {
		MyNavigatorBase nav = null;

		try {
			for (int i = 0; i < mItems.size(); i++) {
				MyNavigatorBase nb = get(i);
				if (nb.getClass() == cls) {
					nav = nb;
					break;
				}
			}
		} catch (Exception e) {
		}

		return nav;
	}

	/**
	 * Removes every fragment in one transaction from the top down; the listener is not notified.
	 */
	public void clear() {
		FragmentTransaction ft = mFragment.getFragmentManager().beginTransaction();

		for (int i = mItems.size() - 1; i >= 0; i--) {
			MyNavigatorRec item = mItems.get(i);
			ft.remove(item.item);
		}

		ft.commitAllowingStateLoss();
		mItems.clear();
		mCurrentRec = null;
	}

	public void setEnableAnimation(boolean value) {
		if (mEnableAnimation != value) {
			mEnableAnimation = value;
		}
	}

	public boolean getEnableAnimation() {
		return mEnableAnimation;
	}

	/**
	 * True whenever parentView is not the top page, including a page that is not on the stack. An
	 * empty stack makes get(-1) throw.
	 */
	public boolean hasChild(MyNavigatorBase parentView) {
		boolean ret = false;

		MyNavigatorRec prev = mItems.get(mItems.size() - 1);
		if (prev.item == parentView) {
			ret = false;
		} else {
			ret = true;
		}

		return ret;
	}

	/**
	 * isRoot is true when the page now shown is the only one on the stack.
	 */
	public interface OnChangedListener {
		void onChange(String title, boolean isRoot);
		void onAnimationStart(MoveDir dir);
		void onAnimationEnd(MoveDir dir);
	}

	public static enum MoveDir {
		Next,
		Back
	}
}
