/*
 * Hosts the accounts settings screen. It inflates a root layout with a back control and a title,
 * then creates a MyNavigator and, on each onStart, passes it a new AccountsSetting page for
 * LayoutRoot_newsSetting. Back taps, the system back key and commands all go through the
 * navigator. onChange shows the fixed accounts title with no back button at the root, and the
 * page's own title with a back button deeper in.
 */
package com.talvetra.dailyaha.setting.accounts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvetra.dailyaha.R;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.dailyaha.views.MyNavigator;
import com.talvetra.dailyaha.views.MyNavigatorBase;
import com.talvetra.utils.ButtonLock;

public class AccountsSettingTile extends MyNavigatorBase implements MyNavigator.OnChangedListener {
	private MyNavigator mNavigator;
	/* change title string, style. */
	private ImageView mBtnBack;
	private TextView mTextViewTitle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.setting_accounts_root, null);

		/* Content Back Part. */
		LinearLayout layoutBack = (LinearLayout) view.findViewById(R.id.LinearLayout_Back);
		layoutBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				performBack();
			}
		});
		mBtnBack = (ImageView) view.findViewById(R.id.ImageView_Back);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				performBack();
			}
		});

		/* Content Title Part. */
		mTextViewTitle = (TextView) view.findViewById(R.id.TextView_Title);
		mTextViewTitle.setTypeface(FeedManager.TYPEFACE_LT);

		// onChange writes to mBtnBack and mTextViewTitle, so both must be set before the navigator
		// is created and given this listener.
		mNavigator = new MyNavigator(inflater.getContext(), this);
		mNavigator.setOnChangedListener(this);
		return view;
	}

	private void performBack() {
		// The shared ButtonLock stops double taps from going back twice. The lock is released
		// straight after back() returns.
		if(!ButtonLock.getInstance().isBtnClicked()) {
			ButtonLock.getInstance().setBtnClicked();
			mNavigator.back();
			ButtonLock.getInstance().releaseBtnClicked(true);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// A new AccountsSetting instance is passed to next on every start, not only the first.
		mNavigator.next(new AccountsSetting(), R.id.LayoutRoot_newsSetting);
	}

	@Override
	public void onBack(int requestCode, Bundle data) {
	}

	@Override
	public void onRemove() {
	}

	@Override
	public void onChange(String title, boolean isRoot) {
		if (isRoot) {
			mBtnBack.setVisibility(View.GONE);
			mTextViewTitle.setText(getContext().getString(R.string.IDS_SETTING_ACCOUNTS_TITLE));
		} else {
			mBtnBack.setVisibility(View.VISIBLE);
			mTextViewTitle.setText(title);
		}
	}

	@Override
	public void onAnimationStart(MyNavigator.MoveDir dir) {
	}

	@Override
	public void onAnimationEnd(MyNavigator.MoveDir dir) {
	}

	@Override
	public boolean onBackPressed() {
		// The navigator's result is returned unchanged to report whether the back press was
		// consumed.
		return mNavigator.back();
	}

	@Override
	public boolean onCommand(int nCommand, Object cookie) {
		// Commands are forwarded to the navigator's item at index 0, and its result is returned
		// unchanged.
		return mNavigator.getItem(0).onCommand(nCommand, cookie);
	}
}
