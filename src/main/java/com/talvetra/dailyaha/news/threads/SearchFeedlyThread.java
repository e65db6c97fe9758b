/*
 * Searches feeds by keyword and locale through the Feedly search API on its own thread and
 * collects each result's title and feed URL; getResult is read after run completes.
 */
package com.talvetra.dailyaha.news.threads;

import android.text.TextUtils;

import com.talvetra.utils.NetHelper;
import com.talvetra.utils.gfs.GoogleFeedObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFeedlyThread extends Thread {
	private String mRequestURL = "http://cloud.feedly.com/v3/search/feeds?q=%1s&locale=%2s&n=10";
	private String mKeyword = "";
	private String mLocale = "en";

	private List<GoogleFeedObject> mResult = null;

	public SearchFeedlyThread(String keyword, String locale) {
		mKeyword = keyword;
		mLocale = locale;
	}

	@Override
	public void run() {
		String encodedKeyword = null;
		try {
			encodedKeyword = URLEncoder.encode(mKeyword, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			encodedKeyword = mKeyword;
		}

		// The %1s and %2s placeholders take the encoded keyword and the locale in order; n=10 caps
		// the number of results.
		String url = String.format(mRequestURL, encodedKeyword, mLocale);
		String content = NetHelper.downloadContent(url);
		// The list is created before any parsing, so after run getResult is never null: it is
		// empty when the download fails, and holds the entries read so far if a JSON error stops
		// the loop.
		mResult = new ArrayList<GoogleFeedObject>();
		if (!TextUtils.isEmpty(content)) {
			JSONObject jObj;
			try {
				jObj = new JSONObject(content);
				JSONArray jArray = jObj.getJSONArray("results");
				for (int i = 0; i < jArray.length(); ++i) {
					JSONObject curr = jArray.getJSONObject(i);
					String title = curr.getString("title");
					// The feed URL is the feedId with its first five characters dropped.
					String xmlUrl = curr.getString("feedId").substring(5);

					GoogleFeedObject searchObj = new GoogleFeedObject();
					searchObj.xmlURL = xmlUrl;
					searchObj.title = title;

					mResult.add(searchObj);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	public List<GoogleFeedObject> getResult() {
		return mResult;
	}
}
