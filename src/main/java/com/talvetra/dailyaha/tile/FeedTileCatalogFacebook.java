/*
 * Shows the Facebook part of the catalog: either the whole Facebook group, when the requested
 * title equals the Facebook user name, or one of its child groups. onCreateView picks mTagNode
 * from FeedManager's Facebook tag node and builds the list. onActivityCreated then starts
 * RetriveFacebookDataTask, which in the background refetches friends, likes, groups and
 * subscriptions and refills the matching sub-groups of mTagNode. On the UI thread it then copies
 * the non-empty ones into the adapter. Tapping a sub-group row opens FeedTileFacebookDetail
 * through the navigator, while tapping a channel row closes the drawer, logs tracking and posts
 * ACTION_NEWS_LOAD. The fragment, the task and the adapter share mTagNode, mReturnFlag and mFirst.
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
import com.talvetra.dailyaha.social.facebook.FacebookClient;
import com.talvetra.dailyaha.social.facebook.FacebookDef;
import com.talvetra.dailyaha.social.facebook.FacebookParser;
import com.talvetra.dailyaha.tile.manager.TileManager;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.dailyaha.views.MyNavigatorBase;
import com.talvetra.dailyaha.views.RecyclingImageView;
import com.talvetra.utils.ButtonLock;
import com.talvetra.utils.TrackingUtils;
import com.talvetra.utils.cache.ImageFetcher;
import com.talvetra.utils.parser.model.BaseDataNode;
import com.talvetra.utils.parser.model.ChannelNode;
import com.talvetra.utils.parser.model.TagNode;

import java.util.List;

public class FeedTileCatalogFacebook extends MyNavigatorBase implements
        Tile.TileUpdateListener, AdapterView.OnItemClickListener {

    private ListView mCatalogDetilList = null;

    private CatalogDetailListAdapter mAdapter = null;
    private TagNode mTagNode;
    /**
     * Set only when onCreateView finds no data bundle. Both onActivityCreated and the task's
     * onPostExecute check it and remove the fragment instead of filling the list.
     */
    private boolean mReturnFlag = false;
    // Rows animate in until the user first touches the list
    private boolean mFirst = true;

    public FeedTileCatalogFacebook() {
        super();
    }

    @Override
    public String onGetTitle(Context context) {
        // Nodes of type FACEBOOK_TYPE or above are titled with the Facebook user name instead of their own
        // title.
        return (mTagNode != null ? (mTagNode.getType() >= FacebookDef.FACEBOOK_TYPE ? FacebookClient
                .getInstance().getUsername() : mTagNode.getTitle()) : "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        if (getData() != null) {
            String catalogTitle = getData().getString("CatalogTitle");
            setTileUpdateListener(this);
            // The Facebook user name works as a title for the whole Facebook node. Any other title
            // is matched against its direct children, first match wins, and with no match mTagNode
            // stays null.
            if (!catalogTitle.equals(FacebookClient.getInstance()
                    .getUsername())) {
                TagNode tagNode = FeedManager.getInstance()
                        .getFacebookTagNode();
                for (int l = 0; l < tagNode.getChildrenCount(); l++) {
                    TagNode tmpTagNode = (TagNode) tagNode.getChild(l);
                    if (tmpTagNode.getTitle().equals(catalogTitle)) {
                        mTagNode = tmpTagNode;
                        break;
                    }
                }
            } else {
                mTagNode = FeedManager.getInstance().getFacebookTagNode();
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
        mCatalogDetilList
                .setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
                        new int[] {
                                0xFF9F8B73, 0xFF9F8B73, 0xFF9F8B73
                        }));
        mCatalogDetilList.setDividerHeight(1);

        mCatalogDetilList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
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
            // Loading runs on the executor TileManager returns for EXRCUTOR_PRELOAD_NEWS. The adapter is filled
            // only in onPostExecute, after all fetches.
            RetriveFacebookDataTask retriveTask = new RetriveFacebookDataTask();
            // The task's parameters are Void, so the null argument is never read.
            retriveTask.executeOnExecutor(
                    TileManager.getInstance().getExecutor(TileManager.EXRCUTOR_PRELOAD_NEWS), null);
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
        // While the shared ButtonLock reports a click in progress, taps are ignored. The lock is
        // taken here with the argument 1000 and released at the end of this method, after the tap
        // has been handled.
        if (!ButtonLock.getInstance().isBtnClicked()) {
            ButtonLock.getInstance().setBtnClicked(1000);

            BaseDataNode dataNode = (BaseDataNode) view.getTag(R.id.key_data);
            // A sub-group row navigates one level deeper. Its type travels as "CatalogType", and
            // FeedTileFacebookDetail is pushed into LayoutRoot_feedSetting.
            if (dataNode instanceof TagNode) {
                Bundle bundle = new Bundle();
                bundle.putInt("CatalogType", dataNode.getType());
                getNavigator().next(new FeedTileFacebookDetail(), R.id.LayoutRoot_feedSetting, bundle);
            } else {
                // Any row that is not a TagNode is treated as a channel.
                ChannelNode channel = (ChannelNode) view.getTag(R.id.key_data);

                DrawerLayout drawerLayout = (DrawerLayout) ((MainActivity) getActivity())
                        .findViewById(R.id.drawer);
                drawerLayout.closeDrawers();

                TileUpdateMessage message = new TileUpdateMessage();
                message.what = TileUpdateMessage.ACTION_NEWS_LOAD;

                // A missing "gk" extra is logged and stored as the literal text "null", as in
                // FeedTileCatalogDetail.
                String gk =  mTagNode.getExtra("gk");
                if (gk == null) {
                    gk = "null";
                }
                TrackingUtils.sendEvent(getActivity(), "EnterSection",
                        "Channel/setting/",
                        "EnterSection/" + gk + "/" + channel.getTitle() + "/" + channel.getXmlUrl());

                channel.putExtra("gk", gk);

                // Each Facebook channel carries the account avatar as its "sourceImg" when it is
                // handed to the news view.
                String srcIcon = FacebookClient.getInstance().getAvatar();
                channel.putExtra("sourceImg", srcIcon);
                // The new flag is cleared, and the status recorded, only when getFeedStatus
                // returns true.
                if (FeedManager.getInstance().getFeedStatus(channel)) {
                    channel.setHasNew(false);
                    FeedManager.getInstance().recordFeedStatus(channel);
                }
                message.obj = channel;
                TileManager.getInstance().notifyTile(message);
            }
            ButtonLock.getInstance().releaseBtnClicked();
        }
    }

    @Override
    public void update(Fragment fr, TileUpdateMessage message) {
        // Only feed add and remove messages redraw rows, which updates the channel checkmarks.
        if (message.what == TileUpdateMessage.ACTION_ADD_FEED
                || message.what == TileUpdateMessage.ACTION_REMOVE_FEED) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private class RetriveFacebookDataTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // The four fetches run one after another on the background thread, each rewriting one
            // sub-group of mTagNode in place. The adapter is not touched until onPostExecute runs
            // on the UI thread.
            getFBFriends();
            getFBLikes();
            getFBGroups();
            getFBSubscr();
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the fetches; the dialog stays up until onPostExecute.
            showProgressDialog();
        }

        @Override
        protected void onPostExecute(Void result) {
            hideProgressDialog();
            // Fills the adapter from the refreshed mTagNode, unless mReturnFlag asks for removal.
            if (!mReturnFlag) {
                mAdapter.setData(mTagNode);
            } else {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.remove(FeedTileCatalogFacebook.this);
                ft.commit();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Refills the sub-group of type FACEBOOK_TAG_TYPE_FRIENDS with friends parsed from the response. An empty response
     * leaves the group untouched.
     */
    protected void getFBFriends() {
        String friendContent = FacebookClient.getInstance()
                .retriveMeFriends();
        // The fetched text must be non-empty before the group is cleared, so a failed or empty
        // fetch keeps the old children.
        if (friendContent.length() > 0) {
            TagNode friendTag = null;
            // Only sub-groups are checked, skipping channels. The first one of the friends type is
            // cleared, so after the refill it holds just the parsed list.
            for (int i = 0; i < mTagNode.getChildrenCount(); i++) {
                if (!(mTagNode.getChild(i) instanceof ChannelNode)) {
                    TagNode tagNode = (TagNode) mTagNode.getChild(i);
                    if (tagNode.getType() == FacebookDef.FACEBOOK_TAG_TYPE_FRIENDS) {
                        tagNode.clear();
                        friendTag = tagNode;
                        break;
                    }
                }
            }
            // A null parse result leaves the group cleared and empty.
            List<ChannelNode> friendChannelList = FacebookParser
                    .parseMe(friendContent);
            if (friendChannelList != null) {
                for (ChannelNode friendChannel : friendChannelList) {
                    // Each channel's parent is set to the group before it is added, so the node
                    // links both ways.
                    friendChannel.setParent(friendTag);
                    friendTag.addChild(friendChannel);
                }
            }
        }
    }

    /**
     * Refills the sub-group of type FACEBOOK_TAG_TYPE_LIKES with likes. An empty response leaves it untouched.
     */
    protected void getFBLikes() {
        String fbContent = FacebookClient.getInstance().retriveMeLikes();
        // Same empty-response guard as getFBFriends.
        if (fbContent.length() > 0) {
            TagNode friendTag = null;
            // Same search, clear and refill steps as getFBFriends, matched on the likes type. A
            // null parse leaves the cleared group empty.
            for (int i = 0; i < mTagNode.getChildrenCount(); i++) {
                if (!(mTagNode.getChild(i) instanceof ChannelNode)) {
                    TagNode tagNode = (TagNode) mTagNode.getChild(i);
                    if (tagNode.getType() == FacebookDef.FACEBOOK_TAG_TYPE_LIKES) {
                        tagNode.clear();
                        friendTag = tagNode;
                        break;
                    }
                }
            }
            List<ChannelNode> friendChannelList = FacebookParser
                    .parseMe(fbContent);
            if (friendChannelList != null) {
                for (ChannelNode friendChannel : friendChannelList) {
                    friendChannel.setParent(friendTag);
                    friendTag.addChild(friendChannel);
                }
            }
        }
    }

    /**
     * Refills the sub-group of type FACEBOOK_TAG_TYPE_GROUP with groups. An empty response leaves it untouched.
     */
    protected void getFBGroups() {
        String fbContent = FacebookClient.getInstance().retriveMeGroups();
        // Same empty-response guard as getFBFriends.
        if (fbContent.length() > 0) {
            TagNode friendTag = null;
            // Same search, clear and refill steps as getFBFriends, matched on the group type.
            for (int i = 0; i < mTagNode.getChildrenCount(); i++) {
                if (!(mTagNode.getChild(i) instanceof ChannelNode)) {
                    TagNode tagNode = (TagNode) mTagNode.getChild(i);
                    if (tagNode.getType() == FacebookDef.FACEBOOK_TAG_TYPE_GROUP) {
                        tagNode.clear();
                        friendTag = tagNode;
                        break;
                    }
                }
            }
            List<ChannelNode> friendChannelList = FacebookParser
                    .parseMe(fbContent);
            if (friendChannelList != null) {
                for (ChannelNode friendChannel : friendChannelList) {
                    friendChannel.setParent(friendTag);
                    friendTag.addChild(friendChannel);
                }
            }
        }
    }

    /**
     * Refills the sub-group of type FACEBOOK_TAG_TYPE_SUBSCR with subscriptions. An empty response leaves it untouched.
     */
    protected void getFBSubscr() {
        String fbContent = FacebookClient.getInstance()
                .retriveMeSubscribed();
        // Same empty-response guard as getFBFriends.
        if (fbContent.length() > 0) {
            TagNode friendTag = null;
            // Same search, clear and refill steps as getFBFriends, matched on the subscription
            // type.
            for (int i = 0; i < mTagNode.getChildrenCount(); i++) {
                if (!(mTagNode.getChild(i) instanceof ChannelNode)) {
                    TagNode tagNode = (TagNode) mTagNode.getChild(i);
                    if (tagNode.getType() == FacebookDef.FACEBOOK_TAG_TYPE_SUBSCR) {
                        tagNode.clear();
                        friendTag = tagNode;
                        break;
                    }
                }
            }
            List<ChannelNode> friendChannelList = FacebookParser
                    .parseMe(fbContent);
            if (friendChannelList != null) {
                for (ChannelNode friendChannel : friendChannelList) {
                    friendChannel.setParent(friendTag);
                    friendTag.addChild(friendChannel);
                }
            }
        }
    }

    protected class CatalogDetailListAdapter extends BaseAdapter {

        private Context mContext;

        private Bitmap mLoadingBitmap = null;
        /**
         * The adapter's own container, empty until onPostExecute calls setData.
         */
        private TagNode tagNode = new TagNode();

        public CatalogDetailListAdapter(Context context) {
            mContext = context;
            mLoadingBitmap = BitmapFactory.decodeResource(
                    mContext.getResources(),
                    R.drawable.icon_add_channel_defaul);
        }

        /**
         * Channels are always appended, but a sub-group is appended only when it has at least one
         * child. Sub-groups left empty by the fetches are therefore hidden. For example, friends
         * with 3 channels, likes with 0 and one direct channel give 2 rows.
         */
        public void setData(TagNode node) {
            for (int l = 0; l < node.getChildrenCount(); l++) {
                if (node.getChild(l) instanceof TagNode) {
                    TagNode tag = (TagNode)node.getChild(l);
                    if(tag.getChildrenCount() > 0) {
                        tagNode.addChild(node.getChild(l));
                    }
                } else {
                    tagNode.addChild(node.getChild(l));
                }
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
            // Rows mix sub-groups and channels, so only the common BaseDataNode type is assumed.
            BaseDataNode child = (BaseDataNode) getItem(position);
            return (child != null ? child.getId() : -1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View curView = convertView;
            if (curView == null) {
                curView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.feed_page_catalog_cell, null);
            }
            BaseDataNode node = (BaseDataNode) getItem(position);
            ViewHolder holder = (ViewHolder) curView
                    .getTag(R.id.key_holder);
            // A holder is built once per inflated row; view lookups, typeface and the "top" icon
            // tag happen only then.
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
            // Only channel rows update the checkmark; sub-group rows leave it as the reused row
            // had it.
            if(node instanceof ChannelNode) {
                ChannelNode channel = (ChannelNode) getItem(position);
                if (FeedManager.getInstance().isSubscriped(
                        channel.getXmlUrl())) {
                    holder.checked.setImageResource(R.drawable.setting_checked);
                    holder.checked.setVisibility(View.VISIBLE);
                } else {
                    holder.checked.setVisibility(View.INVISIBLE);
                }
            }

            holder.title.setText(node.getTitle());

            // Types FACEBOOK_TYPE and above show the fixed Facebook icon. Others load their "sourceImg"
            // through the shared icon fetcher, with the placeholder bitmap meanwhile.
            if(node.getType() >= FacebookDef.FACEBOOK_TYPE) {
                holder.icon.setImageResource(R.drawable.icon_account_facebook);
            } else {
                String srcIcon = node.getExtra("sourceImg");
                ImageFetcher feacher = ((DailyahaApp) getActivity().getApplication())
                        .getIconFetcher();
                feacher.loadImage(srcIcon, holder.icon, mLoadingBitmap);
            }
            // Stores the node on the row; onItemClick branches on whether it is a TagNode.
            curView.setTag(R.id.key_data, node);
            // While mFirst holds, the title animates after 50 ms and a visible checkmark after 150
            // ms, each for 300 ms.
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
