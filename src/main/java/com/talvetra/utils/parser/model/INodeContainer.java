/*
 * Common child-list operations shared by channel and tag nodes.
 */
package com.talvetra.utils.parser.model;

public interface INodeContainer {
	public BaseDataNode getChild(int index);
	public int getChildrenCount();	
	public void addChild(BaseDataNode child);	
	public void clear();
	public void remove(int index);
}
