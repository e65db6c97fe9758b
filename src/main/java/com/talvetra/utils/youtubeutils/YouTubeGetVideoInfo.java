/*
 * Background thread that fetches one video's metadata as JSON from the YouTube GData API, fills a
 * YouTubeVideoItem and reports back to the caller's Handler. run downloads the video entry, reads
 * each field, and makes a second request for the uploader's avatar. It then posts a
 * GET_YOUTUBE_INFO_DOWN message whose obj is a list of the node, the item, a success flag and the
 * try count. That message is also sent when the download is empty or a JSONException aborts
 * parsing, so the receiver must check the flag. The try count is passed through unchanged, so any
 * retry is decided by the receiver.
 */
package com.talvetra.utils.youtubeutils;

import android.os.Handler;
import android.os.Message;

import com.talvetra.utils.NetHelper;
import com.talvetra.utils.SocialUtil;
import com.talvetra.utils.parser.model.NewsNode;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YouTubeGetVideoInfo extends Thread {
    /**
     * This is the message "what" value the receiving Handler uses to recognise this thread's
     * result.
     */
    public static final int GET_YOUTUBE_INFO_DOWN = 1101;
    private Handler mPHandler;
    private NewsNode mNode;
    /**
     * The constructor's url argument is inserted as-is into the request path after /videos/.
     */
    private String videoID;
    private int mTryGetCount;

    /**
     * A thread built this way reports a try count of 1.
     */
    public YouTubeGetVideoInfo(Handler phandler, NewsNode node, String url) {
        mPHandler = phandler;
        mNode = node;
        videoID = url;
        mTryGetCount = 1;
    }

    public YouTubeGetVideoInfo(Handler phandler, NewsNode node, String url, int trycount) {
        mPHandler = phandler;
        mNode = node;
        videoID = url;
        mTryGetCount = trycount;
    }

    @Override
    public void run() {
        YouTubeVideoItem videoItem = null;
        // The item is created before any network work, so the message always carries a non-null
        // item, holding constructor defaults if loading fails.
        videoItem = new YouTubeVideoItem();
        boolean hasLoad = false;
        String mURL = "http://gdata.youtube.com/feeds/api/videos/" + videoID + "?alt=json&v=2.1";
        String content = NetHelper.downloadContent(mURL);
        // An empty download skips parsing entirely, and hasLoad stays false.
        if (content.length() > 0) {
            JSONObject jsonobject;
            try {
                jsonobject = new JSONObject(content);
                JSONObject entryObject = SocialUtil.getJsonObject(jsonobject, "entry");

                // get video id
                JSONObject mediagroupObject = SocialUtil.getJsonObject(entryObject, "media$group");
                JSONObject ytvideoidObject = SocialUtil.getJsonObject(mediagroupObject, "yt$videoid");
                // getString throws JSONException when a key is missing, which aborts the whole
                // parse; nothing reaches videoItem, because the setters run only after every read
                // succeeds.
                String videoId = ytvideoidObject.getString("$t");

                // get published time
                JSONObject publishedObject = SocialUtil.getJsonObject(entryObject, "published");
                String published = publishedObject.getString("$t");

                // get video title
                JSONObject titleObject = SocialUtil.getJsonObject(entryObject, "title");
                String title = titleObject.getString("$t");

                // get description
                JSONObject mediadescriptionObject = SocialUtil.getJsonObject(mediagroupObject, "media$description");
                String description = mediadescriptionObject.getString("$t");

                // get viewcount
                JSONObject ytstatisticsObject = SocialUtil.getJsonObject(entryObject, "yt$statistics");
                String viewcount = ytstatisticsObject.getString("viewCount");

                // get likes and dislikes(rating)
                String likes = "0";
                String dislikes = "0";
                if (entryObject.has("yt$rating")) {
                    JSONObject ytratingObject = SocialUtil.getJsonObject(entryObject, "yt$rating");
                    likes = ytratingObject.getString("numLikes");
                    dislikes = ytratingObject.getString("numDislikes");
                }

                // get video duration
                JSONObject ytdurationObject = SocialUtil.getJsonObject(mediagroupObject, "yt$duration");
                String duration = ytdurationObject.getString("seconds");

                // get video default thunbnail
                JSONArray mediathumbnailArray = SocialUtil.getJsonArray(mediagroupObject, "media$thumbnail");
                String thumbnail = "";
                // The first thumbnail whose yt$name is "default" wins; if none has that name, the
                // thumbnail stays "".
                for (int j = 0; j < mediathumbnailArray.length(); j++) {
                    JSONObject mediathumbnailObject = mediathumbnailArray.getJSONObject(j);
                    String thumbnailType = mediathumbnailObject.getString("yt$name");
                    if (thumbnailType.equalsIgnoreCase("default")) {
                        thumbnail = mediathumbnailObject.getString("url");
                        break;
                    }
                }

                // get have HD info
                boolean haveHD = entryObject.has("yt$hd");

                // get author info
                String author = "";
                String userID = "";
                String userName = "";
                String userAvatar = "";
                JSONArray authorArray = SocialUtil.getJsonArray(entryObject, "author");
                // Only the first author is used, and an empty author array leaves all four author
                // fields as "".
                if (authorArray.length() > 0) {
                    author = authorArray.getJSONObject(0).getJSONObject("name").getString("$t");
                    userID = authorArray.getJSONObject(0).getJSONObject("yt$userId").getString("$t");
                    String uri = authorArray.getJSONObject(0).getJSONObject("uri").getString("$t");
                    // The user name is the lowercased text after the last slash of the author uri,
                    // e.g. a uri ending in "/users/SomeUser" gives "someuser"; without a slash,
                    // lastIndexOf returns -1 and the whole uri is used.
                    userName = uri.substring(uri.lastIndexOf("/") + 1).toLowerCase();
                    // get user avatar
                    String picurl = "http://gdata.youtube.com/feeds/api/users/" + userID
                            + "?v=2.1&alt=json&fields=media:thumbnail";
                    // Second request for the avatar. Empty or bad content leaves the avatar empty
                    // and keeps every field read so far.
                    try {
                        String piccontent = NetHelper.downloadContent(picurl);
                        JSONObject picjsonobject = new JSONObject(piccontent);
                        JSONObject picObject = picjsonobject.getJSONObject("entry");
                        JSONObject mediathumbnailObject = picObject.getJSONObject("media$thumbnail");
                        userAvatar = mediathumbnailObject.getString("url");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Commenting counts as allowed unless the first "comment" access-control entry
                // says denied or moderated; any other permission, or no such entry, keeps it true.
                boolean canComment = true;
                JSONArray ytaccessControlArray = SocialUtil.getJsonArray(entryObject, "yt$accessControl");
                for (int k = 0; k < ytaccessControlArray.length(); k++) {
                    JSONObject ytaccessControlObject = ytaccessControlArray.getJSONObject(k);
                    String action = ytaccessControlObject.getString("action");
                    if (action.equalsIgnoreCase("comment")) {
                        String permission = ytaccessControlObject.getString("permission");
                        if (permission.equalsIgnoreCase("denied") || permission.equalsIgnoreCase("moderated")) {
                            canComment = false;
                        }
                        break;
                    }
                }

                // All fields are copied in one block after parsing, so the item is either fully
                // filled or left at its defaults.
                videoItem.setVideoID(videoId);
                videoItem.setPublished(published);
                videoItem.setTitle(title);
                videoItem.setDescription(description);
                videoItem.setViewcount(viewcount);
                videoItem.setLikes(likes);
                videoItem.setDisLikes(dislikes);
                videoItem.setDuration(duration);
                videoItem.setThumbnail(thumbnail);
                videoItem.setHaveHD(haveHD);
                videoItem.setAuthor(author);
                videoItem.setUserID(userID);
                videoItem.setCanComment(canComment);
                videoItem.setUserName(userName);
                videoItem.setUserAvatar(userAvatar);
                hasLoad = true;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The receiver reads the list by position: 0 is the NewsNode, 1 the item, 2 a Boolean load
        // flag, 3 an Integer try count; reordering these adds breaks it.
        ArrayList<Object> objArray = new ArrayList<Object>();
        objArray.add(mNode);
        objArray.add(videoItem);
        objArray.add(hasLoad);
        objArray.add(mTryGetCount);
        // obtainMessage sets what and obj, and sendMessage queues the message on the handler's own
        // thread, so the result is handled off this worker thread.
        Message msg = mPHandler.obtainMessage(GET_YOUTUBE_INFO_DOWN, objArray);
        mPHandler.sendMessage(msg);
    }
}
