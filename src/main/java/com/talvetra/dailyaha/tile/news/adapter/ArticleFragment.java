/*
 * Builds one page of the article pager. It reads its position from the arguments, looks up the
 * news item at that index in FeedManager's selected feed list, and creates a photo or text article
 * view for it. When the view is destroyed, the fragment releases it through ArticleView.
 */
package com.talvetra.dailyaha.tile.news.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.utils.FeedDef;
import com.talvetra.utils.NewsLayoutHelper;
import com.talvetra.utils.parser.model.ChannelNode;
import com.talvetra.utils.parser.model.NewsNode;

import java.util.List;

public class ArticleFragment extends Fragment {

    public static final String KEY_TAB_ID = "key_tab_id";

    private View mView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final LinearLayout view;

        // ArticlePagerAdapter.getItem sets this argument; a missing key reads as 0.
        final int tabId = getArguments().getInt(KEY_TAB_ID);

        NewsNode node = null;
        List<NewsNode> newsNodes = FeedManager.getInstance().getSelectedFeedNews();
        if (newsNodes != null) {
            // An out-of-range index throws and falls back to the first item, so tab 5 of a
            // three-item list shows item 0. An empty list leaves node null.
            try {
                node = newsNodes.get(tabId);
            } catch (Exception e) {
                if (newsNodes.size() == 0) {
                    node = null;
                } else {
                    node = newsNodes.get(0);
                }
            }
        }

        if (node == null) {
            // With no item, no view is returned and mView keeps any earlier value.
            view = null;
        } else {
            String url = node.getHtmlUrl();
            int templateType = FeedDef.SectionTemplate.unknown.getValue();
            if (node.getParent() != null) {
                ChannelNode channelNode = (ChannelNode) node.getParent();
                // The parent channel's sectionTemplate extra picks the layout, and it stays
                // unknown when the node has no parent or the channel lacks the extra.
                templateType = channelNode.getIntExtra("sectionTemplate", FeedDef.SectionTemplate.unknown.getValue());
            }

            // A photo template, or a URL that NewsLayoutHelper treats as a photo, gives
            // PhotoArticleView; anything else gives NewsArticleView.
            if (templateType == FeedDef.SectionTemplate.photo.getValue() || NewsLayoutHelper.isPhotoUrl(url)) {
                view = new PhotoArticleView(getActivity(), tabId);
            } else {
                view = new NewsArticleView(getActivity(), tabId);
            }
            mView = view;
        }

        return view;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The view is released only if it implements ArticleView, and mView is not cleared here.
        if (mView instanceof ArticleView) {
            ((ArticleView) mView).onRelease();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

}
