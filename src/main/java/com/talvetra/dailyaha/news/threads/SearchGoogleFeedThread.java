/*
 * Looks up feeds for a keyword through the Google feed find service on its own thread and returns
 * their titles and feed URLs through getResult. run URL-encodes the keyword, falling back to the
 * raw keyword if encoding throws, and downloads the JSON reply. A private parser then loads the
 * reply and turns each entry into a GoogleFeedObject.
 */
package com.talvetra.dailyaha.news.threads;

import com.talvetra.utils.ExtractorUtils;
import com.talvetra.utils.NetHelper;
import com.talvetra.utils.gfs.GoogleFeedObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchGoogleFeedThread extends Thread {
	private String mRequestURL = "https://ajax.googleapis.com/ajax/services/feed/find?v=1.0&q=%s";
	private String mKeyword = "";
	private String mLocale = "en";
	private List<GoogleFeedObject> mResult = null;

	public SearchGoogleFeedThread(String keyword, String locale) {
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

		String url = String.format(mRequestURL, encodedKeyword);
		String content = NetHelper.downloadContent(url);
		// Starts empty, so a missing or invalid reply leaves an empty list rather than null.
		mResult = new ArrayList<GoogleFeedObject>();

		GoogleFeedSearchParser parser = new GoogleFeedSearchParser();
		if (content == null || !parser.loadObject(content)) {
			return;
		}
		// getFeeds can still return null when responseData has no entries array.
		mResult = parser.getFeeds();

	}

	public List<GoogleFeedObject> getResult() {
		return mResult;
	}

	private class GoogleFeedSearchParser {
		private static final String TAG_QUERY = "query";
		private static final String TAG_DATA = "responseData";

		private static final String TAG_ENTRIES = "entries";
		private static final String TAG_LINK = "link";
		private static final String TAG_URL = "url";
		private static final String TAG_TITLE = "title";
		private static final String TAG_CONTENT = "contentSnippet";

		private JSONObject mJSONObj = null;

		/**
		 * Keeps the parsed object only on success; getFeeds should be called only after this has
		 * returned true.
		 */
		public boolean loadObject(String conetnt) {
			try {
				JSONObject obj = new JSONObject(conetnt);
				mJSONObj = obj;
			} catch (JSONException e) {
				return false;
			}

			return true;
		}

		public List<GoogleFeedObject> getFeeds() {
			List<GoogleFeedObject> out = new ArrayList<GoogleFeedObject>();
			HashSet<String> duplicated = new HashSet<String>();

			// A missing responseData gives an empty list, while a missing entries array gives
			// null.
			JSONObject responseData = mJSONObj.optJSONObject(TAG_DATA);
			if (responseData != null) {
				String query = responseData.optString(TAG_QUERY);
				JSONArray entries = responseData.optJSONArray(TAG_ENTRIES);
				if (entries == null) {
					return null;
				}
				for (int i = 0; i < entries.length(); ++i) {
					JSONObject obj = entries.optJSONObject(i);
					String link = obj.optString(TAG_LINK);
					String xmlURL = obj.optString(TAG_URL);
					String title = obj.optString(TAG_TITLE);
					String content = obj.optString(TAG_CONTENT);

					GoogleFeedObject f = new GoogleFeedObject();
					// Titles go through the UI extractor with a limit of 100; optString yields an
					// empty string for absent keys, so an entry without a url gets an empty
					// xmlURL.
					f.title = ExtractorUtils.extractContentsForUI(title, title, 100, 1);
					f.xmlURL = xmlURL;

					out.add(f);
				}
			}

			return out;
		}
	}
}
