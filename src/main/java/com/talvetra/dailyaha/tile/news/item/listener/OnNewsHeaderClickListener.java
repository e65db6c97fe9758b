/*
 * Handles a tap on a channel header in a news tile. It clears the channel's new-item flag and
 * records it, then takes one of three paths. If the tile already shows a feed with the same XML
 * URL, it stops. If the first item below the header is a YouTube link, it hands the tap to that
 * item. Otherwise it asks TileManager to load the channel through an ACTION_NEWS_LOAD message. The
 * shared ButtonLock keeps repeated taps from overlapping, and the tile is held only weakly.
 */
package com.talvetra.dailyaha.tile.news.item.listener;

import android.view.View;
import android.view.ViewGroup;

import com.talvetra.dailyaha.tile.SectionTile;
import com.talvetra.dailyaha.tile.TileUpdateMessage;
import com.talvetra.dailyaha.tile.manager.TileManager;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.utils.ButtonLock;
import com.talvetra.utils.NewsLayoutHelper;
import com.talvetra.utils.TrackingUtils;
import com.talvetra.utils.parser.model.ChannelNode;
import com.talvetra.utils.parser.model.NewsNode;

import java.lang.ref.WeakReference;

public class OnNewsHeaderClickListener implements View.OnClickListener
{
	private WeakReference<SectionTile> mCallbackRef = null;

	public OnNewsHeaderClickListener(SectionTile callback)
	{
		mCallbackRef = new WeakReference<SectionTile>(callback);
	}

	@Override
	public void onClick(View v)
	{
		// The lock is taken before any work, so further taps are ignored until it is released.
		if (ButtonLock.getInstance().isBtnClicked() == false) {
			ButtonLock.getInstance().setBtnClicked(1000);
			SectionTile callback = mCallbackRef.get();
			if (callback != null) {
				// The header view's tag must hold the ChannelNode it shows; any other tag type
				// makes this cast throw.
				ChannelNode node = (ChannelNode) v.getTag();
				node.setHasNew(false);
				FeedManager.getInstance().recordFeedStatus(node);
				if(callback.getCurrentNode() instanceof ChannelNode)
				{
					ChannelNode _node = (ChannelNode)callback.getCurrentNode();
					// Feeds are compared by XML URL, so tapping the header of the channel already
					// on screen goes no further.
					if(_node.getXmlUrl().equals(node.getXmlUrl()))
					{
						return;
					}
				}
				String gk = node.getExtra("gk");
				if(gk==null)gk="null";
				TrackingUtils.sendEvent(v.getContext(), "EnterSection", "Channel/Home/", "EnterSection/"+gk+"/"+node.getTitle()+"/"+node.getXmlUrl());
				node.setHasNew(false);
				ViewGroup parent = (ViewGroup) v.getParent();
				int index = parent.indexOfChild(v);
				// The view right after the header in the same parent is treated as the channel's
				// first item when the channel has children.
				if(index!=-1 && node.getChildrenCount() > 0)
				{
					View _v = parent.getChildAt(index+1);
					if(!(_v.getTag() instanceof ChannelNode))
					{
						NewsNode _n = (NewsNode)_v.getTag();
						if(_n!=null && NewsLayoutHelper.isYoutubeUrl (_n.getHtmlUrl()))
						{
							// The lock is released before performClick so that the item's own
							// click listener passes its lock check and opens the video instead of
							// the channel.
							ButtonLock.getInstance().releaseBtnClicked(true);
							_v.performClick();
							return;
						}
					}
				}
				// In every other case the tile manager is asked to load this channel, with the
				// node carried in message.obj.
				TileUpdateMessage message = new TileUpdateMessage();
				message.what = TileUpdateMessage.ACTION_NEWS_LOAD;
				message.obj = node;

				TileManager.getInstance().notifyTile(message);
				ButtonLock.getInstance().releaseBtnClicked();
			}
		}
	}
}
