/*
 * Channel node in the parsed feed tree that holds a list of child nodes plus feed metadata: page
 * and XML URLs, description, publish date, icon URL, display and preload modes, order and a
 * new-items flag. The INodeContainer methods pass straight to the list, so out-of-range indexes
 * throw. getNewsUri maps the node's type to a news content URI, and clone builds a copy of the
 * metadata.
 */
package com.talvetra.utils.parser.model;

import android.net.Uri;

import com.talvetra.dailyaha.news.db.NewsTableInfo;
import com.talvetra.dailyaha.social.facebook.FacebookDef;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;

import java.util.ArrayList;
import java.util.List;

public class ChannelNode extends BaseDataNode implements INodeContainer {

	private List<BaseDataNode> _children = null;

	private String _HtmlUrl = "";
	private String _XmlUrl = "";
	private String _Desc = "";
	private long _PubDate = 0;
	private int viewMode = -2;

	private int preload = -2;
	private String _favIconUrl = null;

	private boolean _hasNew = false;

	private int _order = 0;

	public ChannelNode() {
		_children = new ArrayList<BaseDataNode>();
	}

	@Override
	public BaseDataNode getChild(int index) {
		return _children.get(index);

	}

	@Override
	public int getChildrenCount() {
		return _children.size();
	}

	@Override
	public void addChild(BaseDataNode child) {
		_children.add(child);

	}

	@Override
	public void clear() {
		_children.clear();

	}

	@Override
	public void remove(int index) {
		_children.remove(index);
	}

	public void setHtmlUrl(String HtmlUrl) {
		_HtmlUrl = HtmlUrl;
	}

	public String getHtmlUrl() {
		return _HtmlUrl;
	}

	public void setXmlUrl(String XmlUrl) {
		_XmlUrl = XmlUrl;
	}

	public String getXmlUrl() {
		return _XmlUrl;
	}

	public void setDesc(String Desc) {
		_Desc = Desc;
	}

	public String getDesc() {
		return _Desc;
	}

	public void setPubDate(long PubDate) {
		_PubDate = PubDate;
	}

	public long getPubDate() {
		return _PubDate;
	}

	public void setViewMode(int mode) {
		this.viewMode = mode;
	}

	public int getViewMode() {
		return viewMode;
	}

	public void setPreload(int mode) {
		this.preload = mode;
	}

	public int getPreload() {
		return this.preload;
	}

	public void setFavIconUrl(String value) {
		_favIconUrl = value;
	}

	public String getFavIconUrl() {
		return _favIconUrl;
	}

	@Override
	public String toString() {
		return getTitle();
	}

	public void setHasNew(boolean hasNew) {
		_hasNew = hasNew;
	}

	public boolean hasNew() {
		return _hasNew;
	}

	public void setOrder(int order) {
		_order = order;
	}

	public int getOrder() {
		return _order;
	}

	public Uri getNewsUri() {
		Uri uri = null;

		// Only the listed types get a URI; any other type, including the default 0, returns null.
		switch (_type) {
		case -255:
		case -254:
		case FacebookDef.FACEBOOK_TYPE:
		case FacebookDef.FACEBOOK_TYPE_PRIVACY:
			uri = NewsTableInfo.NewsTable.CONTENT_SUBSCRIBED_URI;
			break;
		case 6:
			uri = NewsTableInfo.NewsTable.CONTENT_SAVED_URI;
			break;
		}

		return uri;
	}

	public static ChannelNode clone(ChannelNode channel) {
		// Children, id, view mode, preload, order and the new flag are not carried over. Extras
		// travel as the JSON string from getExtra and are handed to FeedManager.assignExtra for
		// the copy.
		ChannelNode result = new ChannelNode();
		result.setTitle(channel.getTitle());
		result.setDesc(channel.getDesc());
		result.setFavIconUrl(channel.getFavIconUrl());
		result.setHtmlUrl(channel.getHtmlUrl());
		result.setXmlUrl(channel.getXmlUrl());
		result.setPubDate(channel.getPubDate());
		result.setType(channel.getType());
		FeedManager.assignExtra(channel.getExtra(), result);
		return result;
	}

}
