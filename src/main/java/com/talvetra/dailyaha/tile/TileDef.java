/*
 * Integer codes for the kinds of tile, from 0 for an empty tile to 8 for the news pager; the
 * private constructor keeps the class from being instantiated.
 */
package com.talvetra.dailyaha.tile;

public class TileDef {
	private TileDef() {}
	public final static int EMPTY_TILE = 0;
	public final static int WEATHER_TILE = 1;
	public final static int CLOCK_TILE = 2;
	public final static int STOCK_TILE = 3;
	public final static int NEWS_TILE = 4;
	public final static int FACEBOOK_TILE = 5;
	public final static int SECTION_TILE = 6;
	public final static int SETTING_TILE = 7;
	public static final int NEWS_PAGER_TILE = 8;
}
