/*
 * Collects feed search results handed in through Android's JavaScript bridge and lets native code
 * read them. Page script reads the query through getSearchText, calls addFeed once per result and
 * then finish, which triggers the registered listener. Native code then reads results through
 * size, get or getItems, and counts selections by the checked flag. Both sides share the one list,
 * and only clear empties it.
 */
package com.talvetra.utils.gfs;

import android.webkit.JavascriptInterface;

import java.util.ArrayList;

public class GoogleFeedSearch {

	public interface OnFinishedListener {
		public void onFinished();
	}

	private ArrayList<GoogleFeedObject> mItems = new ArrayList<GoogleFeedObject>();

	private String mSearchText;

	private OnFinishedListener onFinishedListener = null;

	public void setOnFinished(OnFinishedListener listener) {
		if (onFinishedListener != listener)
			onFinishedListener = listener;
	}

	public void setSearchText(String value) {
		this.mSearchText = value;

	}

	public void clear() {
		mItems.clear();
	}

	@JavascriptInterface
	public String getSearchText() {
		return mSearchText;
	}

	@JavascriptInterface
	public void addFeed(String htmlURL, String xmlURL, String title, String description) {
		if (xmlURL == null || xmlURL.trim().length() == 0) {
			return;
		}
		if (title == null || title.trim().length() == 0) {
			return;
		}
		// Bold tags are stripped, so "<b>Tech</b> News" becomes "Tech News".
		title = title.replaceAll("<b>", "").replace("</b>", "");

		GoogleFeedObject feed = new GoogleFeedObject();
		// Ids are 1-based positions: the third accepted feed gets 3, and numbering restarts after
		// clear.
		feed.id = mItems.size() + 1;
		feed.htmlURL = htmlURL;
		feed.xmlURL = xmlURL;
		feed.title = title;
		feed.description = description;
		mItems.add(feed);
	}

	@JavascriptInterface
	public void finish() {
		if (onFinishedListener!=null)
			onFinishedListener.onFinished();
	}
	
	public int size() {
		return mItems.size();
	}

	public GoogleFeedObject get(int index) {
		GoogleFeedObject ret = null;
		// Indexes at or past the end give null instead of throwing.
		if (index < mItems.size())
			ret = mItems.get(index);
		return ret;
	}

	public ArrayList<GoogleFeedObject> getItems() {
		return mItems;
	}

	public int getCheckedCount() {
		int count = 0;
		for (int i = 0; i < mItems.size(); i++) {
			GoogleFeedObject feed = mItems.get(i);
			if (feed.checked) {
				count++;
			}
		}
		return count;
	}
	
	

}
