/*
 * Builds the home channel list held by FeedManager's contents node. On a first run, it asks a
 * server for the default catalog URL, downloads the catalog XML and caches it. If that fails, it
 * falls back to the cached file and then to a bundled asset for the current region. Each parsed
 * channel is then appended to the node and inserted into the feeds table. Otherwise the node is
 * rebuilt from the feeds table with orders renumbered. An optional synchronous refresh follows,
 * and mMsg is posted to the handler at the end; the non-first path also posts it once right after
 * loading.
 */
package com.talvetra.dailyaha.news.threads;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.talvetra.dailyaha.news.db.DBAccess;
import com.talvetra.dailyaha.news.db.NewsTableInfo;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.utils.FileUtils;
import com.talvetra.utils.LangHelper;
import com.talvetra.utils.MD5Utils;
import com.talvetra.utils.NetHelper;
import com.talvetra.utils.ParseUtils;
import com.talvetra.utils.UpdaterCheck;
import com.talvetra.utils.parser.ParseHandler;
import com.talvetra.utils.parser.ParseHandlerFactory;
import com.talvetra.utils.parser.model.ChannelNode;
import com.talvetra.utils.parser.model.TagNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ImportDefaultChannelThread extends Thread {

	/**
	 * Milliseconds: 10 s to obtain a pooled connection, 30 s to connect and 30 s of socket
	 * inactivity.
	 */
	private static final long CONN_MGR_TIMEOUT = 10000;
	private static final int CONN_TIMEOUT = 30000;
	private static final int SO_TIMEOUT = 30000;

	private Context mContext = null;
	private Handler mHandler = null;
	private int mMsg = -1;
	private boolean mIsFirst = false;
	private boolean mRefresh = false;

	public ImportDefaultChannelThread(Context context, Handler handler, int msg, boolean isFirst, boolean refresh) {
		this.mContext = context;
		this.mHandler = handler;
		this.mMsg = msg;
		this.mIsFirst = isFirst;
		this.mRefresh = refresh;
	}

	@Override
	public void run() {
		if (this.mIsFirst) {
			boolean loadFromFile = true;
			String content = null;

			final String DEF_FEED_URL = getUrl();
			if (DEF_FEED_URL != null) {
				content = NetHelper.downloadContent(DEF_FEED_URL);
				if (content != null && content.length() != 0) {
					// The cache file is named by the MD5 of the catalog URL. loadFromFile is
					// cleared only after the save succeeds.
					try { FileUtils.saveFile(this.mContext, "xml", MD5Utils.ConvertToMD5(DEF_FEED_URL), content.getBytes("utf-8")); loadFromFile = false; } catch (UnsupportedEncodingException e) {e.printStackTrace(); }
				}
			}

			// Fallback order: the cached copy for this URL, then the bundled asset. A null URL
			// goes straight to the asset.
			if (loadFromFile) {
				if (DEF_FEED_URL != null)
					content = FileUtils.loadFile(this.mContext, "xml", MD5Utils.ConvertToMD5(DEF_FEED_URL));
				if (content == null || content.trim().length() == 0) {
					AssetManager assetstore = this.mContext.getAssets();
					int lcid = FeedManager.getInstance().getCurrentLcid();
					// The asset path is built from the region mapping of the current lcid, in the
					// form RSS/RSS_<region>_Default.xml.
					String fileName = String.format("RSS/RSS_%s_Default.xml", LangHelper.getRegionMapping(this.mContext, lcid));
					content = null;
					// Any read or encoding failure leaves content null, so nothing is imported.
					try {
						InputStream in = assetstore.open(fileName);
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] b = new byte[8192];
						int len = 0;
						while ((len = in.read(b)) > 0) out.write(b, 0, len);
						content = new String(out.toByteArray(), "UTF8");
					} catch (Exception e) {}
				}
			}
			if (content != null) {
				InputSource is = new InputSource(new StringReader(content));
				ParseHandler catalogHandler = ParseHandlerFactory.getCatalogHandler();
				ParseUtils.parse(is, catalogHandler);
				// The catalog handler yields a TagNode whose first child holds the channel nodes.
				TagNode tagNode = (TagNode) catalogHandler.getResult();
				tagNode.putExtra("url", DEF_FEED_URL);

				TagNode homeTag = FeedManager.getInstance().getMyContentsNode();
				TagNode root = (TagNode) tagNode.getChild(0);
				for (int i = 0; i < root.getChildrenCount(); ++i) {
					ChannelNode channelNode = (ChannelNode) root.getChild(i);
					channelNode.setParent(homeTag);
					if (channelNode.getType() == 0) channelNode.setType(-255);
					// Orders are one-based and appended: with 3 channels already present, the next
					// one gets order 4.
					channelNode.setOrder(homeTag.getChildrenCount() + 1);
					homeTag.addChild(channelNode);
					// Segment 1 of the returned URI says success or conflict, and both carry a row
					// id in segment 2. A duplicate channel therefore takes the id of the row
					// already stored.
					Uri retval = DBAccess.insertFeed(this.mContext, NewsTableInfo.FeedTable.CONTENT_FEEDS_URI, channelNode);
					List<String> pathSegs = retval.getPathSegments();
					String result = pathSegs.get(1);
					int pos = 0;
					if (result.equals("success")) {
						pos = Integer.valueOf(pathSegs.get(2));
						channelNode.setId(pos);
					} else if (result.equals("conflict")) {
						pos = Integer.valueOf(pathSegs.get(2));
						channelNode.setId(pos);
					}
				}
			}
		} else {
			TagNode homeTag = FeedManager.getInstance().getMyContentsNode();
			// Clearing first keeps repeated runs from duplicating children.
			homeTag.clear();
			Cursor cursor = DBAccess.queryFeed(this.mContext, NewsTableInfo.FeedTable.CONTENT_FEEDS_URI, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					if (cursor.moveToFirst()) {
						do {
							ChannelNode node = FeedManager.getInstance().convertToFeed(cursor);
							int index = homeTag.getChildrenCount() + 1;
							// Orders are renumbered to 1..n in cursor order, and only rows whose
							// order changed are written back. Stored orders 1,3,4 become 1,2,3,
							// with two updates.
							if (node.getOrder() != index) {
								node.setOrder(homeTag.getChildrenCount() + 1);
								DBAccess.updateFeed(mContext, NewsTableInfo.FeedTable.CONTENT_FEEDS_URI, node);
							}
							homeTag.addChild(node);
						} while (cursor.moveToNext());
					}
				}
				cursor.close();
			}
			if (this.mHandler != null) this.mHandler.sendEmptyMessage(this.mMsg);
		}
		if (this.mRefresh) {
			TagNode homeTag = FeedManager.getInstance().getMyContentsNode();
			// Calling run directly keeps the refresh on this thread, so it finishes before the
			// handler message is sent.
			new RefreshFeedThread(homeTag, this.mContext, true).run();
			UpdaterCheck.exec();
		}
		if (this.mHandler != null) this.mHandler.sendEmptyMessage(this.mMsg);
	}

	/**
	 * POSTs the form-encoded code and locale id, then pull-parses the XML reply. The text buffer
	 * is reset at each start tag, and every closing url tag stores its buffer, so the last one
	 * wins. The result is null on a non-200 reply or any exception.
	 */
	private String getUrl() {
		String urlStr = null;
		HttpPost httpRequest = new HttpPost("http://channels.example/remoting/findDefaultChannel.cmd");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("internalCode", "YOUR_INTERNAL_CODE"));
		params.add(new BasicNameValuePair("localeId", Integer.toString(FeedManager.getInstance().getCurrentLcid())));
		HttpResponse httpResponse = null;
		try {
			HttpParams httpParameters = new BasicHttpParams();
			ConnManagerParams.setTimeout(httpParameters, CONN_MGR_TIMEOUT);
			HttpConnectionParams.setConnectionTimeout(httpParameters, CONN_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT);
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			httpResponse = httpClient.execute(httpRequest);

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String result = EntityUtils.toString(httpResponse.getEntity());

				InputStream inputStream = new ByteArrayInputStream(result.getBytes(HTTP.UTF_8));

				XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
				XmlPullParser parser = pullParserFactory.newPullParser();
				parser.setInput(inputStream, HTTP.UTF_8);
				int eventType = parser.getEventType();
				StringBuilder sb = null;
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;

					case XmlPullParser.START_TAG:
						sb = new StringBuilder();
						String name = parser.getName();
						break;

					case XmlPullParser.TEXT:
						sb.append(parser.getText());
						break;
					case XmlPullParser.END_TAG:
						String n = parser.getName();
						if (n != null) {
							if (n.equals("url"))
								urlStr = sb.toString();
						}
						break;
					}
					eventType = parser.next();
				}
			}
		} catch (Exception e) {
		}
		return urlStr;
	}
}
