/*
 * Holds the DEVELOPER_KEY constant for the YouTube API.
 */
package com.talvetra.dailyaha.youtube;

public class YoutubeUtils {

	public static final String DEVELOPER_KEY = "YOUR_YOUTUBE_API_KEY";
}
