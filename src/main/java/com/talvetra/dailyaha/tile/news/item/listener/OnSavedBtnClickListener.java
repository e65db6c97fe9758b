/*
 * Toggles the saved state of the tapped news item by running DoSavedAsyncTask on the NewsNode held
 * in the view's tag, under the shared ButtonLock. The lock is released as soon as the task is
 * queued, not when the task finishes.
 */
package com.talvetra.dailyaha.tile.news.item.listener;

import android.view.View;

import com.talvetra.dailyaha.tile.SectionTile;
import com.talvetra.dailyaha.tile.news.tasks.DoSavedAsyncTask;
import com.talvetra.utils.ButtonLock;
import com.talvetra.utils.parser.model.NewsNode;

import java.lang.ref.WeakReference;

public class OnSavedBtnClickListener implements View.OnClickListener {
	private WeakReference<SectionTile> mCallbackRef = null;

	public OnSavedBtnClickListener(SectionTile callback) {
		mCallbackRef = new WeakReference<SectionTile>(callback);
	}

	@Override
	public void onClick(View v) {
		if (ButtonLock.getInstance().isBtnClicked() == false) {
			ButtonLock.getInstance().setBtnClicked();
			NewsNode node = (NewsNode) v.getTag();
			SectionTile callback = mCallbackRef.get();
			if (callback != null) {
				DoSavedAsyncTask task = new DoSavedAsyncTask(callback.getActivity());
				task.execute(node);
				ButtonLock.getInstance().releaseBtnClicked();
			}
		}
	}
}
