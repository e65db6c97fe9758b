/*
 * Searches public Facebook pages that match a keyword on its own thread. run URL-encodes the
 * keyword, sends an FQL query to the Graph API and parses the JSON reply into feed objects, which
 * getResult returns afterwards. getResult is null before run finishes and when the reply is empty
 * or not valid JSON.
 */
package com.talvetra.dailyaha.news.threads;

import android.text.TextUtils;

import com.talvetra.dailyaha.social.facebook.FacebookParser;
import com.talvetra.utils.NetHelper;
import com.talvetra.utils.gfs.GoogleFeedObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchFacebookPageThread extends Thread {
	private String mRequestURL = "https://ajax.googleapis.com/ajax/services/feed/find?v=1.0&q=%s";
	private String mKeyword = "";
	private String mLocale = "en";

	private List<GoogleFeedObject> mResult = null;

	public SearchFacebookPageThread(String keyword, String locale) {
		mKeyword = keyword;
		mLocale = locale;
	}

	@Override
	public void run() {
		try {
			mKeyword = URLEncoder.encode(mKeyword, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		mResult = retrieveGroup();
	}

	public List<GoogleFeedObject> getResult() {
		return mResult;
	}

	/**
	 * Uses mKeyword as it stands, so calling this directly instead of through run sends the
	 * keyword unencoded.
	 */
	public List<GoogleFeedObject> retrieveGroup() {
		String content = requestFacebookSearch();
		return facebookSearchApiSubscribe(content);
	}

	private String requestFacebookSearch() {
		// access_token : app_id | secret
		String query = String.format("SELECT type, username, is_community_page, about, " +
                "page_id, page_url, pic_square, name, fan_count, " +
                "talking_about_count, were_here_count " +
                "FROM page WHERE CONTAINS(\"%s\") " +
                "ORDER BY fan_count DESC", mKeyword);
		// The query asks for the fields of pages that contain the keyword, most fans first.
		String url = String.format("https://graph.facebook.com/fql?q=%s&access_token=%s",
				query,
				"YOUR_APP_ID|YOUR_APP_SECRET");
		String content = NetHelper.downloadContent(url);

		return content;
	}

	/**
	 * Returns null for an empty stream or invalid JSON; otherwise it returns whatever
	 * FacebookParser extracts.
	 */
	private List<GoogleFeedObject> facebookSearchApiSubscribe(String stream) {
		List<GoogleFeedObject> ret = null;
		if (!TextUtils.isEmpty(stream)) {

			JSONObject jsonObj = null;
			try {
				jsonObj = new JSONObject(stream);
			} catch (JSONException e) {
				e.printStackTrace();
				return ret;
			}

			ret = FacebookParser.getPageSearchApiFeeds(jsonObj);
		}
		return ret;
	}
}
