/*
 * Builds the video settings page with two toggles, one for looping all videos and one for
 * restoring playback. Both values live in the YoutubeSettings singleton; each click flips a value
 * through a setter that takes a Context and then redraws its checkbox. Unlike the news pages,
 * nothing here calls FeedManager's saveToPref.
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
import com.talvetra.dailyaha.youtube.YoutubeSettings;
import com.talvetra.utils.ButtonLock;

public class VideoPlaySetting extends MyNavigatorBase {
	public VideoPlaySetting() {
	}

	@Override
	public String onGetTitle(Context context) {
		return context.getString(R.string.IDS_SETTING_VIDEO);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View convertView = inflater.inflate(R.layout.setting_news_video, null);
		
		//Loop All Videos
		TextView textViewVideoPlayLoop = (TextView)convertView.findViewById(R.id.TextView_VideoPlayLoop);
		textViewVideoPlayLoop.setTypeface(FeedManager.TYPEFACE_LT);
		
		final ImageView cbVideoPlayLoop = (ImageView)convertView.findViewById(R.id.ImageView_VideoPlayLoop);
		// The checkbox starts from the loop flag as it stands when the view is built.
		setCheckboxStatus(cbVideoPlayLoop, YoutubeSettings.getInstance().isLoop());
		cbVideoPlayLoop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the clicked view's Context to the setter, then reads the flag back so
				// that the image matches the stored value.
				YoutubeSettings.getInstance().setLoop(v.getContext(), !YoutubeSettings.getInstance().isLoop());
				setCheckboxStatus(cbVideoPlayLoop, YoutubeSettings.getInstance().isLoop());
			}
		});
		
		//Restore Playback
		TextView textViewVideoPlayRestore = (TextView)convertView.findViewById(R.id.TextView_VideoPlayRestore);
		textViewVideoPlayRestore.setTypeface(FeedManager.TYPEFACE_LT);
				
		final ImageView cbVideoPlayRestore = (ImageView)convertView.findViewById(R.id.ImageView_VideoPlayRestore);
		setCheckboxStatus(cbVideoPlayRestore, YoutubeSettings.getInstance().isRestorePlay());
		cbVideoPlayRestore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Works the same way as the loop toggle, but for the restore-playback flag.
				YoutubeSettings.getInstance().setRestorePlay(v.getContext(), !YoutubeSettings.getInstance().isRestorePlay());
				setCheckboxStatus(cbVideoPlayRestore, YoutubeSettings.getInstance().isRestorePlay());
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
	 * Uses the "o" drawable when checked and the "n" drawable when unchecked.
	 */
	private void setCheckboxStatus(ImageView iv, boolean bIsChecked){
		if(bIsChecked){
			iv.setImageResource(R.drawable.setting_checkbox_o);
		}else{
			iv.setImageResource(R.drawable.setting_checkbox_n);
		}
	}
	
}
