/*
 * Tag node that holds an ordered list of children and an icon id, typed as NODE_TAG_TYPE.
 */
package com.talvetra.utils.parser.model;

import java.util.ArrayList;

public class TagNode extends BaseDataNode implements INodeContainer {
	private ArrayList<BaseDataNode> _children = null;
	private int _iconID = 0xff;

	public TagNode() {
		super();
		setType(NODE_TAG_TYPE);
		_children = new ArrayList<BaseDataNode>();
	}

	@Override
	public BaseDataNode getChild(int index) {
		BaseDataNode node = null;
		// Unlike ChannelNode, an out-of-range index returns null instead of throwing.
		try {
			node = _children.get(index);
		} catch (Exception e) {

		}
		return node;
	}

	@Override
	public int getChildrenCount() {
		return _children.size();
	}

	@Override
	public void addChild(BaseDataNode child) {
		_children.add(child);

	}

	public void addChild(BaseDataNode child, int index) {
		// The index must lie between 0 and the current size, or the list throws.
		_children.add(index, child);
	}

	@Override
	public void clear() {
		_children.clear();
	}

	public void setIconID(int iconid) {
		_iconID = iconid;

	}

	public int getIconID() {
		return _iconID;
	}

	@Override
	public void remove(int index) {
		_children.remove(index);
	}

}
