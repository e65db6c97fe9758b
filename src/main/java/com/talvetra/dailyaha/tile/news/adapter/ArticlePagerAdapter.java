/*
 * Supplies ArticleFragment pages for the article pager, one per item in FeedManager's selected
 * feed list. On data changes it either closes ArticleActivity when the list is empty or
 * re-announces the current page. The activity is held weakly, so the adapter does not keep it
 * alive.
 */
package com.talvetra.dailyaha.tile.news.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.talvetra.dailyaha.ArticleActivity;
import com.talvetra.dailyaha.R;
import com.talvetra.dailyaha.tile.TileUpdateMessage;
import com.talvetra.dailyaha.tile.manager.TileManager;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.dailyaha.views.LockablePager;
import com.talvetra.utils.parser.model.NewsNode;

import java.lang.ref.WeakReference;
import java.util.List;

public class ArticlePagerAdapter extends FragmentPagerAdapter {

    private WeakReference<ArticleActivity> mCallbackRef = null;

    public ArticlePagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        // The context must be an ArticleActivity, or the cast throws ClassCastException.
        mCallbackRef = new WeakReference<ArticleActivity>((ArticleActivity) context);
    }

    @Override
    public Fragment getItem(int position) {
        // Only the position is passed; the fragment looks up its item itself when it creates its
        // view.
        ArticleFragment tab = new ArticleFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(ArticleFragment.KEY_TAB_ID, position);
        tab.setArguments(bundle);

        return tab;
    }

    @Override
    public int getCount() {
        // The list is read live on every call, so the count follows FeedManager without the
        // adapter copying data.
        List<NewsNode> newsNodes = FeedManager.getInstance().getSelectedFeedNews();
        return newsNodes == null ? 0 : newsNodes.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the pager drop and reattach every page on
        // notifyDataSetChanged, so each page view is rebuilt from the current list.
        return POSITION_NONE;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        ArticleActivity activity = mCallbackRef.get();
        // Once the activity has been collected, nothing further is done.
        if (activity == null) {
            return;
        }

        // With an empty list, observers are first told to update the news view, and then the
        // activity closes with the zoom transition.
        if (getCount() == 0) {
            TileUpdateMessage message = new TileUpdateMessage();
            message.what = TileUpdateMessage.ACTION_NEWS_UPDATE_VIEW;
            // update realtime
            TileManager.getInstance().notifyTile(message);

            activity.finish();
            activity.overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
        } else {
            // Otherwise the activity's page callback reruns for the current item, since the data
            // behind that index may have changed.
            LockablePager viewPager = (LockablePager) activity.findViewById(R.id.article_pager);
            if (viewPager != null) {
                activity.onPageSelected(viewPager.getCurrentItem());
            }
        }
    }
}
