/*
 * Lists the channels of one catalog group and lets the user open a channel in the news view.
 * onCreateView reads "CatalogTitle" from the navigator data and finds the child of FeedManager's
 * source guide node with that title. It then builds a plain ListView backed by the inner adapter,
 * and onActivityCreated copies the group's children into that adapter. Without a data bundle the
 * fragment removes itself instead. A tap closes the drawer, sends a tracking event, clears the
 * channel's new flag when getFeedStatus reports one, and posts ACTION_NEWS_LOAD through
 * TileManager. Feed add and remove messages redraw the rows.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetra.dailyaha.DailyahaApp;
import com.talvetra.dailyaha.MainActivity;
import com.talvetra.dailyaha.R;
import com.talvetra.dailyaha.tile.manager.TileManager;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.dailyaha.views.MyNavigatorBase;
import com.talvetra.dailyaha.views.RecyclingImageView;
import com.talvetra.utils.TrackingUtils;
import com.talvetra.utils.cache.ImageFetcher;
import com.talvetra.utils.parser.model.BaseDataNode;
import com.talvetra.utils.parser.model.ChannelNode;
import com.talvetra.utils.parser.model.TagNode;

public class FeedTileCatalogDetail extends MyNavigatorBase implements
        Tile.TileUpdateListener, AdapterView.OnItemClickListener {

    private ListView mCatalogDetilList = null;

    private CatalogDetailListAdapter mAdapter = null;
    private TagNode mTagNode;
    /**
     * Set only when onCreateView finds no data bundle; onActivityCreated then removes the fragment
     * instead of filling the list.
     */
    private boolean mReturnFlag = false;
    // Rows animate in until the user first touches the list
    private boolean mFirst = true;

    public FeedTileCatalogDetail() {
        super();
    }

    @Override
    public String onGetTitle(Context context) {
        // Empty until onCreateView has matched a group, and still empty when no group title
        // matched.
        return (mTagNode != null? mTagNode.getTitle() : "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        if (getData() != null) {
            String catalogTitle = getData().getString("CatalogTitle");
            // update() is registered for tile messages only when a data bundle is present.
            setTileUpdateListener(this);

            TagNode tagNode = FeedManager.getInstance().getSourceGuideNode();
            // The first child whose title equals the requested title wins; with no match mTagNode
            // stays null and the list stays empty. Every child examined before the match must be a
            // TagNode for the cast.
            for (int l = 0; l < tagNode.getChildrenCount(); l++) {
                TagNode tmpTagNode = (TagNode) tagNode.getChild(l);
                if (tmpTagNode.getTitle().equals(catalogTitle)) {
                    mTagNode = tmpTagNode;
                    break;
                }
            }
        } else {
            mReturnFlag = true;
        }

        mCatalogDetilList = new ListView(inflater.getContext());
        mCatalogDetilList
                .setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mAdapter = new CatalogDetailListAdapter(inflater.getContext());
        mCatalogDetilList.setAdapter(mAdapter);
        mCatalogDetilList.setOnItemClickListener(this);
        // All three gradient stops are the same colour, so with a height of 1 the divider is a
        // solid one-pixel line.
        mCatalogDetilList
                .setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
                        new int[] {
                                0xFF9F8B73, 0xFF9F8B73, 0xFF9F8B73
                        }));
        mCatalogDetilList.setDividerHeight(1);

        mCatalogDetilList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN clears the flag. Returning false leaves the event to the
                // ListView, so scrolling and item clicks still work.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mFirst = false;
                }
                return false;
            }
        });
        return mCatalogDetilList;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!mReturnFlag) {
            // When no group matched, the adapter is left with its empty container.
            if (mTagNode != null) {
                mAdapter.setData(mTagNode);
            }
        } else {
            // Removes this fragment when it was opened without data.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(this);
            ft.commit();
        }
    }

    @Override
    public void onBack(int code, Bundle data) {
    }

    @Override
    public void onRemove() {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The node comes from the row's tag set in getView, not from position; every row in this
        // list is a ChannelNode.
        BaseDataNode data = (BaseDataNode) view.getTag(R.id.key_data);
        ChannelNode channel = (ChannelNode) data;

        DrawerLayout drawerLayout = (DrawerLayout) ((MainActivity) getActivity())
                .findViewById(R.id.drawer);
        drawerLayout.closeDrawers();

        TileUpdateMessage message = new TileUpdateMessage();
        message.what = TileUpdateMessage.ACTION_NEWS_LOAD;

        // The group's "gk" extra goes into the tracking label and is copied onto the channel. A
        // missing value becomes the literal text "null", giving for example
        // "EnterSection/null/<title>/<url>".
        String gk = mTagNode.getExtra("gk");
        if (gk == null) {
            gk = "null";
        }
        TrackingUtils.sendEvent(getActivity(), "EnterSection",
                "Channel/setting/",
                "EnterSection/" + gk + "/" + channel.getTitle() + "/" + channel.getXmlUrl());
        channel.putExtra("gk", gk);

        // The new flag is cleared, and the status recorded, only when getFeedStatus returns true
        // for this channel.
        if (FeedManager.getInstance().getFeedStatus(channel)) {
            channel.setHasNew(false);
            FeedManager.getInstance().recordFeedStatus(channel);
        }
        message.obj = channel;
        // Message ACTION_NEWS_LOAD carries the chosen channel in obj.
        TileManager.getInstance().notifyTile(message);
    }

    @Override
    public void update(Fragment fr, TileUpdateMessage message) {
        // Only feed add and remove messages trigger a redraw, so checkmarks follow subscription
        // changes. The rows themselves are not reloaded.
        if (message.what == TileUpdateMessage.ACTION_ADD_FEED
                || message.what == TileUpdateMessage.ACTION_REMOVE_FEED) {
            mAdapter.notifyDataSetChanged();
        }
    }

    protected class CatalogDetailListAdapter extends BaseAdapter {

        private Context mContext;

        private Bitmap mLoadingBitmap = null;
        /**
         * The adapter's own container. It starts empty, so getCount is 0 until setData appends the
         * group's children.
         */
        private TagNode tagNode = new TagNode();

        public CatalogDetailListAdapter(Context context) {
            mContext = context;
            mLoadingBitmap = BitmapFactory.decodeResource(
                    mContext.getResources(),
                    R.drawable.icon_add_channel_defaul);
        }

        /**
         * Appends each child of node in order to the container, then redraws the list.
         */
        public void setData(TagNode node) {
            for (int l = 0; l < node.getChildrenCount(); l++) {
                tagNode.addChild(node.getChild(l));
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return (tagNode == null ? 0 : tagNode.getChildrenCount());
        }

        @Override
        public Object getItem(int position) {
            // Positions past the end give null, which getItemId turns into -1.
            return (position >= tagNode.getChildrenCount() ? null
                    : tagNode.getChild(position));
        }

        @Override
        public long getItemId(int position) {
            ChannelNode child = (ChannelNode) getItem(position);
            return (child != null ? child.getId() : -1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; only a new row is inflated.
            View curView = convertView;
            if (curView == null) {
                curView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.feed_page_catalog_cell, null);
            }
            ChannelNode channel = (ChannelNode) getItem(position);
            ViewHolder holder = (ViewHolder) curView
                    .getTag(R.id.key_holder);
            // A holder is built once per inflated row and stored under key_holder. The views are
            // looked up, the typeface set and the icon tagged "top" only on that first pass.
            if (holder == null) {
                holder = new ViewHolder();
                curView.setTag(R.id.key_holder, holder);

                holder.title = (TextView) curView
                        .findViewById(R.id.feed_title);
                holder.title.setTypeface(FeedManager.TYPEFACE_LT);
                holder.icon = (RecyclingImageView) curView
                        .findViewById(R.id.feed_icon);
                holder.icon.setTag("top");
                holder.checked = (ImageView) curView
                        .findViewById(R.id.button_deatil);
            }
            // The checkmark shows only when FeedManager lists the channel's feed URL as
            // subscribed. INVISIBLE keeps the row layout unchanged.
            if (FeedManager.getInstance().isSubscriped(channel.getXmlUrl())) {
                holder.checked.setImageResource(R.drawable.setting_checked);
                holder.checked.setVisibility(View.VISIBLE);
            } else {
                holder.checked.setVisibility(View.INVISIBLE);
            }

            holder.title.setText(channel.getTitle());

            String srcIcon = channel
                    .getExtra("sourceImg");
            // The icon comes from the application's shared icon fetcher, with mLoadingBitmap shown
            // until it arrives.
            ImageFetcher feacher = ((DailyahaApp) getActivity().getApplication())
                    .getIconFetcher();
            feacher.loadImage(srcIcon, holder.icon, mLoadingBitmap);
            // Stores the channel on the row so onItemClick can read it back.
            curView.setTag(R.id.key_data, channel);
            // While mFirst holds, each bound row animates. The title starts after 50 ms and a
            // visible checkmark after 150 ms, both running 300 ms, so the checkmark trails the
            // title by 100 ms.
            if (mFirst) {
                Animation anim1 = AnimationUtils
                        .loadAnimation(parent.getContext(),
                                R.anim.setting_enter);
                anim1.setStartOffset(50);
                anim1.setDuration(300);
                holder.title.startAnimation(anim1);
                if (holder.checked.getVisibility() == View.VISIBLE) {
                    anim1 = AnimationUtils.loadAnimation(parent.getContext(),
                            R.anim.setting_enter);
                    anim1.setStartOffset(150);
                    anim1.setDuration(300);
                    holder.checked.startAnimation(anim1);
                }
            }
            return curView;
        }

        public class ViewHolder {
            public TextView title;
            public RecyclingImageView icon;
            public ImageView checked;
        }
    }
}
