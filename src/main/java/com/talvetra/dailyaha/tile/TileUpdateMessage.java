package com.talvetra.dailyaha.tile;

import android.os.Bundle;

/**
 * Fields are public and set directly by senders, as ArticlePagerAdapter does with what after using
 * the no-argument constructor.
 */
public class TileUpdateMessage {

    /**
     * General codes sit in 0 to 9, and ACTION_COMMON is also the default value of what.
     */
    public static final int ACTION_COMMON = 0;
    public static final int ACTION_INITIAL = 1;
    public static final int ACTION_STARTUP = 2;
    public static final int ACTION_DISPLAY = 3;
    public static final int ACTION_HIDE = 4;
    public static final int ACTION_ORIENTATION = 5;
    public static final int ACTION_SHOW_DIALOG = 8;
    public static final int ACTION_HIDE_DIALOG = 9;


    // report clock time value
    public static final int ACTION_CLOCK = 0x2000;
    /**
     * The tick code sits one above the 0x2000 clock base.
     */
    public static final int ACTION_CLOCK_TIME_TICK = 0x2001;

    /**
     * Social login codes occupy the 0x3000 block.
     */
    public static final int ACTION_SOCIAL_FB_LOGIN = 0x3001;
    public static final int ACTION_SOCIAL_FB_LOGOUT = 0x3002;


    // hide keyboard
    public static final int ACTION_HIDE_KEYBOARD = 0x1800;

    // refresh calendar view
    public static final int ACTION_CALENDAR_REFRESH = 0x1220;

    // resize widget
    public static final int ACTION_WIDGET_RESIZE = 0x1225;

    // reload emails
    public static final int ACTION_EMAIL_RELOAD = 0x1330;

    // refresh email view
    public static final int ACTION_EMAIL_REFRESH = 0x1331;

    // refresh stock view
    public static final int ACTION_STOCK_REFRESH = 0x1440;

    // refresh todo view
    public static final int ACTION_TODO_REFRESH = 0x1550;

    // refresh weather view
    public static final int ACTION_WEATHER_REFRESH = 0x1112;
    public static final int ACTION_WEATHER_REFRESH_DONE = 0x1113;

    // show weather today detail info
    public static final int ACTION_WEATHER_SHOW_DETAIL = 0x1110;
    // hide weather today detail info
    public static final int ACTION_WEATHER_HIDE_DETAIL = 0x1111;


    /**
     * Base of the 0x1000 news block; the rss reader codes below count upward from it.
     */
    public static final int ACTION_NEWS = 0x1000;

    // refresh twitter view
    public static final int ACTION_TWITTER_REFRESH = 0x1660;


    // refresh widgets layout ( arrange or refresh widgets )
    public static final int ACTION_WIDGET_NAVIGATOR = 0x1702;
    public static final int ACTION_WIDGET_NAVIGATOR_SUB = 0x1703;
    public static final int ACTION_WIDGET_REFRESH = 0x1701;
    public static final int ACTION_WIDGET_ARRANGE = 0x1700;
    public static final int ACTION_WIDGET_RESET_POS = 0x1704;


    // rss reader
    public static final int ACTION_NEWS_REFRESH_START = 0x1001;
    public static final int ACTION_NEWS_UPDATE_VIEW = 0x1002;
    public static final int ACTION_NEWS_APPEND = 0x1003;
    public static final int ACTION_NEWS_LOAD = 0x1004;
    public static final int ACTION_NEWS_INITIAL = 0x1005;
    public static final int ACTION_NEWS_LANG_CHANGE = 0x1006;
    public static final int ACTION_NEWS_IMPORT_FEED_DONE = 0x1008;
    public static final int ACTION_NEWS_CANCEL_TASK = 0x1007;
    public static final int ACTION_NEWS_SHOW_GFS_RESULE = 0x1009;
    public static final int ACTION_NEWS_SAVED_CHANGE = 0x100A;
    public static final int ACTION_NEWS_NO_DATA = 0x100B;
    public static final int ACTION_NEWS_PAGE_SELECTED = 0x100C;
    public static final int ACTION_NEWS_ITEM_READ = 0x100D;
    public static final int ACTION_NEWS_FONT_SIZE = 0x100E;
    public static final int ACTION_NEWS_PRELOAD_DONE = 0x100F;
    public static final int ACTION_NEWS_LOAD_DONE = 0x1010;
    public static final int ACTION_NEWS_REFRESH_DONE = 0x1011;
    public static final int ACTION_NEWS_CHECK_STATUS = 0x1012;
    public static final int ACTION_NEWS_REFRESH_PREPARE = 0x1013;


    // debug mode
    public static final int ACTION_DEBUG_OPEN = 0x9001;
    /**
     * TileManager.setDebugMode broadcasts this code when debug mode is turned off, and the one
     * above when it is turned on.
     */
    public static final int ACTION_DEBUG_CLOSE = 0x9002;

    /**
     * Cluster loading codes occupy the 0x5000 block.
     */
    public static final int ACTION_CLUSTER_LOADING = 0x5000;
    public static final int ACTION_CLUSTER_LOADING_DONE = 0x5001;

    /**
     * Feed, drawer, progress and setting codes share the 0x6000 block and run from 0x6001 to
     * 0x600A.
     */
    public static final int ACTION_ADD_FEED = 0x6003;
    public static final int ACTION_REMOVE_FEED = 0x6004;

    public static final int ACTION_DRAWER_OPENED = 0x6001;
    public static final int ACTION_DRAWER_CLOSED = 0x6002;

    public static final int ACTION_HIDE_PROGRESS = 0x6006;
    public static final int ACTION_SHOW_PROGRESS = 0x6005;

    public static final int ACTION_RECORD_FEED_STATUS = 0x6007;


    public static final int ACION_REGION_CHANGED = 0x6008;

    public static final int ACTION_SETTING_FEED = 0x6009;
    public static final int ACTION_SETTING_NEWS = 0x600A;


    /**
     * Action code that receivers switch on; it stays ACTION_COMMON when the no-argument
     * constructor is used and nothing sets it afterwards.
     */
    public int what = ACTION_COMMON;

    /**
     * Optional payload whose meaning depends on the action code; it is null unless a sender sets
     * it.
     */
    public Object obj = null;
    public int arg1 = 0;

    /**
     * Each message gets its own empty Bundle, so senders can add keys without a null check.
     */
    public Bundle extra = new Bundle();

    /**
     * Creates a message with what at ACTION_COMMON, obj null and arg1 zero.
     */
    public TileUpdateMessage() {

    }

    public TileUpdateMessage(int what) {
        this.what = what;
    }

    /**
     * Sets both the code and the payload, while arg1 and extra keep their defaults.
     */
    public TileUpdateMessage(int what, Object obj) {
        this.what = what;
        this.obj = obj;
    }

}
