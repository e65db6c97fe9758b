/*
 * Inflates each setting screen's layout under Robolectric and checks that the ids the setting code
 * looks up exist with the expected widget classes. A renamed id or a changed widget type then
 * fails here rather than at run time. find and findAll take a root followed by id and class pairs,
 * and inflate builds a layout from its resource id. The drawer-root test also calls
 * FragmentTabHost.setup on the inflated tab host, proving the children it requires are present.
 */
package com.talvetra.dailyaha.setting;

import static com.talvetra.dailyaha.Layouts.find;
import static com.talvetra.dailyaha.Layouts.findAll;
import static com.talvetra.dailyaha.Layouts.inflate;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TabWidget;
import android.widget.TextView;

import com.talvetra.dailyaha.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingLayoutsTest
{
	@Test
	public void settingDrawerHasWhatFragmentTabHostSetupNeeds()
	{
		// A real FragmentActivity supplies the context and the support fragment manager that setup
		// needs.
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		View root = LayoutInflater.from(activity).inflate(R.layout.frag_setting_root, null);
		// TabHost.setup throws unless @android:id/tabs and @android:id/tabcontent exist.
		find(root, android.R.id.tabhost, FragmentTabHost.class)
				.setup(activity, activity.getSupportFragmentManager(), R.id.realtabcontent);
		// setup takes realtabcontent only as an id, so the tabs and content frame are also checked
		// for their classes.
		find(root, android.R.id.tabs, TabWidget.class);
		find(root, R.id.realtabcontent, FrameLayout.class);
		// The progress bar's container must be a LinearLayout for the bar to carry LinearLayout
		// params.
		find(root, R.id.LayoutProgress, LinearLayout.class);
		// SettingTile casts the progress bar's LayoutParams to LinearLayout.LayoutParams.
		assertTrue(find(root, R.id.ProgressBar1, ProgressBar.class).getLayoutParams()
				instanceof LinearLayout.LayoutParams);
		// custom_tab is each tab's indicator and needs both an icon and a bottom line.
		findAll(inflate(R.layout.custom_tab), R.id.icon, ImageView.class, R.id.bottom_line, ImageView.class);
	}

	@Test
	public void settingPagesHaveBackTitleAndNavigatorContainer()
	{
		// The feed page adds a region spinner and its own container id next to the back and title
		// views.
		View feed = inflate(R.layout.tile_setting_feed);
		findAll(feed, R.id.ImageView_Back, ImageView.class, R.id.LinearLayout_Back, LinearLayout.class,
				R.id.TextView_Title, TextView.class, R.id.Spinner_Region, Spinner.class,
				R.id.LayoutRoot_feedSetting, FrameLayout.class);
		// Each region cell has a title and a check mark.
		findAll(inflate(R.layout.setting_region_cell), R.id.TextViewTitle, TextView.class,
				R.id.ImageViewChecked, ImageView.class);
		// The news and accounts roots share the back, title and container ids, and both use
		// LayoutRoot_newsSetting as the container.
		for (int layout : new int[] { R.layout.setting_news_root, R.layout.setting_accounts_root })
			findAll(inflate(layout), R.id.ImageView_Back, ImageView.class, R.id.LinearLayout_Back, LinearLayout.class,
					R.id.TextView_Title, TextView.class, R.id.LayoutRoot_newsSetting, FrameLayout.class);
	}

	@Test
	public void newsSettingRowsAndPagesHaveTheirViews()
	{
		// Each row cell in the News tab is checked for its label and its icon or value view.
		findAll(inflate(R.layout.setting_news_autorefresh_cell),
				R.id.TextView_AutoRefresh, TextView.class, R.id.ImageView_AutoRefresh, ImageView.class);
		findAll(inflate(R.layout.setting_news_video_cell),
				R.id.TextView_Video, TextView.class, R.id.ImageView_Video, ImageView.class);
		findAll(inflate(R.layout.setting_news_search_cell),
				R.id.TextView_Search, TextView.class, R.id.ImageView_Search, ImageView.class);
		findAll(inflate(R.layout.setting_news_textsize_cell), R.id.TextView_TextSize, TextView.class,
				R.id.TextView_TextSize1, TextView.class, R.id.TextView_TextSize2, TextView.class,
				R.id.TextView_TextSize3, TextView.class);
		findAll(inflate(R.layout.setting_news_notification_cell),
				R.id.TextView_Notifi, TextView.class, R.id.TextView_Notifi_Sub, TextView.class);
		findAll(inflate(R.layout.setting_news_accounts_cell),
				R.id.TextView_Accounts, TextView.class, R.id.ImageView_Accounts, ImageView.class);
		findAll(inflate(R.layout.setting_news_about_cell),
				R.id.TextView_Version_Prompt, TextView.class, R.id.TextView_Version, TextView.class);
		// The debug cell is checked in two passes: its buttons, then its info text views.
		View debug = inflate(R.layout.setting_news_debug_cell);
		for (int id : new int[] { R.id.BtnOutputDebug, R.id.BtnOutputDb, R.id.BtnInputDb, R.id.BtnResetFirst,
				R.id.BtnShowNoti, R.id.BtnPreOn, R.id.BtnPreOff, R.id.BtnPreAuto })
			find(debug, id, Button.class);
		for (int id : new int[] { R.id.TxtUsedSpace, R.id.TxtBattery, R.id.TxtHwInfo, R.id.TxtNetworkInfo,
				R.id.TxtUUID, R.id.TxtUpdateCount, R.id.TxtScreenInfo })
			find(debug, id, TextView.class);

		// The auto-refresh page holds the three interval choices plus the Wi-Fi and charging
		// toggles that NewsSettingTest taps.
		findAll(inflate(R.layout.setting_news_autorefresh), R.id.TextView_RefreshInterval, TextView.class,
				R.id.TextView_RefreshInterval_Unit, TextView.class, R.id.TextView_RefreshInterval1, TextView.class,
				R.id.TextView_RefreshInterval2, TextView.class, R.id.TextView_RefreshInterval3, TextView.class,
				R.id.TextView_RefreshOnlyWifi, TextView.class, R.id.ImageView_RefreshOnlyWifi, ImageView.class,
				R.id.TextView_RefreshOnlyCharging, TextView.class, R.id.ImageView_RefreshOnlyCharging, ImageView.class);
		findAll(inflate(R.layout.setting_news_video), R.id.TextView_VideoPlayLoop, TextView.class,
				R.id.ImageView_VideoPlayLoop, ImageView.class, R.id.TextView_VideoPlayRestore, TextView.class,
				R.id.ImageView_VideoPlayRestore, ImageView.class);
		findAll(inflate(R.layout.setting_news_search), R.id.TextView_SearchUnreadOnly, TextView.class,
				R.id.ImageView_SearchUnreadOnly, ImageView.class);
		// An accounts cell has a label, a subtitle for the user's name, an avatar and an action
		// image.
		findAll(inflate(R.layout.setting_accounts_cell), R.id.TextView_Account, TextView.class,
				R.id.TextView_Account_Sub, TextView.class, R.id.ImageView_Account, ImageView.class,
				R.id.ImageView_AccountBtn, ImageView.class);
	}
}
