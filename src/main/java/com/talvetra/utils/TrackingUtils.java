/*
 * Sends Google Analytics hits through the Tracker owned by the DailyahaApp application object, so
 * every call needs a Context whose application context is a DailyahaApp. The string constants are
 * screen names, event categories and event actions. Most screen and action constants end in "/",
 * so that the OS locale code from LangHelper can be appended to form one path. Screen views set
 * the screen name on the tracker before sending, and that name stays on the tracker for later
 * hits.
 */
package com.talvetra.utils;

import android.content.Context;

import com.talvetra.dailyaha.DailyahaApp;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class TrackingUtils {
	public static final String PAGE_VIEW_HOME = "HomeScreen/";
	public static final String PAGE_VIEW_SECTION = "SectionPage/";
	public static final String PAGE_VIEW_DETAIL = "DetailPage/";
	public static final String PAGE_VIEW_SETTING = "Setting/";
	public static final String PAGE_VIEW_MYCONTENT = "MyContent/";
	public static final String PAGE_VIEW_STARTUP = "Startup/";
	
	public static final String EVENT_CATEGORY_CONTROL = "control";
	public static final String EVENT_CATEGORY_READ_ARTICLE = "ReadArticle";
	public static final String EVENT_CATEGORY_SUBSCRIBE = "Subscribe";
	public static final String EVENT_CATEGORY_UNSUBSCRIBE = "Unsubscribe";
	public static final String EVENT_CATEGORY_ARTICLE_CONTROL = "ArticleControl";
	public static final String EVENT_CATEGORY_SEARCH = "Search";
	public static final String EVENT_CATEGORY_BROWSE_CATEGORY = "BrowseCategory";
	public static final String EVENT_CATEGORY_SETTING = "Setting";
	public static final String EVENT_CATEGORY_ENTER_SECTION = "EnterSection";
	public static final String EVENT_CATEGORY_CRTLBUTTON = "CtrlButton";

	public static final String EVENT_ACTION_CLICK_HOME_IMG = "ArticleImg/Home/";
	public static final String EVENT_ACTION_CLICK_SECTION_IMG = "ArticleImg/Section/";
	public static final String EVENT_ACTION_CLICK_HOME_TITLE = "ArticleTitle/Home/";
	public static final String EVENT_ACTION_CLICK_SECTION_TITLE = "ArticleTitle/Section/";
	
	public static final String EVENT_ACTION_VIEW_ORIGINAL = "LinkOriginal/Article/";
	public static final String EVENT_ACTION_CLICK_RETURN_SECTION = "backSection/Article/";
	
	public static final String EVENT_ACTION_ADD_FAVORITE = "Favorite/Article/";
	public static final String EVENT_ACTION_CLICK_SHARE_BUTTON = "Share/Article/";
	
	public static final String EVENT_ACTION_CLICK_CHANNEL_HOME = "Channel/Home/";
	public static final String EVENT_ACTION_CLICK_CHANNEL_MY = "Channel/MyContent/";
	public static final String EVENT_ACTION_CLICK_CHANNEL_SETTING = "Channel/setting/";
	
	public static final String EVENT_ACTION_CLICK_TO_CHANGE_LANG = "ChangLang/setting/";
	
	public static final String EVENT_ACTION_SUBSCRIBE = "subscribe/section/";
	public static final String EVENT_ACTION_CLICK_CATEGORY = "Category/setting/";
	public static final String EVENT_ACTION_UNSUBSCRIBED = "Unsubscribe/MyContent/";
	public static final String EVENT_ACTION_ENTER_SEARCH = "Search/setting/";
	public static final String EVENT_ACTION_OPEN_SETTING_PAGE = "OpenSetting/Home/";
	public static final String EVENT_ACTION_OPEN_MY_CONTENT = "OpenMyContent/Home/";
	public static final String EVENT_ACTION_LAUNCH = "Launch/";
	public static final String EVENT_ACTION_CLOSE = "Close/";
	public static final String EVENT_ACTION_RESUME = "Resume/";
	public static final String EVENT_ACTION_SUSPEND = "Suspend/";
	
	public static final String EVENT_ACTION_CLICK_EDIT_BUTTON = "Edit/MyContent/";
	
	/**
	 * The action becomes action plus the locale code, for example "Launch/" + region. A label is
	 * split at its first "/", and every copy of the part before it is replaced by the region in
	 * the rest. Example: label "Tech/123" with region xx gives "Tech/xx/123". The hit is sent only
	 * when the application has a tracker.
	 */
	public static void sendEvent(Context context,String category,String action,String label) {
		DailyahaApp application = (DailyahaApp) context.getApplicationContext();
		Tracker t = application.getTracker();
		String region = 	LangHelper.getLocaleCodeForOs(context);
		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
		builder.setCategory(category);
		builder.setAction(action + region);
		
		if (label != null) {
			int pos = label.indexOf("/");
			String label1 = label.substring(0,pos);
			builder.setLabel(label1 + "/" + label.replace(label1, region));
		}

		if(t != null && builder != null) {
			t.send(builder.build());
		}
		
	}
	
	/**
	 * Unlike sendEvent, this does not check for a null tracker.
	 */
	public static void sendScreenView(Context context,String value) {
		DailyahaApp application = (DailyahaApp) context.getApplicationContext();
        Tracker t = application.getTracker();
		String region = 	LangHelper.getLocaleCodeForOs(context);
		t.setScreenName(value + region);
		t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	/**
	 * Same as sendScreenView, but the hit also starts a new analytics session.
	 */
	public static void sendNewSession(Context context,String value) {
		DailyahaApp application = (DailyahaApp) context.getApplicationContext();
        Tracker t = application.getTracker();
        String region = LangHelper.getLocaleCodeForOs(context);
        t.setScreenName(value + region);
        t.send(new HitBuilders.AppViewBuilder().setNewSession().build());
	}
}
