/*
 * Turns Graph API JSON responses into the app's feed models and builds the Graph URLs those feeds
 * are fetched from. parse(String) walks the top-level "data" array and hands each post to
 * parse(JSONObject). That method drops post types and stories it does not show, and builds an HTML
 * description with an image, linked message text, link name, caption and description. parseMe
 * turns friend, like and group lists into private ChannelNodes, and getPageSearchApiFeeds turns
 * page search results into GoogleFeedObjects. Picture URLs pass through getFbPictureUrl.
 * User-token URLs take their token from FacebookClient.getInstance(), and public channels use
 * FacebookDef.FACEBOOK_PUBLIC_TOKEN.
 */
package com.talvetra.dailyaha.social.facebook;

import android.net.Uri;
import android.text.TextUtils;

import com.talvetra.utils.DateUtils;
import com.talvetra.utils.gfs.GoogleFeedObject;
import com.talvetra.utils.parser.model.ChannelNode;
import com.talvetra.utils.parser.model.NewsNode;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookParser {
	/**
	 * Keys for the extras that parse stores on each NewsNode; getUserPicAccessUrl reads
	 * FB_EXTRA_SRC_ID back to build the sender's picture URL.
	 */
	public static final String FB_EXTRA_TYPE           = "fb_type";
	public static final String FB_EXTRA_ID             = "fb_id";
	public static final String FB_EXTRA_STATUS_TYPE    = "fb_status_type";
	public static final String FB_EXTRA_SRC_NAME       = "fb_src_name";
	public static final String FB_EXTRA_SRC_LINK       = "fb_src_link";
	public static final String FB_EXTRA_SRC_ID         = "fb_src_id";
	public static final String FB_EXTRA_PRELOAD        = "fb_preload";
	public static final String FB_EXTRA_AVATER_URL     = "fb_avater_url";

	public static final String FB_TYPE_STATUS          = "status";
	public static final String FB_TYPE_PHOTO           = "photo";
	public static final String FB_TYPE_VIDEO           = "video";
	public static final String FB_TYPE_LINK            = "link";
	
	public static final String ClientID = "YOUR_APP_ID";
	public static final String ClientSecret = "YOUR_APP_SECRET";

	public static final String HostSecureUrl = "https://www.facebook.com";

	public static final String DESCRIPTION = "description";
	public static final String CAPTION     = "caption";
	public static final String UPDATE_TIME = "created_time";
	public static final String ID          = "id";
	public static final String MESSAGE     = "message";
	public static final String STORY       = "story";
	public static final String NAME        = "name";
	public static final String PICTURE     = "picture";
	public static final String OBJECT_ID   = "object_id";
	public static final String FROM        = "from";

	public static final String TYPE         = "type";
	public static final String STATUS_TYPE  = "status_type";
	public static final String LINK         = "link";
	public static final String URL          = "url";
	public static final String DATA         = "data";
	
	public static final String SILHOUETTE     = "is_silhouette";
	
	public static final String ACTIONS        = "actions";
	
    /**
     * Returns null for every post it skips: a type other than photo, video, status or link
     * (compared ignoring case), or one of the three story cases below. Otherwise it returns a
     * filled NewsNode.
     */
    public static NewsNode parse(JSONObject news) {
    	
		String id          = news.optString(ID, "");
		JSONObject jsonObj_from = news.optJSONObject(FROM);
		String src_name    = "";
		String src_id      = "";
		if (jsonObj_from != null) {
			src_name    = jsonObj_from.optString(NAME,   "");
			src_id      = jsonObj_from.optString(ID,     "");
		}
		// optString without a default yields "" for a missing key, so trim() and the length checks
		// below do not meet null.
		String message     = news.optString(MESSAGE).trim();
		String pictureLink = news.optString(PICTURE);
		String link        = news.optString(LINK);
		String type        = news.optString(TYPE);
		String updateTime  = news.optString(UPDATE_TIME);
		String description = news.optString(DESCRIPTION, "").trim();
		String linkName    = news.optString(NAME);
		String caption     = news.optString(CAPTION);
		String story       = news.optString(STORY);
		
		// Post ids of the form "owner_post" become a post page link; any other id leaves itemLink
		// as "".
		String itemLink    = FBId2HtmlLink(id);
		String status_type = news.optString(STATUS_TYPE);
		String object_id   = news.optString(OBJECT_ID, "");
		boolean doPreload  = true;
		
		JSONArray actions  = news.optJSONArray(ACTIONS);
		
		if (actions != null) {
			JSONObject action_item = actions.optJSONObject(0);
			action_item.optString(LINK);
		}
		
		NewsNode newsNode = null;
		/*
		statuses in the format of messages (the "message" field has text) also have 
		the field "status_type": "mobile_status_update"
		In contrast, 
		statuses in the format of the added information use their own field "story"
		*/
		if (type.equalsIgnoreCase(FB_TYPE_PHOTO) || type.equalsIgnoreCase(FB_TYPE_VIDEO) 
			|| type.equalsIgnoreCase(FB_TYPE_STATUS) || type.equalsIgnoreCase(FB_TYPE_LINK)) {
			if ((story.length() > 0) && (link.indexOf(HostSecureUrl) >= 0) && (message.length() <= 0) && (caption.length() <= 0)) {
				// jump the story that in the format of the added information "XXX added a new photo." 
			} else if ((story.length() > 0 ) && (type.equalsIgnoreCase(FB_TYPE_STATUS))) {
				// jump the story type event which type is "status" but has "story" that represent like/comment event 
			} else if (status_type.equalsIgnoreCase("app_created_story")) {
				// jump the stories created by apps
			} else {
				// Shared stories are stored with FB_EXTRA_PRELOAD "0"; all others get "1".
				if ( status_type.equalsIgnoreCase("shared_story") ) {
					doPreload = false;
				}

				newsNode = new NewsNode();
				
				// A post with name "Article" from "Ann" is titled "Article", but a shared story or
				// a post without a name is titled "Ann".
				String title = (TextUtils.isEmpty(linkName) || status_type.equalsIgnoreCase("shared_story")) 
						        ? src_name 
						        : linkName;
				// getFbPictureUrl returns exactly GRAPH_PICTURE_PAT when the picture can only be
				// loaded through the Graph API, so the equals check below detects that case and
				// builds the URL from object_id and the user's token.
				String imgPath     = getFbPictureUrl(pictureLink);
				
				// the picture has to be fetched through the object id with the user's token
				if (FacebookDef.GRAPH_PICTURE_PAT.equals(imgPath)) {
					imgPath = String.format(imgPath, object_id);
					imgPath = imgPath + "?access_token=" + FacebookClient.getInstance().getAccessToken();
				}
				
				String htmlDesc    = "";
				
				if (!TextUtils.isEmpty(imgPath)) {
					htmlDesc += "<img src=\"";
					htmlDesc += TextUtils.htmlEncode(imgPath);
					htmlDesc += "\" />";
				}
				
				// The message is HTML-encoded first, so a URL's "&" is already "&amp;"; every
				// character of "&amp;" is in the URL class, so such URLs still match whole.
				String htmlMessage = TextUtils.htmlEncode(message);
				// The character class has no quotes, spaces or angle brackets, so a match ends at
				// the first such character, and the "&lt;" or "&quot;" made by htmlEncode never
				// starts a link.
				String urlPattern = "https?://[-A-Za-z0-9+&@#/%?=~_|!:,.;]*";
			    Pattern patt = Pattern.compile(urlPattern);
			    Matcher matcher = patt.matcher(htmlMessage);
			    
			    // Each URL is replaced where it was matched, so inserted anchors are never matched again.
			    StringBuffer linked = new StringBuffer();
			    // appendReplacement copies the text between matches and adds the anchor followed
			    // by a space; appendTail then adds what follows the last URL.
			    while( matcher.find() ){
			        String sOld = matcher.group();
			        if (!TextUtils.isEmpty(sOld)){

			        	if ( sOld.length() > 1) {
			        		String sNew = "<a href=\"" + sOld + "\">" + sOld + "</a>" + " ";
					        matcher.appendReplacement(linked, Matcher.quoteReplacement(sNew));
			        	}
			        }          
			    }
			    matcher.appendTail(linked);
			    htmlMessage = linked.toString();
			    
				
				// message
				htmlDesc           += "</br>";
				// Line breaks in the post become "</br>" so that the WebView keeps them.
				htmlDesc           += htmlMessage.replaceAll("\n", "</br>");
				htmlDesc           += "</br>";
				
				//NAME
				if (!TextUtils.isEmpty(linkName)) {
					// The blockquote calls doOpenExternalLink when tapped, which must be defined
					// by the page that shows this HTML.
					htmlDesc           += "<blockquote id=\"ES_FB_MSG\" onclick=\"doOpenExternalLink()\">";
					htmlDesc += TextUtils.htmlEncode(linkName);
					htmlDesc           += "</br>";
				}
				
				if (!TextUtils.isEmpty(caption)) {
					htmlDesc           += TextUtils.htmlEncode(caption);
				}
				
				// description
				if (!TextUtils.isEmpty(description)) {
					htmlDesc           += "</br>";
					htmlDesc           += TextUtils.htmlEncode(description);
				} else {
					htmlDesc += "</blockquote>";
				}
				
				// The date helper's result is divided by 1000, and the fraction is dropped.
				long updateDate    = DateUtils.facebookDateStringToMillis(updateTime)/1000;
				
				String urlList = "";
				
				newsNode.setTitle(title);
				newsNode.setDesc(htmlDesc);
				
				// The extra description keeps the raw message and description, not the
				// HTML-encoded text, joined by a newline.
				urlList    = message + '\n' + description;
				
				newsNode.setExtraDesc(urlList);
				newsNode.setImgPath(imgPath);
				newsNode.setHtmlUrl(itemLink);
				newsNode.setUpdateDate(updateDate);
				
				newsNode.putExtra(FB_EXTRA_TYPE, type);
				newsNode.putExtra(FB_EXTRA_ID, id);
				newsNode.putExtra(FB_EXTRA_PRELOAD, (doPreload) ? "1" : "0");

				// These extras are set only when non-empty, so a reader gets whatever getExtra
				// gives for a key that was never set.
				if ( !TextUtils.isEmpty(src_name) ) {
					newsNode.putExtra(FB_EXTRA_SRC_NAME, src_name);
				}
				if ( !TextUtils.isEmpty(link) ) {
					newsNode.putExtra(FB_EXTRA_SRC_LINK, link);
				}
				if ( !TextUtils.isEmpty(src_id)  ) {
					newsNode.putExtra(FB_EXTRA_SRC_ID, src_id);
				}
				if ( !TextUtils.isEmpty(status_type) ) {
					newsNode.putExtra(FB_EXTRA_STATUS_TYPE, status_type);
				}
			}
		}
		
		return newsNode;
    }
	
    /**
     * Returns null when "data" is missing or empty or any JSON error occurs, including an array
     * element that is not an object. If every post is skipped, the result is an empty ChannelNode
     * rather than null.
     */
    public static ChannelNode parse(String jsonString) {
		
    	ChannelNode rootNode = new ChannelNode();
		
		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			JSONArray dataObj = jsonObj.optJSONArray(DATA);
			if ( dataObj == null || dataObj.length() == 0) {
				rootNode = null;
			} else {
				for ( int i = 0; i < dataObj.length(); ++i ) {
					JSONObject oneObj = dataObj.getJSONObject(i);
					NewsNode oneNode = parse(oneObj);
					if ( oneNode != null ) {
						oneNode.setParent(rootNode);
						rootNode.addChild(oneNode);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			rootNode = null;
		}
		
		return rootNode;
    }

    // Reads the picture URL out of a picture JSON response
    public static String parsePicPath(String jsonString) {
		String result = "";
		
		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			JSONObject dataObj = jsonObj.optJSONObject(DATA);
			if ( dataObj != null ) {
				result = dataObj.optString(URL, "");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
    }
    
	public static String getUserPicAccessUrl(NewsNode newsNode) {
		String result = null;
		if ( newsNode != null ) {
			String fromID = newsNode.getExtra(FacebookParser.FB_EXTRA_SRC_ID);
			if (!TextUtils.isEmpty(fromID) ) {
				result = String.format(FacebookDef.GRAPH_PICTURE_PAT, fromID);
			}
		}
		return result;
	}
	
	// private channels use the user's token, the others the public token
    public static String getChannelFeedUrl(String url, int ct_type) {
    	String result = null;
    	if ( url.startsWith(FacebookDef.GRAPH_ME_HOME) ) {
    		result = url + "?access_token=" + FacebookClient.getInstance().getAccessToken() + "&limit=20";
    	} else {
    		String id = findFBId(url);
    		if ( ct_type == FacebookDef.FACEBOOK_TYPE_PRIVACY ) {
		    	result = "https://graph.facebook.com/" + id + "/feed?access_token=" 
    				+ FacebookClient.getInstance().getAccessToken()
		    		+ "&limit=40";
    		} else {
    			result = "https://graph.facebook.com/" + id + "/feed?access_token=" 
    				+ FacebookDef.FACEBOOK_PUBLIC_TOKEN
    				+ "&limit=40";
    		}

    	}
    	return result;
    }


	////////////////////////////////////////////////////////////////////////
	//                   FB URL Methods
	////////////////////////////////////////////////////////////////////////
	
	public static String getFirstUrl(String message) {
		String urlPattern = "https?://[-A-Za-z0-9+&@#/%?=~_|!:,.;]*";
	    Pattern patt = Pattern.compile(urlPattern);
	    Matcher matcher = patt.matcher(message);
	    
	    String url = "";
	    
	    while( matcher.find() ){
	        url = message.substring(matcher.start(), matcher.end());
	        if (!TextUtils.isEmpty(url)){

	        	if ( url.length() > 1) {
	        		break;
	        	}
	        }          
	    }
	    
		return url;
	}
	
	static String getFbPictureUrl(String imgPath) {
			
		if (!TextUtils.isEmpty(imgPath)) {
			
			// Samples:
			//   fb photo -- http://...safe_image.php?d=...&url=..icon.icon.jpg
			//   fb event -- http://...safe_image.php?d=...&url=http://.../rsrc.php/...gif
			
			String oldStyleUrl  = "url=";
			int nUrl            = imgPath.indexOf(oldStyleUrl);
			
			if (nUrl != -1) {
				imgPath = imgPath.substring(nUrl + oldStyleUrl.length());
		    	try {
					imgPath = URLDecoder.decode(imgPath, "UTF-8");
					
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else {
				Pattern pattern   = Pattern.compile(FacebookDef.RE_PICTURE_PATTERN1);
				Matcher matcher   = pattern.matcher(imgPath);
				
				if (matcher.matches()) {
					// drop the size segment, e.g. ".../p425x425/..._n.jpg"
					imgPath = imgPath.replaceFirst(FacebookDef.RE_PICTURE_REPLACE_PATTERN1, "/");
				} else {
					pattern         = Pattern.compile(FacebookDef.RE_PICTURE_PATTERN2);
					matcher         = pattern.matcher(imgPath);					
					if (matcher.matches()) {
						imgPath = FacebookDef.GRAPH_PICTURE_PAT;
					}
				}
			}
		}

		return imgPath;
	}
	
	/**
	 * Returns the text up to its first newline; a newline at index 0, or no newline at all,
	 * returns the whole text.
	 */
	static String getFBTitle(String text) {
		int find = 0;
		find = text.indexOf('\n');
		if ( find > 0 ) {
			return text.substring(0, find);
		} else {
			return text;
		}
	}

	static String FBId2HtmlLink(String strId) {
		String htmlLink = "";
		
		if(strId.length() > 0){
			String[] arryStrId = strId.split("_");
			if((arryStrId.length == 2) && (!"0".equals(arryStrId[0]))){
				htmlLink = "https://www.facebook.com/" + arryStrId[0] + "/posts/" + arryStrId[1];
				
			}
		}
		
		return htmlLink;
	} 
	
    /**
     * parseMe(JSONObject) never returns null, so every element is added. The whole list is null
     * for missing or empty "data" or for any JSON error.
     */
    public static List<ChannelNode> parseMe(String jsonString) {
		
    	List<ChannelNode> vector = new ArrayList<ChannelNode>();
		
		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			JSONArray dataObj = jsonObj.optJSONArray(DATA);
			if ( dataObj == null || dataObj.length() == 0 ) {
				vector = null;
			} else {
				for ( int i = 0; i < dataObj.length(); ++i ) {
					JSONObject oneObj = dataObj.getJSONObject(i);
					ChannelNode oneNode = parseMe(oneObj);
					if ( oneNode != null ) {
						vector.add(oneNode);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			vector = null;
		}
		
		return vector;
    }
    
    /**
     * Builds a private channel whose description holds the object's id and whose feed URL is its
     * profile link, or the Graph object URL when there is no link.
     */
    public static ChannelNode parseMe(JSONObject jsonObj) {
    	String ctitle = "";
        String cdescription = "";
        String clink = "";
    	
		String id = jsonObj.optString("id");
		cdescription = id;
		String Name = jsonObj.optString("name");
		ctitle = Name;
    	
		clink = jsonObj.optString("link");
		
		String sourceImg = "";
		JSONObject picObj;
		try {
			picObj = jsonObj.optJSONObject("picture");
			// getJSONObject throws when "picture" lacks "data", and that error is caught, leaving
			// sourceImg as "".
			JSONObject dataObj = (picObj == null) ? null : picObj.getJSONObject("data");
			if ( dataObj != null ) {
				sourceImg = dataObj.optString(URL, "");
				// The URL is read first, so if getBoolean throws because "is_silhouette" is
				// missing, the picture URL is already kept.
				dataObj.getBoolean(SILHOUETTE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if ( clink.length() <= 0 ) {
			clink = "https://graph.facebook.com/" + id;
		}
		
		ChannelNode channel = new ChannelNode();
		channel.setTitle(ctitle);
		channel.setDesc(cdescription);
		channel.putExtra("sourceImg", sourceImg);
		channel.setXmlUrl(clink);
		channel.setType(FacebookDef.FACEBOOK_TYPE_PRIVACY);
		
        return channel;
    }

    public static List<GoogleFeedObject> getPageSearchApiFeeds(JSONObject jsonObj) {
    	List<GoogleFeedObject> feeds = new ArrayList<GoogleFeedObject>();
		
		JSONArray responseData = jsonObj.optJSONArray("data");
		
		if ( responseData != null ) {
			for ( int i = 0; i < responseData.length(); ++i ) {
				JSONObject oneObj = responseData.optJSONObject(i);
				
				boolean bIsComPage = oneObj.optBoolean("is_community_page");
				if ( !bIsComPage) {
					String htmlUrl = oneObj.optString("page_url");
					
		       	    String username = oneObj.optString("username");
		       	    String id;
		       	    if ( !TextUtils.isEmpty(username) ) {
		       	    	id = username;
		       	    } else {
		       	    	int pos = htmlUrl.lastIndexOf('/');
		       	    	id = htmlUrl.substring(pos + 1);
		       	    }
		       	    String xmlUrl = String.format(FacebookDef.GRAPH_OBJ_ID, id);
		       	    String title = oneObj.optString("name");
					
					GoogleFeedObject oneItem = new GoogleFeedObject();
					oneItem.title   = title;
					oneItem.xmlURL = xmlUrl;
					feeds.add(oneItem);
				}
			}
		}
		return feeds;
    }
    
    public static String findFBId(String url) { 
    	if (!url.contains("facebook.com/")) return null;
    	
    	Uri uri = Uri.parse(url);
		if (url.contains("facebook.com/profile.php")) {
			return uri.getQueryParameter("id");
		} else {
			return uri.getLastPathSegment();
		}
    }
    
}
