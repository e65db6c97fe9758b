/*
 * Offers the first level of a search for a query passed as "key" in the fragment's data Bundle.
 * onCreateView builds three fixed rows: a YouTube video-search feed for the query, plus two
 * catalog rows marked by the SEARCH_CATELOG_* URLs. onActivityCreated starts SearchTask, which
 * hides the list and runs the three search threads one after another on a TileManager executor.
 * The task stores their hits as "title|xmlUrl" lists in mResult, keyed by the two catalog URLs. A
 * tap on a catalog row hands its list to a new FeedSearchDetailTile, and a tap on the YouTube row
 * opens it as a channel through an ACTION_NEWS_LOAD message.
 */
package com.talvetra.dailyaha.tile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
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
import com.talvetra.dailyaha.news.threads.SearchFacebookPageThread;
import com.talvetra.dailyaha.news.threads.SearchFeedlyThread;
import com.talvetra.dailyaha.news.threads.SearchGoogleFeedThread;
import com.talvetra.dailyaha.tile.manager.TileManager;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.dailyaha.views.MyNavigatorBase;
import com.talvetra.dailyaha.views.RecyclingImageView;
import com.talvetra.utils.LangHelper;
import com.talvetra.utils.cache.ImageFetcher;
import com.talvetra.utils.gfs.GoogleFeedObject;
import com.talvetra.utils.parser.model.ChannelNode;
import com.talvetra.utils.parser.model.TagNode;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// ========================================================
// Class: FeedSearchTile
// ========================================================

public class FeedSearchTile extends MyNavigatorBase implements Tile.TileUpdateListener, AdapterView.OnItemClickListener
{
    // --------------------------------
    // const
    // --------------------------------
    public static final String SEARCH_CATELOG_FACEBOOK_PAGE = "dailyaha://search_facebooks_page";
    /**
     * Marker URLs that are not real feeds. getView and onItemClick compare row URLs with them, and
     * mResult uses them as the keys of the two hit lists.
     */
    public static final String SEARCH_CATELOG_FEED = "dailyaha://search_feeds";

    private class SearchRec
    {
        /**
         * Holds either a real feed URL or one of the two marker URLs.
         */
        public String xmlUrl = null;
        public String title = null;
        public int id = -1;
    }

    // ---------------------------------------------------------------------
    // adapter
    // ---------------------------------------------------------------------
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

        public SearchAdapter(Context c)
        {
            mContext = c;
            // Decoded once and passed to ImageFetcher as the image shown while a row icon loads.
            mLoadingBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_icon);
        }

        /**
         * This also notifies the list, so rows redraw at once. onCreateView and onPostExecute both
         * pass the same three-row list.
         */
        public void setData(List<SearchRec> rec)
        {
            mItems = rec;
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            int count = 0;

            try
            {
                // A null list throws here and is caught, so it counts as empty. An empty list
                // still reports one placeholder row because mShowNoData is set.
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

            try
            {
                // A null list or an out-of-range position returns null, which getView draws as the
                // placeholder.
                obj = mItems.get(position);
            }
            catch (Exception e){}
            return obj;
        }

        @Override
        public long getItemId(int position)
        {
            // Ids are unused, and onItemClick reads the row's tag instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            SearchRec rec = (SearchRec)getItem(position);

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

                // Resets a recycled icon before any new image is chosen.
                holder.icon.setImageResource(R.drawable.channelcover_default);

                // By default the icon is the favicon lookup for the feed URL, and YouTube video
                // feeds use the YouTube favicon. The two marker rows set a bundled drawable and
                // null the source, so no network fetch starts for them.
                String source = "http://www.google.com/s2/favicons?domain=" + rec.xmlUrl;

                if (rec.xmlUrl.startsWith("https://gdata.youtube.com/feeds/base/videos"))
                    source = "http://www.google.com/s2/favicons?domain=http://www.youtube.com";

                if (rec.xmlUrl.startsWith(SEARCH_CATELOG_FACEBOOK_PAGE))
                {
                    source = null;
                    holder.icon.setImageResource(R.drawable.icon_account_facebook);
                }

                if (rec.xmlUrl.startsWith(SEARCH_CATELOG_FEED))
                {
                    source = null;
                    holder.icon.setImageResource(R.drawable.icon_add_channel_defaul);
                }

                if (source != null)
                {
                    // getActivity() belongs to the outer fragment and must return an activity
                    // whose application is DailyahaApp.
                    ImageFetcher feacher = ((DailyahaApp)(getActivity().getApplication())).getIconFetcher();
                    feacher.loadImage(source, holder.icon, mLoadingBitmap);
                }

                // Marker rows always show the enter arrow in the check slot. Real feeds show a
                // checkmark only while FeedManager reports them as subscribed.
                if (rec.xmlUrl.equals(SEARCH_CATELOG_FEED) || rec.xmlUrl.equals(SEARCH_CATELOG_FACEBOOK_PAGE))
                {
                    holder.checked.setVisibility(View.VISIBLE);
                    holder.checked.setImageResource(R.drawable.setting_enter_bt_n);
                }
                else
                {
                    if (FeedManager.getInstance().isSubscriped(rec.xmlUrl))
                    {
                        holder.checked.setImageResource(R.drawable.setting_checked);
                        holder.checked.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.checked.setVisibility(View.INVISIBLE);
                    }
                }

                // onItemClick reads this record back. Placeholder rows are tagged null below, so
                // taps on them are ignored.
                convertView.setTag(R.id.key_data, rec);
            }
            else
            {
                convertView.setTag(R.id.key_data, null);

                holder.icon.setImageResource(R.drawable.default_icon);

                // mIsNetworkAvailable is true only when the Bundle carried an isNetworkAvailable
                // key, and that selects the no-data text over the no-connection text.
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
    // member 
    // ------------------------------- 
    private final String YOUTUBE_SEARCH_URL = "https://gdata.youtube.com/feeds/base/videos?q=%1$s&max-results=50&v=2";

    /**
     * Hit lists keyed by the two marker URLs. doInBackground fills the map on the worker thread
     * and onItemClick reads it on the UI thread. The list stays hidden until onPostExecute, so
     * catalog taps come after both puts. Values are ArrayList instances, which the cast in
     * onItemClick relies on.
     */
    private Map<String, List<String>> mResult = new HashMap<String, List<String>>();
    List<String> mRecList = new ArrayList<String>();
    private SearchAdapter mAdapter = null;
    private boolean mReturnFlag = false;
    /**
     * The three fixed rows built in onCreateView; search hits never enter this list.
     */
    private List<SearchRec> mItems = null;
    private ListView mListView = null;
    private boolean mIsNetworkAvailable = true;
    /**
     * Search query from the Bundle. Null marks the fragment for removal in onActivityCreated.
     */
    private String mKey = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Registers this fragment so TileManager messages reach update().
        setTileUpdateListener(this);

        View view = inflater.inflate(R.layout.feed_page_search, null);
        mListView = (ListView)view.findViewById(R.id.listView1);
        mListView.setOnItemClickListener(this);

        mAdapter = new SearchAdapter(inflater.getContext());
        mListView.setAdapter(mAdapter);

        if (getData() != null)
        {
            // True only when the key is present, whatever its value.
            mIsNetworkAvailable = getData().containsKey("isNetworkAvailable");
            mKey = getData().getString("key", null);
            // A missing key still builds the three rows below, but onActivityCreated then removes
            // the fragment instead of searching.
            if (mKey == null)
                mReturnFlag = true;

            mListView.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[] {0xffca7a2f, 0xffca7a2f, 0xffca7a2f}));
            mListView.setDividerHeight(1);

            mItems = new ArrayList<SearchRec>();

            SearchRec youtube = new SearchRec();
            String key = mKey;

            // If encoding throws, the exception is swallowed and the raw query goes into the URL.
            try
            {
                key = URLEncoder.encode(mKey, "UTF-8");
            }
            catch (Exception e){}

            youtube.xmlUrl = String.format(YOUTUBE_SEARCH_URL, key);
            // The row title is the query, followed by " - " and the YouTube account label.
            youtube.title = mKey + " - " + getText(R.string.IDS_SETTING_ACCOUNTS_YOUTUBE);
            mItems.add(youtube);

            SearchRec feed = new SearchRec();
            feed.xmlUrl = SEARCH_CATELOG_FEED;
            feed.title = getText(R.string.IDS_GOOGLE_SEARCH).toString();
            mItems.add(feed);

            SearchRec feedFbPage = new SearchRec();
            feedFbPage.xmlUrl = SEARCH_CATELOG_FACEBOOK_PAGE;
            feedFbPage.title = getText(R.string.IDS_FB_PAGES_SEARCH).toString();
            mItems.add(feedFbPage);

            // The rows show at once, before any search hits exist.
            mAdapter.setData(mItems);
        }
        else
        {
            // Without a Bundle there is no query, so the fragment removes itself in
            // onActivityCreated.
            mReturnFlag = true;
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);

        if (mReturnFlag == false)
        {
            // The search starts only once the activity exists, because doSearch needs getContext()
            // to find the region.
            doSearch(mKey);
        }
        else
        {
            FragmentTransaction trs = getFragmentManager().beginTransaction();
            trs.remove(this);
            trs.commit();
        }
    }

    @Override
    public void onBack(int code, Bundle data)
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
        // The row's tagged record decides the action. The placeholder carries null and is ignored.
        SearchRec rec = (SearchRec)view.getTag(R.id.key_data);
        if (rec != null)
        {
            if (rec.xmlUrl.equals(SEARCH_CATELOG_FEED))
            {
                Bundle data = new Bundle();
                // If the search has not stored this key, get returns null. The detail tile then
                // receives a null list and shows its no-data row.
                ArrayList<String> list = (ArrayList<String>)mResult.get(SEARCH_CATELOG_FEED);
                data.putStringArrayList("data", list);

                // Pushes the detail tile into the R.id.LayoutRoot_feedSetting container through
                // the navigator.
                getNavigator().next(new FeedSearchDetailTile(), R.id.LayoutRoot_feedSetting, data);
            }
            else if (rec.xmlUrl.equals(SEARCH_CATELOG_FACEBOOK_PAGE))
            {
                Bundle data = new Bundle();
                ArrayList<String> list = (ArrayList<String>)mResult.get(SEARCH_CATELOG_FACEBOOK_PAGE);
                data.putStringArrayList("data", list);

                getNavigator().next(new FeedSearchDetailTile(), R.id.LayoutRoot_feedSetting, data);
            }
            else
            {
                ChannelNode channel = new ChannelNode();
                channel.setTitle(rec.title);
                channel.setXmlUrl(rec.xmlUrl);

                // No Facebook check is made here: any row other than the markers is treated as a
                // plain feed, and a type still reading 0 becomes -255.
                if (channel.getType() == 0)
                    channel.setType(-255);

                String source = "http://www.google.com/s2/favicons?domain=" + rec.xmlUrl;
                if (rec.xmlUrl.startsWith("https://gdata.youtube.com/feeds/base/videos"))
                    source = "http://www.google.com/s2/favicons?domain=http://www.youtube.com";

                // The favicon URL goes with the channel as the "sourceImg" extra.
                channel.putExtra("sourceImg", source);

                // The cast requires MainActivity with a DrawerLayout under R.id.drawer. All
                // drawers close before the channel message is sent.
                DrawerLayout layout = (DrawerLayout)((MainActivity)getActivity()).findViewById(R.id.drawer);
                layout.closeDrawers();

                TileUpdateMessage message = new TileUpdateMessage();
                message.what = TileUpdateMessage.ACTION_NEWS_LOAD;
                message.obj = channel;

                // When getFeedStatus is true, hasNew is cleared and recorded before the channel
                // message (ACTION_NEWS_LOAD) is sent.
                if (FeedManager.getInstance().getFeedStatus(channel))
                {
                    channel.setHasNew(false);
                    FeedManager.getInstance().recordFeedStatus(channel);
                }

                TileManager.getInstance().notifyTile(message);
            }
        }
    }

    @Override
    public void update(Fragment fr, TileUpdateMessage message)
    {
        // Redraws rows so checkmarks follow subscription changes. Marker rows look the same
        // afterwards, because their arrow does not depend on FeedManager.
        if (message.what == TileUpdateMessage.ACTION_ADD_FEED || 
            message.what == TileUpdateMessage.ACTION_REMOVE_FEED)
            mAdapter.notifyDataSetChanged();
    }

    /**
     * This runs on the executor TileManager returns for EXRCUTOR_PRELOAD_NEWS and passes the key and the region for
     * the current LCID, in that order.
     */
    private void doSearch(String key)
    {
        // A new task is made on each call, since an AsyncTask instance can execute only once.
        SearchTask task = new SearchTask();

        int lcid = FeedManager.getInstance().getCurrentLcid();
        String region = LangHelper.getRegionCode(getContext(), lcid);

        task.executeOnExecutor(TileManager.getInstance().getExecutor(TileManager.EXRCUTOR_PRELOAD_NEWS), new String[] {key, region});
    }

    private void doGoogleFeedSearch(String key)
    {
    }

    /**
     * Walks a TagNode tree depth first and appends "title|xmlUrl" for each child that is not a
     * TagNode, casting that child to ChannelNode. For children [ch1, tag[ch2], ch3], the list gets
     * ch1, ch2 and ch3 in that order.
     */
    private void parseTag(ArrayList<String> items, TagNode tag)
    {
        for (int l = 0; l < tag.getChildrenCount(); ++l)
        {
            if (!(tag.getChild(l) instanceof TagNode))
            {
                ChannelNode channel = (ChannelNode)tag.getChild(l);
                String str = String.format("%s|%s", channel.getTitle(), channel.getXmlUrl());
                items.add(str);
            }
            else
            {
                TagNode stag = (TagNode)tag.getChild(l);
                parseTag(items, stag);
            }
        }
    }

    // ============================================================
    // internal class: SearchTask
    // ============================================================
    private class SearchTask extends AsyncTask<String, Void, Void>
    {
        private List<GoogleFeedObject> mList = null;
        private String mKey = "";

        @Override
        protected void onPreExecute()
        {
            // The list stays hidden while searching. onPostExecute sends ACTION_HIDE_PROGRESS and shows it again.
            TileManager.getInstance().notifyTile(TileUpdateMessage.ACTION_SHOW_PROGRESS);

            // INVISIBLE keeps the layout size and also stops the rows from receiving taps while
            // the search runs.
            mListView.setVisibility(View.INVISIBLE);
        }

        @Override
        protected Void doInBackground(String... params)
        {
            // params must hold the query at index 0 and the region at index 1, as doSearch passes
            // them.
            String key = params[0];
            String region = params[1];
            mList = new ArrayList<GoogleFeedObject>();

            SearchGoogleFeedThread gft = new SearchGoogleFeedThread(key, region);
            // run() is called directly, so each search runs synchronously on this worker thread,
            // one after another. A search that returns null adds nothing.
            gft.run();

            List<GoogleFeedObject> list = gft.getResult();
            List<String> searchResult = new ArrayList<String>();

            if (list != null)
            {
                for (GoogleFeedObject obj : list)
                {
                    String str = obj.title  + "|" + obj.xmlURL ;
                    searchResult.add(str);
                }
            }
            
            // Its hits are appended to the same list as the Google feed hits, so the feed catalog
            // holds both, and duplicates are not removed.
            SearchFeedlyThread sockThread = new SearchFeedlyThread(key, region);
            sockThread.run();
            list = sockThread.getResult();
            if (list != null)
            {
                for (GoogleFeedObject obj : list)
                {
                    String str = obj.title  + "|" + obj.xmlURL ;
                    searchResult.add(str);
                }
            }
            
            
            // Stored before a new list is started for the page search, which gets its own entry.
            mResult.put(SEARCH_CATELOG_FEED, searchResult);

            searchResult = new ArrayList<String>();

            SearchFacebookPageThread sfpt = new SearchFacebookPageThread(key, region);
            sfpt.run();
            list = sfpt.getResult();

            if (list != null)
            {
                for (GoogleFeedObject obj : list)
                {
                    String str = obj.title + "|" + obj.xmlURL;
                    searchResult.add(str);
                }
            }

            // Facebook page hits go under the page-catalog URL, which the second catalog row
            // reads.
            mResult.put(SEARCH_CATELOG_FACEBOOK_PAGE, searchResult);

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            TileManager.getInstance().notifyTile(TileUpdateMessage.ACTION_HIDE_PROGRESS);

            // Rebinds the same three fixed rows. The hits stay in mResult until a catalog row is
            // tapped.
            mAdapter.setData(mItems);
            mListView.setVisibility(View.VISIBLE);
        }
    }
}
