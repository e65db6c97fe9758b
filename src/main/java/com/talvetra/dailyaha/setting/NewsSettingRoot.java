/*
 * Hosts the news settings screen: a header with a back control and a title, plus a MyNavigator
 * that holds the pages beneath it. onStart passes a new NewsSetting page to the navigator. The
 * navigator reports page changes through onChange, which updates the header. Header clicks and the
 * system back press both call the navigator's back, and commands are forwarded to the navigator's
 * first item.
 */
package com.talvetra.dailyaha.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvetra.dailyaha.R;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.dailyaha.views.MyNavigator;
import com.talvetra.dailyaha.views.MyNavigator.MoveDir;
import com.talvetra.dailyaha.views.MyNavigator.OnChangedListener;
import com.talvetra.dailyaha.views.MyNavigatorBase;
import com.talvetra.utils.ButtonLock;

public class NewsSettingRoot extends MyNavigatorBase implements OnChangedListener{
	private MyNavigator mNavigator;
	
	private ImageView mBtnBack;
	private TextView mTextViewTitle;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.setting_news_root, null);
		
		LinearLayout layoutBack = (LinearLayout)view.findViewById(R.id.LinearLayout_Back);
		layoutBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				performBack();
			}
		});
		
		mBtnBack = (ImageView)view.findViewById(R.id.ImageView_Back);
		mBtnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				performBack();
			}
		});
		mTextViewTitle = (TextView)view.findViewById(R.id.TextView_Title);
		mTextViewTitle.setTypeface(FeedManager.TYPEFACE_LT);
		
		// The navigator is created only here, so onStart, performBack, onBackPressed and onCommand
		// all depend on onCreateView having run first.
		mNavigator = new MyNavigator(inflater.getContext(), this);
		mNavigator.setOnChangedListener(this);
		
		return view;
	}
	
	private void performBack() {
		// Ignores the click while the shared lock is held; otherwise it takes the lock, steps back
		// and releases the lock.
		if(ButtonLock.getInstance().isBtnClicked() == false) {
			ButtonLock.getInstance().setBtnClicked();
			mNavigator.back();
			ButtonLock.getInstance().releaseBtnClicked(true);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Each call to onStart passes a fresh NewsSetting to the navigator, targeting the
		// R.id.LayoutRoot_newsSetting container.
		mNavigator.next(new NewsSetting(), R.id.LayoutRoot_newsSetting);
	}
	
	@Override
	public void onBack(int id, Bundle parameters) {

	}

	@Override
	public void onRemove() {
		
	}

	@Override
	public void onChange(String title, boolean isRoot) {
		// On the root page the back arrow is hidden and a fixed title is shown; on deeper pages
		// the arrow reappears and the page's own title is used.
		if(isRoot) {
			mBtnBack.setVisibility(View.GONE);
			mTextViewTitle.setText(getContext().getString(R.string.IDS_SETTING_NEWS_TITLE));
		} else {
			mBtnBack.setVisibility(View.VISIBLE);
			mTextViewTitle.setText(title);
		}
	}

	@Override
	public void onAnimationStart(MoveDir dir) {
		
	}

	@Override
	public void onAnimationEnd(MoveDir dir) {
	}
	
	@Override
	public boolean onBackPressed() {
		// Returns the result of the navigator's back, so the press is reported as handled only
		// when the navigator says it was.
		return mNavigator.back();
	}
	
	@Override
	public boolean onCommand(int type, Object parameter) {
		// Sends every command to the item at index 0, not to the page currently shown.
		return mNavigator.getItem(0).onCommand(type, parameter);
	}
}
