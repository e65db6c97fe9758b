/*
 * Refreshes a list of channels on its own thread: each channel's feed is downloaded and parsed,
 * and its news items are filtered and enriched. The items are then either stored in the database
 * or, when not saving, attached to the in-memory channel. Progress goes out as broadcasts: PREPARE
 * once and START for each channel, then, in saving mode, FINISH for each stored channel and
 * ALL_FEED_DONE at the end. In saving mode a channel's pub date and has-new flag change only when
 * the batch inserted something newer than the old pub date. run changes the ChannelNode objects it
 * was given, so the caller shares that state with this thread.
 */
package com.talvetra.dailyaha.news.threads;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.talvetra.dailyaha.news.db.DBAccess;
import com.talvetra.dailyaha.news.db.NewsTableInfo;
import com.talvetra.dailyaha.news.provider.BaseDbProvider;
import com.talvetra.dailyaha.social.facebook.FacebookClient;
import com.talvetra.dailyaha.social.facebook.FacebookDef;
import com.talvetra.dailyaha.social.facebook.FacebookParser;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.utils.DebugUtils;
import com.talvetra.utils.ExtractorUtils;
import com.talvetra.utils.FeedDateTime;
import com.talvetra.utils.NetHelper;
import com.talvetra.utils.ParseUtils;
import com.talvetra.utils.parser.ParseHandler;
import com.talvetra.utils.parser.ParseHandlerFactory;
import com.talvetra.utils.parser.model.BaseDataNode;
import com.talvetra.utils.parser.model.ChannelNode;
import com.talvetra.utils.parser.model.NewsNode;
import com.talvetra.utils.parser.model.TagNode;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.InputSource;

public class RefreshFeedThread extends Thread {

    /**
     * Channels refreshed in order by run; their children, pub date and has-new flag are changed in
     * place.
     */
    private List<ChannelNode> mNodes = null;
    private Context mContext = null;
    private boolean mIsCancel = false;
    /**
     * When true, parsed items are inserted into the database, old ones are trimmed and FINISH and
     * ALL_FEED_DONE are sent. When false, items are checked against the saved table and attached
     * to the channel objects only.
     */
    private boolean isSaving = true;

    /**
     * A TagNode expands to its children, each cast to ChannelNode; any other node is cast itself,
     * so a node that is not a ChannelNode fails here with a ClassCastException.
     */
    public RefreshFeedThread(BaseDataNode node, Context context, boolean isSaving) {
        mNodes = new ArrayList<ChannelNode>();
        mContext = context;

        if (node instanceof TagNode) {
            TagNode tag = (TagNode) node;
            for (int i = 0; i < tag.getChildrenCount(); ++i) {
                mNodes.add((ChannelNode) tag.getChild(i));
            }
        } else {
            mNodes.add((ChannelNode) node);
        }

        this.isSaving = isSaving;
    }

    /**
     * The list is kept as given rather than copied, so the caller and run work on the same list.
     */
    public RefreshFeedThread(List<ChannelNode> nodes, Context context, boolean isSaving) {
        mNodes = nodes;
        mContext = context;

        this.isSaving = isSaving;
    }

    public void setCancel(boolean isCancel) {
        mIsCancel = isCancel;
    }

    /**
     * START and FINISH carry the channel id as "_id"; FINISH also carries "HasNew", and
     * ALL_FEED_DONE carries "Incoming".
     */
    public static final String BROADCAST_FEED_START = "com.dailyaha.refresh.feed.start";
    public static final String BROADCAST_FEED_FINISH = "com.dailyaha.refresh.feed.finish";
    public static final String BROADCAST_FEED_PREPARE = "com.dailyaha.refresh.feed.prepare";

    public static final String BROADCAST_ALL_FEED_DONE = "com.dailyaha.refresh.all.feed.done";

    @Override
    public void run() {

        // Becomes true if any channel, in saving mode, gained news newer than its old pub date.
        boolean hasIncomingNews = false;

        //sent the start broadcast
        Intent bintent = new Intent(BROADCAST_FEED_PREPARE);
        // Sent before the loop, so it goes out even for an empty list and in non-saving mode.
        mContext.sendBroadcast(bintent);

        for (int c = 0; c < mNodes.size(); ++c) {
            boolean hasIncoming = false;
            ChannelNode channel = mNodes.get(c);
            bintent = new Intent(BROADCAST_FEED_START);
            bintent.putExtra("_id", channel.getId());
            mContext.sendBroadcast(bintent);


            ChannelNode result = null;

            String chTitle = channel.getTitle();

            String xmlUrl = channel.getXmlUrl();
            long oldPubDate = channel.getPubDate();
            // These channels get the START broadcast and nothing else.
            if (channel.getType() == 6 || channel.getXmlUrl().equals("dailyaha://topnews/") || channel.getType() == -254) {
                // these feed types are not refreshed here
            } else {
                FeedDateTime.getCurrentTime();
                // Type -255 is downloaded and parsed as XML. Type FACEBOOK_TYPE always goes through the
                // Facebook path. Types above FACEBOOK_TYPE use that path only while logged in. Any other
                // type leaves result null, so nothing further happens for that channel.
                if (channel.getType() == -255) {
                    String content = NetHelper.downloadContent(xmlUrl);
                    result = parsingContent(content, channel.getType());
                } else if (channel.getType() == FacebookDef.FACEBOOK_TYPE) {
                    result = parsingFBContent(xmlUrl, channel.getType());
                } else if (channel.getType() > FacebookDef.FACEBOOK_TYPE && FacebookClient.getInstance().isLogin()) {
                    result = parsingFBContent(xmlUrl, channel.getType());
                }

                if (result != null) {
                    // The parsed channel takes the subscribed URL, which is the key for the
                    // feed-row lookup below.
                    result.setXmlUrl(xmlUrl);
                    if (isSaving) {
                        Cursor cursor = DBAccess.queryFeed(mContext, NewsTableInfo.FeedTable.CONTENT_FEEDS_URI,
                                "xmlurl='"
                                        + BaseDbProvider.convertQuote(result.getXmlUrl())
                                        + "'");
                        // A null cursor or no matching feed row skips the channel entirely, so it
                        // gets START without FINISH and its news is not stored.
                        if (cursor == null) {
                            continue;
                        }

                        if (!cursor.moveToFirst()) {
                            cursor.close();
                            cursor = null;
                            continue;
                        }

                        result.setId(cursor.getInt(cursor.getColumnIndex("_id")));

                        cursor.close();
                        cursor = null;
                    }

                    //collect the news with a title and an html url
                    List<NewsNode> ret = new ArrayList<NewsNode>();
                    for (int i = 0; i < result.getChildrenCount(); i++) {
                        NewsNode data = (NewsNode) result.getChild(i);
                        // Only items with both a title and an HTML URL enter the batch; the author
                        // is set to the channel's title and the extra description is cut from the
                        // item's feed description.
                        if (TextUtils.isEmpty(data.getTitle())
                                || TextUtils.isEmpty(data.getHtmlUrl())) {
                            continue;
                        }
                        data.setAuthor(chTitle);

                        //get extra content for NewsDetailActivity

                        String extraDesc = ExtractorUtils.extractContentsForUI(data.getDesc(),
                                data.getTitle(),
                                500, 1);
                        data.setExtraDesc(extraDesc);
                        // When not saving, an item is flagged as saved if the saved table holds a
                        // row with the same HTML URL.
                        if (!isSaving) {
                            //check whether the news is saved
                            Cursor c2 = DBAccess.queryNews(mContext, NewsTableInfo.NewsTable.CONTENT_SAVED_URI,
                                    "htmlurl='"
                                            + BaseDbProvider.convertQuote(data.getHtmlUrl())
                                            + "'");
                            if (c2 != null) {
                                if (c2.moveToFirst()) {
                                    data.setIsSaved(true);
                                }
                            }
                            if (c2 != null) {
                                c2.close();
                                c2 = null;
                            }
                        }

                        // Items dated up to 3600 before the old pub date are still kept; with an
                        // old pub date of 10000, an item dated 6500 is kept and one dated 6400 is
                        // dropped.
                        if (data.getUpdateDate() > oldPubDate - 3600) {
                            ret.add(data);
                        }
                    }
                    int insertRet = 0;
                    if (isSaving) {
                        // The returned count decides below whether the channel can get a new pub
                        // date.
                        insertRet = DBAccess.insertNewsBatch(mContext, channel.getNewsUri(), ret);
                        ret.clear();

                        if (!TextUtils.isEmpty(result.getTitle())) {
                            DebugUtils.log("[" + result.getTitle() + "]" + insertRet);
                        }
                        // Ascending update time puts the oldest items first and the newest last.
                        Cursor cur = DBAccess.queryNews(mContext, channel.getNewsUri(), "parentid=" + channel.getId(),
                                "updatetime ASC");
                        if (cur != null && cur.moveToFirst()) {
                            ArrayList<NewsNode> toBeDeleted = new ArrayList<NewsNode>();
                            // With 75 rows deleteCount is 15, so the do-while collects the first
                            // 15 (oldest) rows; since the count is above 60, at least one row is
                            // always taken.
                            if (cur.getCount() > 60) {
                                //keep at most 60 news, delete the oldest ones
                                int deleteCount = cur.getCount() - 60;
                                do {
                                    NewsNode node = FeedManager.getInstance().convertToNews(cur, false);
                                    toBeDeleted.add(node);
                                } while (cur.moveToNext() && toBeDeleted.size() < deleteCount);

                                DBAccess.deleteNews(mContext, channel.getNewsUri(), toBeDeleted);

                                // Deleted items are also removed from the in-memory channel,
                                // matched by id; ids not found among its children are skipped.
                                for (NewsNode node : toBeDeleted) {
                                    int pos = -1;
                                    for (int i = 0; i < channel.getChildrenCount(); ++i) {
                                        BaseDataNode bdn = channel.getChild(i);
                                        if (node.getId() == bdn.getId()) {
                                            pos = i;
                                            break;
                                        }
                                    }
                                    if (pos != -1) {
                                        channel.remove(pos);
                                    }
                                }
                            }
                            // The last row of the ascending query is the newest item; newLatest
                            // stays 0 when the cursor cannot move there.
                            long newLatest = 0;
                            if (cur.moveToLast()) {
                                NewsNode lastNews = FeedManager.getInstance()
                                        .convertToNews(cur, false);
                                newLatest = lastNews.getUpdateDate();
                            }

                            // Both conditions are needed, a nonzero insert count and a newest date
                            // later than the stored one; only then is the new pub date written to
                            // the feed table.
                            if (insertRet > 0) {
                                if (oldPubDate < newLatest) {
                                    hasIncoming = true;
                                    hasIncomingNews = true;
                                    channel.setPubDate(newLatest);
                                    //update feed pub date
                                    DBAccess.updateFeed(mContext, NewsTableInfo.FeedTable.CONTENT_FEEDS_URI,
                                            channel);
                                }
                            }
                        }
                        if (cur != null) {
                            cur.close();
                            cur = null;
                        }
                        // Set on every stored channel, so a refresh without new items clears an
                        // earlier flag.
                        channel.setHasNew(hasIncoming);

                        //sent the broadcast

                        Intent extra = new Intent(BROADCAST_FEED_FINISH);
                        extra.putExtra("_id", channel.getId());
                        extra.putExtra("HasNew", hasIncoming);
                        // The feed status is recorded only while getFeedStatus reports false for
                        // this channel.
                        if(!FeedManager.getInstance().getFeedStatus(channel)) {
                            FeedManager.getInstance().recordFeedStatus(channel);
                        }
                        mContext.sendBroadcast(extra);
                    } else {
                        // When not saving, every parsed item with an HTML URL is reparented to the
                        // existing channel, including ones the title and date checks above left
                        // out; result is emptied afterwards.
                        for(int i = 0; i < result.getChildrenCount(); ++i) {
                            NewsNode nd = (NewsNode)result.getChild(i);
                            if(TextUtils.isEmpty(nd.getHtmlUrl())) {
                                continue;
                            }
                            nd.setParent(channel);
                            channel.addChild(nd);
                        }
                        result.clear();
                    }
                }
            }
        }

        //send incoming broadcasts
        if (isSaving) {
            // The overall flag is recorded and broadcast only in saving mode; it is true if any
            // channel got newer news.
            FeedManager.getInstance().recordHasImcomingNews(hasIncomingNews);
            bintent = new Intent(BROADCAST_ALL_FEED_DONE);
            bintent.putExtra("Incoming", hasIncomingNews);
            mContext.sendBroadcast(bintent);
        }
    }

    /**
     * Parses the downloaded feed text with the SAX handler chosen for the feed type and stamps
     * that type on the resulting channel.
     */
    protected ChannelNode parsingContent(String newsStream, int feedType) {
        int parserType = ParseHandlerFactory.getParserType(feedType);
        ParseHandler handler = ParseHandlerFactory.getRssHandler(null, parserType);
        org.xml.sax.InputSource input = new InputSource(new StringReader(newsStream));
        ParseUtils.parse(input, handler);
        ChannelNode ch = (ChannelNode) handler.getResult();
        ch.setType(feedType);
        return ch;
    }

    /**
     * Builds the channel feed URL from the stored URL and type, downloads it and returns the
     * channel FacebookParser builds from the text.
     */
    protected ChannelNode parsingFBContent(String xmlUrl, int feedType) {
        String feedXmlUrl = FacebookParser.getChannelFeedUrl(xmlUrl, feedType);
        String newsStream = NetHelper.downloadContent(feedXmlUrl);
        ChannelNode ch = FacebookParser.parse(newsStream);
        return ch;
    }

    protected String processFbImgUrl(String oriImgUrl) {
        String newUrl = null;
        if (TextUtils.isEmpty(oriImgUrl)) {
            return newUrl;
        }
        if (oriImgUrl.startsWith("https://fbexternal-a.akamaihd.net/safe_image.php?")) {
            int sPos = oriImgUrl.indexOf("&url=");
            newUrl = oriImgUrl.substring(sPos + 5);
            try {
                newUrl = URLDecoder.decode(newUrl, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            Pattern p = Pattern.compile("^https?://fbcdn-[^/\\?&]+\\.net/[^/\\?&]+/[0-9_]+");
            Matcher m = p.matcher(oriImgUrl);
            if (m.find()) {
                m.group(0);

                String ss = oriImgUrl.replaceFirst("^https?://fbcdn-[^/\\?&]+\\.net/[^/\\?&]+/[0-9_]+",
                        "");
                String ss2 = ss.replaceFirst("[s,q,t]", "n");
                // The remainder is used as a regular expression here, so its first match anywhere
                // in the whole URL is the part replaced.
                newUrl = oriImgUrl.replaceFirst(ss, ss2);
            } else {
                newUrl = oriImgUrl;
            }
        }

        return newUrl;
    }
}
