/*
 * Shows one catalog of search hits that arrives in the fragment's data Bundle as a "data" list of
 * "title|xmlUrl" strings, and opens a tapped hit as a news channel. onCreateView parses the
 * strings into SearchRec rows. onActivityCreated then hands them to SearchAdapter or, when no
 * Bundle was given, removes the fragment again. The adapter draws each row with an icon loaded
 * through the app's icon ImageFetcher and a checkmark taken from FeedManager's subscription state.
 * A tap builds a ChannelNode and sends ACTION_NEWS_LOAD through TileManager, and update() redraws
 * the rows when a feed is added or removed.
 */
package com.talvetra.dailyaha.tile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetra.dailyaha.DailyahaApp;
import com.talvetra.dailyaha.MainActivity;
import com.talvetra.dailyaha.R;
import com.talvetra.dailyaha.social.facebook.FacebookDef;
import com.talvetra.dailyaha.social.facebook.FacebookParser;
import com.talvetra.dailyaha.tile.manager.TileManager;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.dailyaha.views.MyNavigatorBase;
import com.talvetra.dailyaha.views.RecyclingImageView;
import com.talvetra.utils.cache.ImageFetcher;
import com.talvetra.utils.parser.model.ChannelNode;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

// ========================================================
// Class: FeedSearchDetailTile
// ========================================================

public class FeedSearchDetailTile extends MyNavigatorBase implements Tile.TileUpdateListener, AdapterView.OnItemClickListener 
{
    // -------------------------------
    // bean
    // -------------------------------
    private class SearchRec
    {
        /**
         * Feed URL taken from the second token of a "data" entry; it decides the row icon, the
         * subscription check and the channel opened on a tap.
         */
        public String xmlUrl = null;
        public String title = null;
        public int id = -1;
    }

    // -------------------------------
    // adapter
    // -------------------------------
    private class SearchAdapter extends BaseAdapter
    {
        /**
         * Child views of one row, cached on the row under R.id.key_holder so a recycled row skips
         * the findViewById lookups.
         */
        public class ViewHolder
        {
            RecyclingImageView icon;
            TextView title;
            ImageView checked;
        }

        /**
         * The default icon is decoded once here, and getView passes it to ImageFetcher as the
         * image shown while a row icon loads.
         */
        public SearchAdapter(Context c)
        {
            mContext = c;
            mLoadingBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_icon);
        }

        /**
         * Only swaps the backing list and does not call notifyDataSetChanged, so rows pick it up
         * on the list's next layout or when update() rebinds them. Null is accepted and makes
         * getCount report the placeholder row.
         */
        public void setData(List<SearchRec> rec)
        {
            mItems = rec;
        }

        @Override
        public int getCount()
        {
            int count = 0;

            // A null list throws here and the exception is caught, so null counts as empty. With
            // zero items and mShowNoData set, one row is reported for the placeholder: a null or
            // empty list gives 1, while a list of 3 gives 3.
            try
            {
                count = mItems.size();
            }
            catch (Exception e){}

            if (count == 0 && mShowNoData)
                count ++;
            return count;
        }

        @Override
        public Object getItem(int position)
        {
            Object obj = null;

            // A null list or an out-of-range position returns null. For an empty list, the
            // placeholder row at position 0 gets null and getView draws the no-data text.
            try
            {
                obj = mItems.get(position);
            }
            catch (Exception e){}
            return obj;
        }

        @Override
        public long getItemId(int position)
        {
            // Ids are not used: every row reports 0, and onItemClick reads the row's tag instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {		
            SearchRec rec = (SearchRec)getItem(position);

            // The holder check below also covers a recycled row that does not carry a holder yet.
            if (convertView == null)
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_page_catalog_cell, null);

            ViewHolder holder = (ViewHolder)convertView.getTag(R.id.key_holder);
            if (holder == null)
            {
                holder = new ViewHolder();
                convertView.setTag(R.id.key_holder, holder);

                holder.title = (TextView)convertView.findViewById(R.id.feed_title);
                holder.title.setTypeface(FeedManager.TYPEFACE_LT);

                holder.icon = (RecyclingImageView)convertView.findViewById(R.id.feed_icon);
                holder.icon.setTag("top");

                holder.checked = (ImageView)convertView.findViewById(R.id.button_deatil);
            }

            if (rec != null)
            {
                holder.title.setText(rec.title);

                // Resets a recycled icon to the channel cover before the new icon load starts.
                holder.icon.setImageResource(R.drawable.channelcover_default);

                // By default the icon is the favicon lookup for the feed URL. A Facebook graph URL
                // switches to the page picture by its id, or to the Facebook favicon when no id is
                // found. A YouTube video feed uses the YouTube favicon.
                String source = "http://www.google.com/s2/favicons?domain=" + rec.xmlUrl;

                if (rec.xmlUrl.startsWith("https://graph.facebook.com/"))
                {
                    String fbid = FacebookParser.findFBId(rec.xmlUrl);
                    if (fbid == null)
                        source = "http://www.google.com/s2/favicons?domain=http://www.facebook.com";
                    else
                        source = String.format("https://graph.facebook.com/%s/picture?type=normal", fbid);
                }

                if (rec.xmlUrl.startsWith("https://gdata.youtube.com/feeds/base/videos"))
                    source = "http://www.google.com/s2/favicons?domain=http://www.youtube.com";

                // getActivity() is the outer fragment's, so this needs the fragment attached to an
                // activity whose application is DailyahaApp.
                ImageFetcher feacher = ((DailyahaApp)(getActivity().getApplication())).getIconFetcher();
                feacher.loadImage(source, holder.icon, mLoadingBitmap);

                // update() rebinds the rows on messages ACTION_ADD_FEED and ACTION_REMOVE_FEED, which refreshes this
                // checkmark.
                if (FeedManager.getInstance().isSubscriped(rec.xmlUrl))
                {
                    holder.checked.setImageResource(R.drawable.setting_checked);
                    holder.checked.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.checked.setVisibility(View.INVISIBLE);
                }

                // onItemClick reads this record back to build the channel.
                convertView.setTag(R.id.key_data, rec);
            }
            else
            {
                // A null tag marks the placeholder row, so a tap on it is ignored.
                convertView.setTag(R.id.key_data, null);

                holder.icon.setImageResource(R.drawable.default_icon);

                // onCreateView clears mIsNetworkAvailable when the Bundle holds an
                // isNetworkAvailable key, and the placeholder then shows the no-connection text
                // instead of the no-data text.
                if (mIsNetworkAvailable)
                    holder.title.setText(R.string.IDS_NO_DATA);
                else
                    holder.title.setText(R.string.IDS_NO_NETWORK_CONNECTION_TOAST);

                holder.checked.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        private Context mContext; 
        private List<SearchRec> mItems = new ArrayList<SearchRec>();
        private Bitmap mLoadingBitmap = null;
        private boolean mShowNoData = true;
    }

    // -------------------------------
    // members
    // -------------------------------
    private boolean mReturnFlag = false;
    private boolean mIsNetworkAvailable = true;
    private ListView mListView = null;
    /**
     * Parsed hits. This stays null when the Bundle has no non-empty data list.
     */
    private List<SearchRec> mItems = null;
    private SearchAdapter mAdapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        setTileUpdateListener(this);

        View view = inflater.inflate(R.layout.feed_page_search, null);
        mListView = (ListView)view.findViewById(R.id.listView1);
        mListView.setOnItemClickListener(this);

        mAdapter = new SearchAdapter(inflater.getContext());
        mListView.setAdapter(mAdapter);

        if (getData() != null)
        {
            ArrayList<String> data = getData().getStringArrayList("data");

            if (data != null && data.size() > 0)
            {
                mItems = new ArrayList<SearchRec>();

                // each entry is "title|xmlUrl"
                for (String line: data)
                {
                    StringTokenizer tok = new StringTokenizer(line, "|");
                    if (tok.countTokens() == 2)
                    {
                        SearchRec rec = new SearchRec();
                        rec.title = tok.nextToken();
                        rec.xmlUrl = tok.nextToken();

                        mItems.add(rec);
                    }
                }
            }

            // Only the presence of the key counts, not its value.
            if (getData().containsKey("isNetworkAvailable"))
                mIsNetworkAvailable = false;
        }
        else
        {
            // Without a Bundle there is nothing to show, so the fragment removes itself once
            // onActivityCreated runs.
            mReturnFlag = true;
        }

        // One-pixel divider painted as a gradient whose three stops share one color, so it draws
        // as a solid line.
        mListView.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[] {0xffca7a2f, 0xffca7a2f, 0xffca7a2f}));
        mListView.setDividerHeight(1);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The parsed list is handed over only after the activity exists. On the other path the
        // fragment removes itself through a transaction whose commit runs asynchronously.
        if (mReturnFlag == false)
        {
            mAdapter.setData(mItems);
        }
        else
        {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(this);
            transaction.commit();
        }
    }

    @Override
    public void onBack(int requestCode, Bundle data)
    {
    }
    
    @Override
    public void onRemove() 
    {
    }

    @Override
    public String getTitle(Context context)
    {
        return (String)context.getText(R.string.IDS_SEARCH_RESULT);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
    {
        // The action depends on the SearchRec tagged on the row by getView, not on the position.
        // The placeholder row carries null, so the tap does nothing.
        SearchRec rec = (SearchRec)view.getTag(R.id.key_data);

        if (rec != null)
        {
            ChannelNode channel = new ChannelNode();
            channel.setTitle(rec.title);
            channel.setXmlUrl(rec.xmlUrl);

            // Facebook graph URLs get type FACEBOOK_TYPE, which selects the page-picture branch below. Any
            // other channel still at type 0 becomes -255.
            if (channel.getXmlUrl().startsWith("https://graph.facebook.com/"))
                channel.setType(FacebookDef.FACEBOOK_TYPE);

            if (channel.getType() == 0)
                channel.setType(-255);

            String source = "http://www.google.com/s2/favicons?domain=" + rec.xmlUrl;
            if (channel.getType() >= FacebookDef.FACEBOOK_TYPE)
            {
                String fbid = FacebookParser.findFBId(channel.getXmlUrl());
                if (fbid == null)
                    source = "http://www.google.com/s2/favicons?domain=http://www.facebook.com";
                else
                    source = String.format("https://graph.facebook.com/%s/picture?type=normal", fbid);
            }
            // The chosen icon URL travels with the channel as the "sourceImg" extra.
            channel.putExtra("sourceImg", source);

            // The cast requires the host activity to be MainActivity with a DrawerLayout under
            // R.id.drawer. All drawers close before the channel message is sent.
            DrawerLayout layout = (DrawerLayout)((MainActivity)getActivity()).findViewById(R.id.drawer);
            layout.closeDrawers();

            TileUpdateMessage message = new TileUpdateMessage();
            message.what = TileUpdateMessage.ACTION_NEWS_LOAD;
            message.obj = channel;

            // When getFeedStatus is true, hasNew is cleared and recorded before the channel
            // message (ACTION_NEWS_LOAD) goes out.
            if (FeedManager.getInstance().getFeedStatus(channel))
            {
                channel.setHasNew(false);
                FeedManager.getInstance().recordFeedStatus(channel);
            }

            TileManager.getInstance().notifyTile(message);
        }
    }

    @Override
    public void update(Fragment fr, TileUpdateMessage message) 
    {
        // Any other message type is ignored, and the item list itself stays unchanged.
        if (message.what == TileUpdateMessage.ACTION_ADD_FEED ||
            message.what == TileUpdateMessage.ACTION_REMOVE_FEED)
            mAdapter.notifyDataSetChanged();
    }
}
