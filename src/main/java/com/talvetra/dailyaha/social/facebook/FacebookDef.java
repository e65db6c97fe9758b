/*
 * Holds the constants for talking to the Facebook Graph API: the account type, the permission
 * scope, the channel type codes, URL templates and regexes for rewriting picture URLs. Callers
 * fill the templates' %s slots in order with String.format, or append to them. FacebookParser
 * reads the picture regexes, GRAPH_PICTURE_PAT, GRAPH_OBJ_ID, GRAPH_ME_HOME, FACEBOOK_PUBLIC_TOKEN
 * and FACEBOOK_TYPE_PRIVACY. Every member is static and final, so there is no state to share.
 */
package com.talvetra.dailyaha.social.facebook;

import java.util.Arrays;
import java.util.List;

public class FacebookDef {
	public static final String FACEBOOK_ACCOUNT_TYPE                    = "com.facebook.auth.login";
	/**
	 * Joined with "|" into a single access_token value; getChannelFeedUrl in FacebookParser puts
	 * it into feed URLs for channels whose type is not FACEBOOK_TYPE_PRIVACY.
	 */
	public static final String FACEBOOK_PUBLIC_TOKEN                    = "YOUR_APP_ID" + "|" + "YOUR_APP_TOKEN";
	
    /**
     * Every type code has the 0x100 bit set, and all but FACEBOOK_TYPE add one distinct lower bit
     * from 0x001 to 0x020, so no two codes are equal. FacebookParser tags channels built by
     * parseMe with FACEBOOK_TYPE_PRIVACY and compares against it to pick the user's token.
     */
    public static final int    FACEBOOK_TYPE_PUBLIC                     = 0x110;  // public feed
    public static final int    FACEBOOK_TAG_TYPE_FRIENDS                = 0x101;  // me's friends
    public static final int    FACEBOOK_TAG_TYPE_LIKES                  = 0x102;  // me's likes
    public static final int    FACEBOOK_TYPE                            = 0x100;  // facebook type
    public static final int    FACEBOOK_TAG_TYPE_GROUP                  = 0x104;  // me's groups
    public static final int    FACEBOOK_TAG_TYPE_SUBSCR                 = 0x108;  // me's subscribes
    public static final int    FACEBOOK_TYPE_PRIVACY                    = 0x120;  // private 
    
    /**
     * Comma-separated permission list that getScope splits on ",", so no permission name may
     * itself contain a comma.
     */
    public static final String SCOPE                                    = 
    		                                            "user_status,user_likes,user_photos,user_videos,user_groups,user_friends,user_subscriptions,"  +
                                                        "friends_status,friends_likes,friends_about_me,friends_photos,friends_videos,friends_subscriptions,"  +
                                                        "read_stream,read_friendlists"; 

    /**
     * String.format inserts the query and token exactly as given, with no URL encoding, so any
     * reserved characters in them reach the URL unchanged.
     */
    public static final String NEWS_SEARCH_URL                          = "https://graph.facebook.com/search?q=%s&limit=200&access_token=%s"; 
    public static final String PAGE_SEARCH_URL                          = "https://graph.facebook.com/search?q=%s&type=page&limit=200&fields=id,name,link,picture,likes,description&access_token=%s";
    /**
     * The selected columns include is_community_page, username, page_url and name, which
     * getPageSearchApiFeeds reads; ordering by fan_count DESC puts the pages with the most fans
     * first.
     */
    public static final String PAGE_SEARCH_FQL                          = "SELECT type, username, is_community_page, about, page_id, page_url, pic_square, name, fan_count, talking_about_count, were_here_count FROM page WHERE CONTAINS(\"%s\") ORDER BY fan_count DESC";
    
    public static final String GRAPH_OBJ_ID                             = "https://graph.facebook.com/%s";
    public static final String GRAPH_PHOTO_PAT                          = "https://graph.facebook.com/%s/picture?access_token=%s&type=normal";    // Get normal photo with access token
    /**
     * getFbPictureUrl returns this exact string as a marker, and parse detects it with equals, so
     * any change here affects both; getUserPicAccessUrl also formats it with a sender id.
     */
    public static final String GRAPH_PICTURE_PAT                        = "https://graph.facebook.com/%s/picture";                                // Get default photo
    public static final String GRAPH_NORMAL_PICTURE_PAT                 = "https://graph.facebook.com/%s/picture?type=normal";                    // Get normal photo
    public static final String GRAPH_ME_FRIENDS                         = "https://graph.facebook.com/me/friends?fields=name,picture.type(large),bio,link&access_token=%s&limit=%s";   // me's all friends
    public static final String GRAPH_ME_LIKES                           = "https://graph.facebook.com/me/likes?fields=name,picture.type(large),bio,link&access_token=%s&limit=%s";      // me's all likes
    /**
     * "%1s" sets a minimum width of one, not an argument index, so the token and the limit still
     * fill the two slots in order.
     */
    public static final String GRAPH_ME_GROUPS                          = "https://graph.facebook.com/me/groups?fields=name,picture.type(square),description&access_token=%1s&limit=%s";  // me's all groups
    public static final String GRAPH_ME_SUBSCR                          = "https://graph.facebook.com/me/subscribedto?fields=name,picture.type(large),bio,link&access_token=%1s&limit=%s"; // me's all subscribes
    
    public static final String GRAPH_QUERY_ME                           = "https://graph.facebook.com/me?access_token=";
    public static final String GRAPH_QUERY_ID                           = "https://graph.facebook.com/%s?access_token=%s";
    public static final String GRAPH_QUERY_FEED                         = "https://graph.facebook.com/%s/feed?access_token=%s&limit=%s";
    public static final String GRAPH_QUERY_HOME                         = "https://graph.facebook.com/%s/home?access_token=%s&limit=%s";
    public static final String GRAPH_QUERY_PAGE                         = "https://graph.facebook.com/%s/posts?access_token=%s&limit=%s";
    public static final String GRAPH_FQL_PAT                            = "https://graph.facebook.com/fql?q=%s&access_token=%s";
    /**
     * getChannelFeedUrl tests feed URLs with startsWith against this prefix and then appends its
     * own "?access_token=" query, so the prefix carries no query of its own.
     */
    public static final String GRAPH_ME_HOME                            = "https://graph.facebook.com/me/home";
    
    public static final String HTML_LINK_PAT                            = "https://www.facebook.com/%s/posts/%s";
    public static final String EVENT_LINK_PAT                           = "https://www.facebook.com/events";
    public static final String PROFILE_LINK_PAT                         = "https://www.facebook.com/profile.php";
    
    /**
     * Matches picture URLs whose folder is a size segment such as "p425x425" and whose file name
     * is digits and underscores, one more character, then .jpg, .png or .gif, e.g.
     * ".../p425x425/12_34_n.jpg". Pattern 2 is the same shape followed by a query that contains
     * "oh=" or "oe=".
     */
    public static final String RE_PICTURE_PATTERN1       = "^https?://.*/[a-zA-Z]\\d*x\\d*/[\\d_]*.\\.(jpg|png|gif)$";
    public static final String RE_PICTURE_PATTERN2       = "^https?://.*/[a-zA-Z]\\d*x\\d*/[\\d_]*.\\.(jpg|png|gif)\\?.*(oh|oe)=.*";
    
    /**
     * Finds the first letter-digits-x-digits folder; getFbPictureUrl replaces it with "/", so
     * ".../p425x425/1_n.jpg" becomes ".../1_n.jpg".
     */
    public static final String RE_PICTURE_REPLACE_PATTERN1 = "/[a-zA-Z]\\d*x\\d*/";
    
    /**
     * Arrays.asList returns a fixed-size list backed by the split array, so callers cannot add or
     * remove entries.
     */
    public static List<String> getScope() {
    	return Arrays.asList(SCOPE.split(","));
    }
}
