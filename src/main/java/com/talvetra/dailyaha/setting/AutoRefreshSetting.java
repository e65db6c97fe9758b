/*
 * Builds the auto-refresh settings page, where the user picks one of three refresh intervals and
 * toggles two refresh conditions, Wi-Fi only and charging only. Every choice is written into the
 * FeedManager singleton and persisted with saveToPref. An interval choice is also sent out as a
 * broadcast that carries the period in milliseconds. After any change, setCurrentRefreshInterval
 * restyles the three interval labels from FeedManager's stored period. Interval clicks go through
 * the shared ButtonLock, so a click is dropped while the lock is held.
 */
package com.talvetra.dailyaha.setting;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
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

public class AutoRefreshSetting extends MyNavigatorBase {
	/**
	 * These three values are the only periods this page can store, and setCurrentRefreshInterval
	 * matches FeedManager's period against them by exact equality.
	 */
	public static final int UPDATE_PERIOD_1 = 1800000; //30*60*1000
	public static final int UPDATE_PERIOD_2 = 3600000; //60*60*1000
	public static final int UPDATE_PERIOD_3 = 7200000; //120*60*1000
	
	/**
	 * Kept as fields so that setCurrentRefreshInterval can restyle all three labels after each
	 * change, which means they must be assigned before it runs.
	 */
	private TextView tvRI1, tvRI2, tvRI3;

	@Override
	public String onGetTitle(Context context) {
		return context.getString(R.string.IDS_SETTING_AUTO_REFRESH);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View convertView = inflater.inflate(R.layout.setting_news_autorefresh, null);
		
		TextView tvRI = (TextView)convertView.findViewById(R.id.TextView_RefreshInterval);
		tvRI.setTypeface(FeedManager.TYPEFACE_LT);
		
		TextView tvRIU = (TextView)convertView.findViewById(R.id.TextView_RefreshInterval_Unit);
		tvRIU.setTypeface(FeedManager.TYPEFACE_RR);
		
		tvRI1 = (TextView)convertView.findViewById(R.id.TextView_RefreshInterval1);
		// The tag holds minutes as text, which the click listener maps back to a constant, for
		// example "30" to UPDATE_PERIOD_1, which is 1800000.
		tvRI1.setTag("30");
		tvRI1.setOnClickListener(onRefreshIntervalClick());
		
		tvRI2 = (TextView)convertView.findViewById(R.id.TextView_RefreshInterval2);
		tvRI2.setTag("60");
		tvRI2.setOnClickListener(onRefreshIntervalClick());
		
		tvRI3 = (TextView)convertView.findViewById(R.id.TextView_RefreshInterval3);
		tvRI3.setTag("120");
		tvRI3.setOnClickListener(onRefreshIntervalClick());
		// Runs only after all three label fields are assigned, because setCurrentRefreshInterval
		// dereferences each of them.
		setCurrentRefreshInterval(inflater.getContext());
		
		//Refresh Only Wifi
		TextView textViewRefreshOnlyWifi = (TextView)convertView.findViewById(R.id.TextView_RefreshOnlyWifi);
		textViewRefreshOnlyWifi.setTypeface(FeedManager.TYPEFACE_LT);
		
		final ImageView cbRefreshOnlyWifi = (ImageView)convertView.findViewById(R.id.ImageView_RefreshOnlyWifi);
		// The checkbox image shows the stored flag as it is when the view is built.
		setCheckboxStatus(cbRefreshOnlyWifi, FeedManager.getInstance().getRefreshingOverWifiOnly());
		cbRefreshOnlyWifi.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the flag, reads it back to redraw the image, then persists it; unlike the
				// interval buttons, this toggle does not check ButtonLock.
				FeedManager.getInstance().setRefreshingOverWifiOnly(!FeedManager.getInstance().getRefreshingOverWifiOnly());
				setCheckboxStatus(cbRefreshOnlyWifi, FeedManager.getInstance().getRefreshingOverWifiOnly());
				FeedManager.getInstance().saveToPref();
			}
		});
		
		//Refresh Only Charging
		TextView textViewRefreshOnlyChargig = (TextView)convertView.findViewById(R.id.TextView_RefreshOnlyCharging);
		textViewRefreshOnlyChargig.setTypeface(FeedManager.TYPEFACE_LT);
		
		final ImageView cbRefreshOnlyCharging = (ImageView)convertView.findViewById(R.id.ImageView_RefreshOnlyCharging);
		setCheckboxStatus(cbRefreshOnlyCharging, FeedManager.getInstance().getRefreshingOnlyIfCharging());
		cbRefreshOnlyCharging.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FeedManager.getInstance().setRefreshingOnlyIfCharging(!FeedManager.getInstance().getRefreshingOnlyIfCharging());
				setCheckboxStatus(cbRefreshOnlyCharging, FeedManager.getInstance().getRefreshingOnlyIfCharging());
				FeedManager.getInstance().saveToPref();
			}
		});
		
		// Releases the shared lock once the page is built, since the interval listeners ignore
		// clicks while the lock is held.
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
	 * Returns a new listener on each call; all three labels share the same logic and are told
	 * apart only by their tag.
	 */
	private View.OnClickListener onRefreshIntervalClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(ButtonLock.getInstance().isBtnClicked() == false) {
					ButtonLock.getInstance().setBtnClicked();
					// Stays 0 when the tag matches none of the three values; then nothing is sent
					// or saved, but the lock is still released below.
					long nPeriodMillis = 0;
						
					String tag = (String) v.getTag();
					if (tag.equals("30"))
						nPeriodMillis = UPDATE_PERIOD_1;
					else if (tag.equals("60"))
						nPeriodMillis = UPDATE_PERIOD_2;
					else if (tag.equals("120"))
						nPeriodMillis = UPDATE_PERIOD_3;
					
					if(nPeriodMillis != 0){
						// The broadcast carries the period as a long extra and is sent before
						// FeedManager stores and saves the same value.
						Intent intentRefreshFreq = new Intent("talvetra_action_adj_time_freq");
						intentRefreshFreq.putExtra("talvetra_key_time_freq", nPeriodMillis);
						getContext().sendBroadcast(intentRefreshFreq);
						FeedManager.getInstance().setPeriodTime(nPeriodMillis);
						FeedManager.getInstance().saveToPref();
						// Redraws the labels so that the newly stored period is highlighted.
						setCurrentRefreshInterval(getContext());
					}
					ButtonLock.getInstance().releaseBtnClicked(true);
				}
			}
		};
	}
	
	/**
	 * First resets all three labels to black with the LT typeface, then highlights exactly one of
	 * them.
	 */
	private void setCurrentRefreshInterval(Context context) {
		tvRI1.setTextColor(Color.BLACK);
		tvRI2.setTextColor(Color.BLACK);
		tvRI3.setTextColor(Color.BLACK);
		tvRI1.setTypeface(FeedManager.TYPEFACE_LT, Typeface.NORMAL);
		tvRI2.setTypeface(FeedManager.TYPEFACE_LT, Typeface.NORMAL);
		tvRI3.setTypeface(FeedManager.TYPEFACE_LT, Typeface.NORMAL);
		
		int nColor = context.getResources().getColor(R.color.setting_text_color);
		if(FeedManager.getInstance().getPeriodTime() == UPDATE_PERIOD_1){
			tvRI1.setTextColor(nColor);
			tvRI1.setTypeface(FeedManager.TYPEFACE_RR, Typeface.NORMAL);
		}else if(FeedManager.getInstance().getPeriodTime() == UPDATE_PERIOD_3){
			tvRI3.setTextColor(nColor);
			tvRI3.setTypeface(FeedManager.TYPEFACE_RR, Typeface.NORMAL);
		}else{
			tvRI2.setTextColor(nColor);
			tvRI2.setTypeface(FeedManager.TYPEFACE_RR, Typeface.NORMAL);
		}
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
