package com.talvetra.dailyaha.tile.news.item.listener;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.talvetra.dailyaha.R;
import com.talvetra.dailyaha.tile.NewsTile;
import com.talvetra.dailyaha.tile.SectionTile;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.dailyaha.youtube.YoutubeSettings;
import com.talvetra.utils.ButtonLock;
import com.talvetra.utils.NewsLayoutHelper;
import com.talvetra.utils.TrackingUtils;
import com.talvetra.utils.parser.model.BaseDataNode;
import com.talvetra.utils.parser.model.ChannelNode;
import com.talvetra.utils.parser.model.NewsNode;
import com.talvetra.utils.parser.model.RefNewsNode;
import com.talvetra.utils.parser.model.SearchChannelNode;
import com.talvetra.utils.parser.model.TagNode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class OnNewsItemClickListener implements View.OnClickListener
{
	private WeakReference<SectionTile> mCallbackRef = null;

	public OnNewsItemClickListener(SectionTile callback)
	{
		mCallbackRef = new WeakReference<SectionTile>(callback);
	}

	@Override
	public void onClick(View v)
	{
		if (ButtonLock.getInstance().isBtnClicked() == false) {
			ButtonLock.getInstance().setBtnClicked(1000);
			SectionTile callback = mCallbackRef.get();
			if (callback != null && v!=null) {
				NewsNode node;
				
				// A RefNewsNode only points at another item; the referenced NewsNode is the one
				// that is opened and tracked.
				if(v.getTag() instanceof RefNewsNode)
				{
					node = ((RefNewsNode)v.getTag()).getRefNews();
				}
				else
				{
					node = (NewsNode) v.getTag();
				}
				
				
				// Items whose id is -1 are not opened.
				if(node.getId()==-1)return;
				FeedManager.getInstance().setSelectedNews(node);
				// The weakly held tile is cast to NewsTile here, so this listener works only with
				// NewsTile callbacks.
				NewsTile newsTile = (NewsTile) mCallbackRef.get();
				ChannelNode channel = null;
				BaseDataNode currentNode = newsTile.getCurrentNode();
				// When the current node is a TagNode, each of its children is a channel, and the
				// item's channel is the one whose XML URL matches that of the item's parent. If
				// none matches, channel stays null and no item list is built.
				if(currentNode instanceof TagNode)
				{
					TagNode tag = (TagNode)currentNode;
					for(int i = 0; i < tag.getChildrenCount(); i++)
					{
						ChannelNode c = (ChannelNode) tag.getChild(i);
						if(c.getXmlUrl().equals(((ChannelNode)node.getParent()).getXmlUrl()))
						{
							channel = c;
							break;
						}
					}
				}
				else
				{
					channel = (ChannelNode) currentNode;
				}
				
				// The view must also carry a tag under R.id.article_type. Its string form counts
				// as true only when it reads true in any letter case, which selects the image
				// action; anything else selects the title action.
				Boolean isArticleImg = Boolean.valueOf(v.getTag(R.id.article_type).toString());
				boolean isHome =(callback.getCurrentNode() instanceof TagNode);
				if(!isHome)
				{
					ChannelNode _node = (ChannelNode)callback.getCurrentNode();
					if(!FeedManager.getInstance().isSubscriped(_node.getXmlUrl()))
					{
					}
				}
				// For example, an image tap on a TagNode screen gives ArticleImg/Home/, and a
				// title tap on a channel screen gives ArticleTitle/Section/.
				String action;
				if(isHome)
				{
					if(isArticleImg)
						action = "ArticleImg/Home/";
					else
						action = "ArticleTitle/Home/";
				}
				else
				{
					if(isArticleImg)
						action = "ArticleImg/Section/";
					else
						action = "ArticleTitle/Section/";
				}
				TrackingUtils.sendEvent(callback.getActivity(), "ReadArticle", action, "ReadArticle/"+node.getHtmlUrl());
				
				//check youtube
				boolean youtube = NewsLayoutHelper.isYoutubeUrl(node.getHtmlUrl());
				if(youtube && channel != null && (channel.getXmlUrl ().matches ("https?://.*youtube.com.*")|| channel.getType ()==-254 || channel.getId()==-101))
				{
					youtube = true;
				}
				else
				{
					youtube = false;
				}
				
				String sUrl;
				if (youtube) {
					String playId = NewsLayoutHelper.extractYoutubeID (node.getHtmlUrl ());
					sUrl = "aha.youtube://" + playId;
				}
				else
				{
					sUrl = "aha.article://"+node.getId();
				}
				
				boolean isSearchYoutube = false;
				List<NewsNode> nodes = null;
				if(channel!=null)
				{
					nodes =  new ArrayList<NewsNode>();
					// A search channel opened as video takes its list from its video children and
					// sets isSearchYoutube; any other channel uses its ordinary children. Both
					// loops unwrap RefNewsNode entries, so the list holds only the referenced
					// items.
					if(channel instanceof SearchChannelNode && youtube)
					{
						SearchChannelNode cnode = (SearchChannelNode)channel;
						for(int i = 0; i < cnode.getVideoChildrenCount(); i++)
						{
							BaseDataNode d = cnode.getVideoChild(i);
							if(d instanceof RefNewsNode)
							{
								nodes.add(((RefNewsNode)d).getRefNews());
							}
							else
							{
								nodes.add((NewsNode)d);
							}
						}
						isSearchYoutube =true;
					}
					else 
					{
						for(int i = 0; i < channel.getChildrenCount() ; i++)
						{
							BaseDataNode d = channel.getChild(i);
							if(d instanceof RefNewsNode)
							{
								nodes.add(((RefNewsNode)d).getRefNews());
							}
							else
							{
								nodes.add((NewsNode)d);
							}
						}
					}
				}
				// Both values are written before startActivity so the opened screen can read them;
				// nodes is null when no channel was found.
				YoutubeSettings.getInstance ().setSearchYoutube (isSearchYoutube);
				FeedManager.getInstance().setSelectedFeedNews(nodes);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl));
				// FLAG_ACTIVITY_NEW_TASK lets the start go through the view's context, which need
				// not be an activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				v.getContext().startActivity(intent);
				callback.getActivity().overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);

				ButtonLock.getInstance().releaseBtnClicked();
			}
		}
	}

	private void fbClick(Context context, String fbUrl, String errorUrl)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {

			Uri data = Uri.parse(fbUrl);
			intent.setData(data);
			context.startActivity(intent);
		}
		catch(Exception e)
		{
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.facebook.katana")));
		}
		
	}
}
