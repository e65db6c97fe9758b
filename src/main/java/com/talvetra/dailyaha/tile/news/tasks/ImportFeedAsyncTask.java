/*
 * Imports a feed from a URL. onPreExecute sends message 8 with the processing string, and
 * doInBackground downloads the content and parses it with the RSS handler. On a successful parse
 * it stores the source URL on the channel and inserts it into the feeds table. onPostExecute
 * always sends the import-done message with the result, which is null when parsing failed. It then
 * sends notification 9.
 */
package com.talvetra.dailyaha.tile.news.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.talvetra.dailyaha.R;
import com.talvetra.dailyaha.news.db.DBAccess;
import com.talvetra.dailyaha.news.db.NewsTableInfo;
import com.talvetra.dailyaha.tile.TileUpdateMessage;
import com.talvetra.dailyaha.tile.manager.TileManager;
import com.talvetra.utils.NetHelper;
import com.talvetra.utils.ParseUtils;
import com.talvetra.utils.parser.ParseHandler;
import com.talvetra.utils.parser.ParseHandlerFactory;
import com.talvetra.utils.parser.model.ChannelNode;

import java.io.StringReader;

import org.xml.sax.InputSource;

/**
 * 导入一个Feed
 *
 */
public class ImportFeedAsyncTask extends AsyncTask<String, Void, ChannelNode> {
	/**
	 * Strong reference, held until the database insert in doInBackground.
	 */
	private Context mContext = null;
	public ImportFeedAsyncTask(Context context) {
		mContext = context;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onCancelled(java.lang.Object)
	 */
	@Override
	
	protected void onCancelled(ChannelNode result) {
		super.onCancelled(result);
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	
	protected void onPostExecute(ChannelNode result) {
		TileUpdateMessage msg = new TileUpdateMessage(TileUpdateMessage.ACTION_NEWS_IMPORT_FEED_DONE, result);
		msg.arg1  = -255;
		/**
		 * 刷新tile
		 */
		TileManager.getInstance().notifyTile(msg);
		
		/**
		 * 刷新Menu
		 */
		TileManager.getInstance().notifyTile(9);
		
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		// arg1 carries a string resource id, not text.
		final TileUpdateMessage msg = new TileUpdateMessage(8);
		msg.arg1 = R.string.IDS_TOAST_PROCESSING;
		TileManager.getInstance().notifyTile(msg);
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
	 */
	@Override
	
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected ChannelNode doInBackground(String... params) {
		ChannelNode node = null;
		String  url = params[0];

		String content = NetHelper.downloadContent(url);		
		
		ParseHandler handler = ParseHandlerFactory.getRssHandler(null);

		// A false result skips the insert, and null is returned.
		boolean result =ParseUtils.parse(new InputSource(new StringReader(content)), handler);
		
		if(result){
			node = (ChannelNode)handler.getResult();
			// The URL is set before the insert, so the stored feed row includes its source
			// address.
			node.setXmlUrl(url);
			DBAccess.insertFeed(mContext, NewsTableInfo.FeedTable.CONTENT_FEEDS_URI, node);
		}
		
		return node;
	}
}
