/*
 * Holds one video's metadata as strings plus two boolean flags; YouTubeGetVideoInfo fills it and
 * passes it to its Handler. Every string field starts as "", and each string setter ignores null,
 * so getters never return null and a null argument keeps the previous value. Counts and duration
 * stay as the text taken from the feed, so callers must parse them before doing arithmetic.
 */
package com.talvetra.utils.youtubeutils;

/**
 * 
 * Feed item class for YouTube
 * 
 * 
 */
public class YouTubeVideoItem {
    private String mVideoID;
    private String mPublished;
    private String mTitle;
    private String mDescription;
    private String mViewcount;
    /**
     * An item left at defaults has likes "", while the fetcher sets "0" when the feed only lacks a
     * rating; this difference tells those two cases apart.
     */
    private String mLikes;
    private String mDisLikes;
    /**
     * Holds the text of the feed's "seconds" field, e.g. "215" for a video three and a half
     * minutes long.
     */
    private String mDuration;
    private String mThumbnail;
    private boolean mHaveHD;
    private String mAuthor;
    private String mUserID;
    private boolean mCanComment;// can comment video or not

    private String mUserAvatar;
    /**
     * This is the lowercased last path segment of the author uri, not the display name kept in
     * mAuthor.
     */
    private String mUserName;

    /**
     * mCanComment starts true, so an item from a failed load still reports that commenting is
     * allowed; callers should check the load flag first.
     */
    public YouTubeVideoItem() {
        mVideoID = "";
        mPublished = "";
        mTitle = "";
        mDescription = "";
        mViewcount = "";
        mLikes = "";
        mDisLikes = "";
        mDuration = "";
        mThumbnail = "";
        mHaveHD = false;
        mAuthor = "";
        mUserID = "";
        mCanComment = true;

        mUserAvatar = "";
        mUserName = "";
    }

    public void setVideoID(String id) {
        if (id != null) {
            mVideoID = id;
        }
    }

    public String getVideoID() {
        return mVideoID;
    }

    public void setPublished(String published) {
        if (published != null) {
            mPublished = published;
        }
    }

    public String getPublished() {
        return mPublished;
    }

    public void setTitle(String title) {
        if (title != null) {
            mTitle = title;
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public void setDescription(String description) {
        if (description != null) {
            mDescription = description;
        }
    }

    public String getDescription() {
        return mDescription;
    }

    public void setViewcount(String viewcount) {
        if (viewcount != null) {
            mViewcount = viewcount;
        }
    }

    public String getViewcount() {
        return mViewcount;
    }

    public void setLikes(String likes) {
        if (likes != null) {
            mLikes = likes;
        }
    }

    public String getLikes() {
        return mLikes;
    }

    public void setDisLikes(String dislikes) {
        if (dislikes != null) {
            mDisLikes = dislikes;
        }
    }

    public String getDisLikes() {
        return mDisLikes;
    }

    public void setDuration(String duration) {
        if (duration != null) {
            mDuration = duration;
        }
    }

    public String getDuration() {
        return mDuration;
    }

    public void setThumbnail(String thumbnail) {
        if (thumbnail != null) {
            mThumbnail = thumbnail;
        }
    }

    public String getThumbnail() {
        return mThumbnail;
    }

    public void setAuthor(String author) {
        if (author != null) {
            mAuthor = author;
        }
    }

    public String getAuthor() {
        return mAuthor;
    }

    public void setUserID(String userid) {
        if (userid != null) {
            mUserID = userid;
        }
    }

    public String getUserID() {
        return mUserID;
    }

    /**
     * The boolean setters need no null guard because their parameters are primitives.
     */
    public void setHaveHD(boolean flag) {
        mHaveHD = flag;
    }

    public boolean getHaveHD() {
        return mHaveHD;
    }

    public void setCanComment(boolean flag) {
        mCanComment = flag;
    }

    public boolean getCanComment() {
        return mCanComment;
    }

    /**
     * The avatar comes from a separate request and can stay "" even when every other field loaded.
     */
    public void setUserAvatar(String avatar) {
        if (avatar != null) {
            mUserAvatar = avatar;
        }
    }

    public String getUserAvatar() {
        return mUserAvatar;
    }

    public void setUserName(String username) {
        if (username != null) {
            mUserName = username;
        }

    }

    public String getUserName() {
        return mUserName;
    }
}
