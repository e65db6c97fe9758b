/*
 * Node that points at a NewsNode through a weak reference, so getRefNews returns null once that
 * node is collected; its id is always 0.
 */
package com.talvetra.utils.parser.model;

import java.lang.ref.WeakReference;

public class RefNewsNode extends BaseDataNode
{
	private WeakReference <NewsNode> _refNews = null;
	public RefNewsNode(NewsNode refNews)
	{
		_refNews = new WeakReference<NewsNode>(refNews);
	}
	public NewsNode getRefNews()
	{
		return _refNews.get();
	}
	@Override
	public int getId() {
		return 0;
	}
	
	
}
