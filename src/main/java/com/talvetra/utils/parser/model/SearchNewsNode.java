/*
 * News node copied from a search hit that also remembers the id of the source node's parent.
 */
package com.talvetra.utils.parser.model;

import com.talvetra.dailyaha.tile.news.manager.FeedManager;

public class SearchNewsNode extends NewsNode {

	private int mOriginParentId = -1;

	public SearchNewsNode(NewsNode node) {
		// The source node must have a parent, or this throws NullPointerException; the parent id
		// is read before the fields are copied.
		mOriginParentId = node.getParent().getId();
		copy(node);

	}

	public int getOriginParentId() {
		return mOriginParentId;
	}

	/**
	 * Copies the same fields as NewsNode.clone plus the saved flag.
	 */
	private void copy(NewsNode node) {
		this.setTitle(node.getTitle());
		this.setDesc(node.getDesc());
		this.setHtmlUrl(node.getHtmlUrl());
		this.setImgPath(node.getImgPath());
		this.setAuthor(node.getAuthor());
		this.setExtraDesc(node.getExtraDesc());
		FeedManager.assignExtra(node.getExtra(), this);
		this.setId(node.getId());
		this.setIsRead(node.isRead());
		this.setUpdateDate(node.getUpdateDate());
		this.setEnclosureLink(node.getEnclosureLink());
		this.setGuid(node.getGuid());
		this.setCid(node.getCid());
		this.setCluster(node.getCluster());
		this.setPreload(node.getPreloadState());
		this.setIsSaved(node.isSaved());
	}

}
