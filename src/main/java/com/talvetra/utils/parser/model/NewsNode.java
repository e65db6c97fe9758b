/*
 * Single news item in the parsed tree, with link, description, author, update time, enclosure,
 * guid, image path, read and saved flags, cluster fields, preload state and an image ratio. The
 * constructor fixes its type as NODE_NEWS_TYPE, and descriptions are kept non-null.
 * getLocalImageName derives a file name from the link. clone copies most fields and passes extras
 * through FeedManager.assignExtra.
 */
package com.talvetra.utils.parser.model;

import android.text.TextUtils;

import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.utils.MD5Utils;

public class NewsNode extends BaseDataNode {

	private String _htmlUrl = "";

	private String _desc = "";
	private String _extraDesc = "";
	private String _author = "";
	private long _updateDate = 0;
	private String _enclosureLink = "";
	private String mGuid = "";
	protected String mImgPath = "";

	protected boolean mIsRead = false;
	protected boolean mIsSaved = false;

	protected int mPreloadState = 0;

	protected String mCid = "";

	protected float mRatio = 0;

	protected String mCluster = "";

	private String albumTitle = "";

	public NewsNode() {
		setType(NODE_NEWS_TYPE);
	}

	public void setHtmlUrl(String mHtmlUrl) {
		this._htmlUrl = mHtmlUrl;
	}

	public String getHtmlUrl() {
		return _htmlUrl;
	}

	public void setDesc(String desc) {
		// Null becomes an empty string, so getDesc never returns null.
		_desc = desc != null ? desc : "";
	}

	public String getDesc() {
		return _desc;
	}

	public void setExtraDesc(String desc) {
		this._extraDesc = desc != null ? desc : "";
	}

	public String getExtraDesc() {
		return _extraDesc;
	}

	public void setAuthor(String author) {
		this._author = author;
	}

	public String getAuthor() {
		return _author;
	}

	public void setUpdateDate(long updateDate) {
		this._updateDate = updateDate;
	}

	public long getUpdateDate() {
		return _updateDate;
	}

	public void setEnclosureLink(String enclosureLink) {
		this._enclosureLink = enclosureLink;
	}

	public String getEnclosureLink() {
		return this._enclosureLink;
	}

	public void setGuid(String guid) {
		mGuid = guid;
	}

	public String getGuid() {
		return mGuid;
	}

	public void setImgPath(String imgPath) {
		mImgPath = imgPath;
	}

	public String getImgPath() {
		return mImgPath;
	}

	public void setAlbumTitle(String title) {
		this.albumTitle = title;
	}

	public String getAlbumTitle() {
		return this.albumTitle;

	}

	public boolean isRead() {
		return mIsRead;
	}

	public void setIsRead(boolean isRead) {
		this.mIsRead = isRead;
	}

	public void setIsSaved(boolean isSaved) {
		this.mIsSaved = isSaved;
	}

	public boolean isSaved() {
		return this.mIsSaved;
	}

	public float getRatio() {
		return mRatio;
	}

	public void setRatio(float ratio) {
		this.mRatio = ratio;
	}

	public String getLocalImageName() {
		// An empty or null link gives null; otherwise the name comes from MD5Utils.ConvertToMD5 of
		// the link.
		return TextUtils.isEmpty(_htmlUrl) ? null : MD5Utils
				.ConvertToMD5(_htmlUrl);
	}

	public void setCid(String cid) {
		mCid = cid;
	}

	public String getCid() {
		return mCid;
	}

	public boolean hasCluster() {
		// Only the cid decides this, so a cluster string set alongside an empty cid still gives
		// false.
		return !TextUtils.isEmpty(mCid);
	}

	public void setCluster(String cluster) {
		mCluster = cluster;
	}

	public String getCluster() {
		return mCluster;
	}

	/**
	 * Stores into mPreloadState, which is read back through getPreloadState.
	 */
	public void setPreload(int value) {
		this.mPreloadState = value;
	}

	public int getPreloadState() {
		return this.mPreloadState;
	}

	public static NewsNode clone(NewsNode news) {
		// The copy leaves the saved flag, ratio, album title, parent, checked flag and index at
		// their defaults; SearchNewsNode's copy does carry the saved flag.
		NewsNode result = new NewsNode();
		result.setTitle(news.getTitle());
		result.setDesc(news.getDesc());
		result.setHtmlUrl(news.getHtmlUrl());
		result.setImgPath(news.getImgPath());
		result.setAuthor(news.getAuthor());
		result.setExtraDesc(news.getExtraDesc());
		FeedManager.assignExtra(news.getExtra(), result);
		result.setId(news.getId());
		result.setIsRead(news.isRead());
		result.setUpdateDate(news.getUpdateDate());
		result.setEnclosureLink(news.getEnclosureLink());
		result.setGuid(news.getGuid());
		result.setCid(news.getCid());
		result.setCluster(news.getCluster());
		result.setPreload(news.getPreloadState());

		return result;
	}

}
