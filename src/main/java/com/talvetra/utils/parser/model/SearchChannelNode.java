/*
 * Channel node that keeps a second, separate list of video children beside the inherited one;
 * getTotalChildrenCount adds both list sizes, e.g. 4 plain plus 2 video gives 6.
 */
package com.talvetra.utils.parser.model;

import java.util.ArrayList;
import java.util.List;

public class SearchChannelNode extends ChannelNode {

	private List<BaseDataNode> _videoChildren = null;

	public SearchChannelNode() {
		_videoChildren = new ArrayList<BaseDataNode>();
	}
	
	public BaseDataNode getVideoChild(int index) {
		return _videoChildren.get(index);
	}

	public int getVideoChildrenCount() {
		return _videoChildren.size();
	}

	public void addVideoChild(BaseDataNode child) {
		_videoChildren.add(child);
	}

	public void clearVideo() {
		_videoChildren.clear();
	}

	public void removeVideo(int index) {
		_videoChildren.remove(index);
	}

	public int getTotalChildrenCount() {
		return getChildrenCount() + getVideoChildrenCount();
	}

}
