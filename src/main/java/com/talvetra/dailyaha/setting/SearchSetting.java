/*
 * Builds a settings page with a single toggle, "search unread only." The toggle is kept in the
 * FeedManager singleton and persisted with saveToPref on each click.
 */
package com.talvetra.dailyaha.setting;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvetra.dailyaha.R;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.dailyaha.views.MyNavigatorBase;
import com.talvetra.utils.ButtonLock;

public class SearchSetting extends MyNavigatorBase {
	public SearchSetting() {
	}

	@Override
	public String onGetTitle(Context context) {
		return context.getString(R.string.IDS_SEARCH_TITLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View convertView = inflater.inflate(R.layout.setting_news_search, null);
		
		//Search Unread Only
		TextView textViewSearchUnread = (TextView)convertView.findViewById(R.id.TextView_SearchUnreadOnly);
		textViewSearchUnread.setTypeface(FeedManager.TYPEFACE_LT);
		
		final ImageView cbSearchUnread = (ImageView)convertView.findViewById(R.id.ImageView_SearchUnreadOnly);
		// The image shows the stored flag as it is when the view is built.
		setCheckboxStatus(cbSearchUnread, FeedManager.getInstance().isSearchOnlyUnread());
		cbSearchUnread.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the flag, reads it back to redraw the checkbox, then saves it to
				// preferences.
				FeedManager.getInstance().setSearchOnlyUnread(!FeedManager.getInstance().isSearchOnlyUnread());
				setCheckboxStatus(cbSearchUnread, FeedManager.getInstance().isSearchOnlyUnread());
				FeedManager.getInstance().saveToPref();
			}
		});
		
		// Releases the shared ButtonLock once the page is built.
		ButtonLock.getInstance().releaseBtnClicked(true);
		return convertView;
	}

	@Override
	public void onBack(int id, Bundle parameters) {
		
	}

	@Override
	public void onRemove() {

	}

	/**
	 * Uses the "o" drawable when checked and the "n" drawable when unchecked; the same helper
	 * appears in the other setting pages.
	 */
	private void setCheckboxStatus(ImageView iv, boolean bIsChecked){
		if(bIsChecked){
			iv.setImageResource(R.drawable.setting_checkbox_o);
		}else{
			iv.setImageResource(R.drawable.setting_checkbox_n);
		}
	}
	
}
