/*
 * Preloads readable content for one news node derived from Facebook, only while its preload state
 * is PRELOAD_UNKNOW. A photo whose fb_preload extra is 0 is marked 3 without downloading. A node
 * with neither a source link nor a URL in its message is marked 2. Otherwise the source link is
 * fetched first and the first message URL second. The first page that downloads supplies the
 * title, the web content (limit 2000) and a short description (limit 100), and sets state 1; when
 * none succeeds, the state stays 3. Every path that reaches a decision writes the node back
 * through its parent channel's news URI.
 */
package com.talvetra.dailyaha.news.threads;

import android.content.Context;
import android.text.TextUtils;

import com.talvetra.dailyaha.news.db.DBAccess;
import com.talvetra.dailyaha.social.facebook.FacebookParser;
import com.talvetra.utils.ExtractorUtils;
import com.talvetra.utils.NetHelper;
import com.talvetra.utils.NewsLayoutHelper;
import com.talvetra.utils.parser.model.BaseDataNode;
import com.talvetra.utils.parser.model.ChannelNode;
import com.talvetra.utils.parser.model.NewsNode;

import java.lang.ref.WeakReference;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PreloadFBNewsThread extends Thread {
	protected WeakReference<NewsNode> mDataRef = null;
	protected WeakReference<Context> mContextRef = null;

	public PreloadFBNewsThread(Context context, NewsNode data) {
		this.mDataRef = new WeakReference<NewsNode>(data);
		this.mContextRef = new WeakReference<Context>(context);
	}

	@Override
	public void run() {
		if (this.mDataRef != null && this.mDataRef.get() != null
				&& this.mContextRef != null && this.mContextRef.get() != null) {

			final Context context = this.mContextRef.get();
			NewsNode node = this.mDataRef.get();

			if (node.getPreloadState() != BaseDataNode.PRELOAD_UNKNOW)
				return;

			String content = "", title = "", desc = node.getDesc(), shortDesc = node.getExtraDesc(),
					fb_link = "", fb_type = "", http_url = "", message = node.getExtraDesc(), content_link = "";
			int preloadSuccess = 3;

			ExtractorUtils.extractContentsForUI(desc, "", 500, 1);
			boolean isFacebookContent = true;
			boolean fbPreload = true;

			http_url = FacebookParser.getFirstUrl(message);
			fb_link = node.getExtra("fb_src_link");
			fb_type = node.getExtra("fb_type");

			// A missing fb_preload extra defaults to 1, so preloading stays enabled.
			fbPreload = node.getIntExtra("fb_preload", 1) == 1;

			if (!fbPreload && "photo".equals(fb_type)) {
				isFacebookContent = false;
				preloadSuccess = 3;
				node.setPreload(preloadSuccess);
				DBAccess.updateNews(context, ((ChannelNode) node.getParent()).getNewsUri(), node);
				return;
			}

			if (TextUtils.isEmpty(http_url) && TextUtils.isEmpty(fb_link)) {
				isFacebookContent = false;
				preloadSuccess = 2;
				node.setPreload(preloadSuccess);
				DBAccess.updateNews(context, ((ChannelNode) node.getParent()).getNewsUri(), node);
				return;
			}

			// The source link is skipped for photos and YouTube links. A successful fetch clears
			// isFacebookContent, so the message URL below is not tried.
			if (isFacebookContent && !TextUtils.isEmpty(fb_link) && !fb_type.equalsIgnoreCase("photo") && !NewsLayoutHelper.isYoutubeUrl(fb_link)) {
				content = NetHelper.downloadContent(fb_link, false);

				if (!TextUtils.isEmpty(content)) {
					title = getTitle(content);
					content = ExtractorUtils.extractContentsForWeb(content, fb_link, 2000, title);
					shortDesc = ExtractorUtils.extractContentsForUI(content, fb_link, 100, 2);
					desc = content;
					preloadSuccess = 1;
					isFacebookContent = false;
				}
			}

			if (isFacebookContent && !TextUtils.isEmpty(http_url)) {
				content_link = http_url;
				content = NetHelper.downloadContent(http_url, false);
				// Here the YouTube check runs after the download, on the message URL itself.
				if (!TextUtils.isEmpty(content) && !NewsLayoutHelper.isYoutubeUrl(content_link)) {
					title = getTitle(content);
					content = ExtractorUtils.extractContentsForWeb(content, http_url, 2000, title);
					shortDesc = ExtractorUtils.extractContentsForUI(content, http_url, 100, 2);
					desc = content;
					preloadSuccess = 1;
					isFacebookContent = false;
				}
			}

			// When neither fetch succeeds, the original description and extra description are
			// written back unchanged with state 3.
			node.setDesc(desc);
			node.setExtraDesc(shortDesc);
			node.setPreload(preloadSuccess);
			if (!TextUtils.isEmpty(title))
				node.setTitle(title);
			DBAccess.updateNews(context, ((ChannelNode) node.getParent()).getNewsUri(), node);
		}
	}

	/**
	 * Starts from the text of the title elements and takes the last og:title meta value found.
	 * That value replaces the title only when it is nonempty and shorter, so "Story - Site News"
	 * with og:title "Story" yields "Story". With no title element, "" is returned.
	 */
	private String getTitle(String content) {
		String title = "";
		Document dom = Jsoup.parse(content);
		Elements elesTitle = dom.select("title");
		title = elesTitle.text();
		String ogTitle = "";
		Elements elesMeta = dom.select("meta");
		for (Element ogElement:elesMeta) {
			String sAttr = ogElement.attr("property");
			if (sAttr.equalsIgnoreCase("og:title")) {
				ogTitle = ogElement.attr("content");
			}
		}
		if (!TextUtils.isEmpty(ogTitle) && ogTitle.length() < title.length())
			title = ogTitle;
		return title;
	}
}
