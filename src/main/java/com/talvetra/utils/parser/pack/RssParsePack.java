/*
 * Turns SAX callbacks for an RSS or Atom feed into one ChannelNode holding one NewsNode per item
 * or entry. startElemet lowercases each local name and raises an in-flag for the element being
 * entered, using inItem and inImage to tell channel fields from item fields. endElement then reads
 * the trimmed text collected for that element, writes it onto mChannel or into the mItem buffers,
 * and clears the flag. When an item or entry closes, the buffers become a NewsNode that is
 * attached to the channel, passed through the plugins and the listeners, and the buffers are reset
 * for the next item. Both callbacks hand the lowercased tag on to the base class after their own
 * work, and getResult returns the channel built so far.
 */
package com.talvetra.utils.parser.pack;

import android.text.TextUtils;

import com.talvetra.utils.FeedDateTime;
import com.talvetra.utils.parser.ParseHandler;
import com.talvetra.utils.parser.model.BaseDataNode;
import com.talvetra.utils.parser.model.ChannelNode;
import com.talvetra.utils.parser.model.NewsNode;
import com.talvetra.utils.parser.plugins.IParsePlugin;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class RssParsePack extends BaseParsePack{

    /**
     * Channel being filled; created in initialize and returned by getResult, so every item of one
     * parse is added under this same node.
     */
    private ChannelNode mChannel;
    
    /**
     * Element keys are lowercase because they are compared with the lowercased local name, so
     * "pubDate" and "PUBDATE" both match KEY_PUBDATE; KEY_REL, KEY_HREF and KEY_TYPE are looked up
     * as attribute names instead.
     */
    private final String KEY_REL = "rel";
    private final String KEY_TITLE = "title";
    private final String KEY_LINK = "link";
    private final String KEY_DESC = "description";
    private final String KEY_SUBTITLE = "subtitle";
    private final String KEY_SUMMARY = "summary";
    private final String KEY_PUBDATE = "pubdate";
    private final String KEY_UPDATED = "updated";
    private final String KEY_MODIFIED = "modified";
    private final String KEY_ISSUED = "issued";
    private final String KEY_LASTBUILDDATE = "lastbuilddate";
    private final String KEY_LASTUPDATETIME = "lastupdatetime";
    private final String KEY_DATE = "date";
    private final String KEY_IMAGE = "image";
    private final String KEY_LOGO = "logo";
    private final String KEY_HREF = "href";
    private final String KEY_URL = "url";
    private final String KEY_ITEM = "item";
    private final String KEY_ENTRY = "entry";
    private final String KEY_CONTENT = "content";
    private final String KEY_AUTHOR = "author";
    private final String KEY_CHANNEL_FILEPATH = "channel_filepath";
    private final String KEY_CHANNEL = "channel";
    private final String KEY_GUID = "guid";
    private final String KEY_TYPE = "type";
    private final String KEY_ENCODED = "encoded";
    

    // whether the current partial is rss/channel/title or rss/channel/item/title
    private boolean inTitle = false;
    /**
     * Each in-flag is raised in startElemet and lowered in endElement when the matching tag
     * closes, so text is only assigned while the right element is open.
     */
    private boolean inLink = false;
    private boolean inDesc = false;
    private boolean inPubDate = false;
    private boolean inLastUpdateTime = false;
    /**
     * While inImage is set, the title, link and description branches meant for the channel are
     * skipped, so an image block's own title or link cannot overwrite channel fields.
     */
    private boolean inImage = false;
    private boolean inUrl = false;
    /**
     * Set when an item or entry starts and cleared only when that element ends; it decides whether
     * a tag is stored on the channel or in the item buffers.
     */
    private boolean inItem = false;
    private boolean inContent = false;
    private boolean inCatagory = false;
    private boolean inAuthor = false;
    private boolean inChannelFilePath = false;
    private boolean inGuid = false;
    private boolean inFavIconUrl = false;
    private boolean inEncoded = false;
    
    /**
     * Per-item buffers, filled while inItem is set and turned into a NewsNode when the item ends;
     * they are nulled afterwards so values do not carry into the next item.
     */
    private String mItemTitle = null;
    private String mItemLink = null;
    private String mItemDesc = null;
    private String mItemCatagory = null;
    /**
     * Dates are kept as decimal strings of the long from parseDateTime and turned back into a long
     * with Long.valueOf when the item is built.
     */
    private String mItemPubDate = null;
    private String mItemLastUpdateTime = null;
    private String mItemGuid = null;
    private String mItunesAuthor = null;
    private String mItemImgPath = null;
    

    /**
     * Both listeners are optional and only called when non-null; the channel listener is called
     * once per finished item, not once per feed.
     */
    private ParseHandler.OnAddChannelListener onAddChannelListener = null;
    private ParseHandler.OnAddItemListener onAddItemListener = null;
    
    /**
     * Builds the channel at once so mChannel is non-null before the first callback arrives.
     */
    public RssParsePack() {
    	initialize();
	}
	
    @Override
    public void initialize() {
    	// Only the channel is replaced here; the in-flags and item buffers keep whatever values
    	// they had.
    	super.initialize();
        mChannel = new ChannelNode();
    }
    
	@Override
	public String getNamespace() {
		return null;
	}

	@Override
	public void startElemet(String namespaceURI, String localName, String qName,
			Attributes atts) {
		// Lowercasing makes every tag test below case-insensitive, and this lowercase form is also
		// what the base class receives.
		String localTag = localName.toLowerCase();
        // Item and entry starts only set inItem; every other tag goes first through the
        // channel-level branches (outside items and images) and then, in the final else, through
        // the item-level branches.
        if (!localTag.equals(KEY_ITEM) && !localTag.equals(KEY_ENTRY)) { // if not
            // item
            if (localTag.equals(KEY_TITLE)) {
                inTitle = true;
            } else if (localTag.equals(KEY_TITLE)) {
                inTitle = true;
            } else if (localTag.equals(KEY_LINK) && !inImage && !inItem) { // and
                                                                     // not in image
                inLink = true; // set link flag
                // A namespaced link carries its target in href, so it fills the channel URL here;
                // a link without namespace is read from its text in endElement instead. Only an
                // empty channel URL is filled, so the first value wins.
                if (namespaceURI.length() != 0 && atts.getValue(KEY_HREF) != null) {
                    if (mChannel != null && (mChannel.getHtmlUrl() == null || mChannel.getHtmlUrl().length() == 0))
                        mChannel.setHtmlUrl(atts.getValue(KEY_HREF));
                }
            } else if ((localTag.equals(KEY_DESC) && !inImage && !inItem)
                    || (localTag.equals(KEY_SUBTITLE) && !inImage && !inItem)) {
                // description and subtitle both feed the channel description.
                inDesc = true;
            } else if (localTag.equals(KEY_PUBDATE) && !inImage && !inItem) {
                inPubDate = true;
            } else if ((localTag.equals(KEY_LASTBUILDDATE) && !inImage && !inItem)
                    || (localTag.equals(KEY_LASTUPDATETIME) && !inImage && !inItem)
                    || (localTag.equals(KEY_DATE) && !inImage && !inItem)
                    || ((localTag.equals(KEY_UPDATED) || localTag.equals(KEY_MODIFIED)) && !inImage && !inItem)) {
                // Any of these tags marks a channel date; endElement uses it only while the
                // channel has no date stored yet.
                inLastUpdateTime = true;
            } else if (namespaceURI.equals("")
                    && (localTag.equals(KEY_IMAGE) || localTag.equals(KEY_LOGO))) {
                // Only elements with an empty namespace URI open an image block, so a namespaced
                // image or logo leaves inImage false.
                inImage = true;
            }
            else if (localTag.equals(KEY_URL)) {
                inUrl = true;
            } else if (localTag.equals(KEY_AUTHOR)) {
                inAuthor = true;
            } else if (localTag.equals(KEY_CHANNEL_FILEPATH)) {
                inChannelFilePath = true;
            } else {
                // Item links that carry their target in href are taken here; text-only links are
                // handled when the element ends.
                if (localTag.equals(KEY_LINK) && !inImage && inItem) { // if link is in item
                                                               // tag
                    inLink = true;
                    if (atts.getValue(KEY_HREF) != null) {
                        // The href replaces mItemLink when none is stored or when rel is absent or
                        // "alternate", so a later rel="enclosure" link keeps the earlier page
                        // link, while a later alternate link overwrites it.
                        if (mItemLink == null
                                || mItemLink.length() == 0
                                || (atts.getValue(KEY_REL) == null || atts
                                        .getValue(KEY_REL).equalsIgnoreCase("alternate"))) {
                            mItemLink = atts.getValue(KEY_HREF);
                        }
                        // The image path takes the first href whose rel is absent or "enclosure",
                        // or whose type is absent or "image/jpeg"; because a missing type
                        // qualifies, an alternate link with no type attribute also fills it.
                        if ((mItemImgPath == null || mItemImgPath.length() == 0)
                                && (atts.getValue(KEY_REL) == null
                                || atts.getValue(KEY_REL).equalsIgnoreCase("enclosure") || atts
                                    .getValue(KEY_TYPE) == null || atts.getValue(KEY_TYPE)
                                .equalsIgnoreCase("image/jpeg"))) {
                            mItemImgPath = atts.getValue(KEY_HREF);
                        }
                    }
                }
                else if ((localTag.equals(KEY_DESC) && !inImage && inItem)
                        || (localTag.equals(KEY_SUMMARY) && !inImage && inItem)) {
                    //  ATOM里用summary表示description
                    inDesc = true;
                } else if (localTag.equals(KEY_PUBDATE) && !inImage && inItem) {
                    inPubDate = true;
                } else if ((localTag.equals(KEY_LASTBUILDDATE) && !inImage && inItem)
                        || (localTag.equals(KEY_LASTUPDATETIME) && !inImage && inItem)
                        || (localTag.equals(KEY_DATE) && !inImage && inItem)
                        || ((localTag.equals(KEY_UPDATED) || localTag.equals(KEY_MODIFIED)) && !inImage && inItem)) {
                    inLastUpdateTime = true;
                } else if (localTag.equals(KEY_CONTENT) && !inImage && inItem) {
                    // content only becomes the item description when no description or summary
                    // text was stored before it closes.
                    inContent = true;
                } else if (localTag.equals(KEY_ENCODED) && qName.equals("content:encoded") && !inImage && inItem) {
                    // <content:encoded>全部内容,HTML格式</content:encoded>
                    inEncoded = true;
                } else if (localTag.equals(KEY_LINK) && inImage && inItem) {
                    // link inside an <image> element
                    inLink = true;

                }
                else if (localTag.equals(KEY_GUID) && inItem) {
                    // guid is tracked only inside items; a channel-level guid raises no flag.
                    inGuid = true;

                }
            }
			                    	
        } else {
            // if here, then we're in item mode
            inItem = true;
        }
        // The base class runs after the flags are set and receives the lowercased tag rather than
        // the original localName.
        super.startElemet(namespaceURI, localTag, qName, atts);
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName,
			StringBuilder currentText) {
		String localTag = localName.toLowerCase();
		// Text is trimmed once here, so the further trim calls below do not change it.
		String mText = currentText.toString().trim();
        // The channel title keeps its first non-empty value; item titles cannot reach it because
        // this branch needs inItem to be false.
        if (inTitle && localTag.equals(KEY_TITLE) && !inImage && !inItem) {
            if (mChannel != null && (mChannel.getTitle() == null || mChannel.getTitle().length() == 0))
                mChannel.setTitle(mText.trim());
            inTitle = false;
        } else if (inLink && localTag.equals(KEY_LINK) && !inImage && !inItem) {
            // Only a link without namespace is read from its text; namespaced channel links were
            // taken from href in startElemet.
            if (namespaceURI.length() == 0 && mChannel != null &&
            		(mChannel.getHtmlUrl() == null || mChannel.getHtmlUrl().length() == 0))
                mChannel.setHtmlUrl(mText.trim());
            inLink = false;
        } else if (((inDesc && localTag.equals(KEY_DESC) && !inImage && !inItem) || (inDesc
                && localTag.equals(KEY_SUBTITLE) && !inImage
                && !inItem))) {
            if (mChannel != null && (mChannel.getDesc() == null || mChannel.getDesc().length() == 0))
                mChannel.setDesc(mText.trim());
            inDesc = false;
        }
        else if (inPubDate && localTag.equals(KEY_PUBDATE) && !inImage && !inItem) {
            if (mChannel != null) {
                // First date wins: whichever of pubDate or the update-time tags closes first sets
                // the channel date, and later ones are skipped because getPubDate is no longer 0.
                if (mChannel.getPubDate() == 0) // only if pubdate is not already parsed
                    mChannel.setPubDate(parseDateTime(mText.trim()));
            }
            inPubDate = false;
        } else if ((inLastUpdateTime && localTag.equals(KEY_LASTBUILDDATE) && !inImage && !inItem)
                || (inLastUpdateTime && localTag.equals(KEY_LASTUPDATETIME) && !inImage && !inItem)
                || (inLastUpdateTime && localTag.equals(KEY_DATE) && !inImage && !inItem)
                || (inLastUpdateTime && (localTag.equals(KEY_UPDATED) || localTag.equals(KEY_MODIFIED)) && !inImage && !inItem)) {
            if (mChannel != null && mChannel.getPubDate() == 0)
                // only if pubdate is not already
                // parsed
                mChannel.setPubDate(parseDateTime(mText.trim()));
            inLastUpdateTime = false;
        } else if ( inAuthor && localTag.equals(KEY_AUTHOR) && !inImage && !inItem) {
            // Channel author and file path text is not stored; only the flags are cleared.
            inAuthor = false;
        } else if (inChannelFilePath && localTag.equals(KEY_CHANNEL_FILEPATH) && !inImage && !inItem) {
            inChannelFilePath = false;
        }
        else if (localTag.equals(KEY_CHANNEL)) {
            // if here, then we've reached end of channel
            if (mChannel != null) {
                // Runs only on a closing channel tag; a channel that gave no usable date gets the
                // current time here.
                if (mChannel.getPubDate() == 0)
                    // if here then no pubdate was supplied in
                    // feed - so make one from current time
                    mChannel.setPubDate(FeedDateTime.getCurrentTime());
                if (mChannel.getPubDate() == 0)
                    // if here then no pubdate was supplied in
                    // feed - so make one from current time
                    mChannel.setPubDate(FeedDateTime.getCurrentTime());
            }
        } else if (inImage && localTag.equals(KEY_IMAGE) || (inImage && localTag.equals(KEY_LOGO))) {
            // Closing image or logo lets channel-level title, link and description branches apply
            // again.
            inImage = false;
        } else if (inTitle && localTag.equals(KEY_TITLE) && inImage && !inItem) {
            inTitle = false;
        } else if (inLink && localTag.equals(KEY_LINK) && inImage && !inItem) {
            inLink = false;
        } else if (inUrl && localTag.equals(KEY_URL) && inImage && !inItem) {
            inUrl = false;
        } else if ((inItem && localTag.equals(KEY_ITEM)) || (localTag.equals(KEY_ENTRY))) {
            // if here we have exited the item/entry tag - and should add
            // the item to the object
            if (mChannel != null) {
            	if (onAddChannelListener != null){
            		// The channel listener sees the channel before this item is added to it.
            		onAddChannelListener.onAddChannel(mChannel);
            	}
                NewsNode newsItem = new NewsNode();
                mChannel.addChild(newsItem);
                newsItem.setParent(mChannel);
                newsItem.setTitle(mItemTitle);
                // The item author is taken from the channel title, not from the author text
                // collected for the item.
                newsItem.setAuthor(mChannel.getTitle());
                // FIXME: Hack for Google NEWS article's link
                // url
                if (mItemLink != null && mItemLink.startsWith("http://news.google.com/news/url")) {
                    String linkHead = "http://news.google.com/news/url";
                    String linkUrl = mItemLink.replace(linkHead, "");
                    int j = linkUrl.indexOf("&url=");
                    // Without "&url=" the link is left as it was.
                    if (j != -1) {
                        linkUrl = linkUrl.substring(j + 5);
                        mItemLink = linkUrl;
                    }
                }
                newsItem.setHtmlUrl(mItemLink);
                newsItem.setDesc(mItemDesc);
                // 首先检查是不是youtube的视频链接, 如果是,则获取视频截图
                String re1 = "^https?://www\\.youtube\\.com/watch\\?v=[^/\\?&]+";
                Pattern p = Pattern.compile(re1);
                Matcher m = p.matcher(mItemLink == null ? "" : mItemLink);
                // A watch link with "v=abc123&t=5" matches up to "abc123", since the ID stops at
                // '/', '?' or '&'; stripping the prefix gives ID "abc123", and the thumbnail URL
                // replaces any image path taken from link attributes.
                if (m.find()) {
                    String youtubeFullUrl = m.group(0).toString();
                    String youtubeVideoID = youtubeFullUrl.replaceFirst("^https?://www\\.youtube\\.com/watch\\?v=", "");
                    if (!TextUtils.isEmpty(youtubeVideoID))
                        mItemImgPath = String.format("http://i.ytimg.com/vi/%1$s/hqdefault.jpg", youtubeVideoID);
                }
                // FIXME: Hack for Flickr's medium image urls
                if (!TextUtils.isEmpty(mItemImgPath)) {
                    String flickrRe = "^https?://[^/]*static\\.?flickr[^/]*/[^/]*/[^_]*_[^_]*(_[stmzb])?\\.";
                    Pattern flickrPattern = Pattern.compile(flickrRe);
                    // For an image ending "/12/345_abc_m.jpg", the first replace drops everything
                    // up to the last '/', leaving "345_abc_m.jpg"; the second drops "_m.jpg",
                    // leaving base "345_abc"; the final replace turns "345_abc_m." into
                    // "345_abc_n.", giving ".../12/345_abc_n.jpg".
                    if (flickrPattern.matcher(mItemImgPath).find()) {
                        String flickrImgUrnName = mItemImgPath.replaceFirst("https?://([^/]*/){1,}", "");
                        flickrImgUrnName = flickrImgUrnName.replaceFirst("(_[stmzb])?\\.[^/]*", "");
                        // The base name is placed into the pattern, so only that name followed by
                        // an optional size suffix and a dot is rewritten.
                        mItemImgPath = mItemImgPath.replaceFirst(flickrImgUrnName + "(_[stmzb])?\\.", flickrImgUrnName + "_n.");
                    }
                }
                newsItem.setImgPath(mItemImgPath);

                if (mItunesAuthor != null && mItunesAuthor.length() != 0) {
                }
                // An empty guid is not copied, so the item keeps whatever guid NewsNode starts
                // with.
                if (mItemGuid != null && mItemGuid.length() != 0)
                    newsItem.setGuid(mItemGuid);
                // prefer the last update time, then the pub date, then the current time
                if (mItemLastUpdateTime != null && mItemLastUpdateTime.length() != 0)
                    newsItem.setUpdateDate(Long.valueOf(mItemLastUpdateTime));
                else if (mItemPubDate != null)
                    newsItem.setUpdateDate(Long.valueOf(mItemPubDate));
                else { // if no date was given
                    // The current time is written to mItemPubDate before use, though the buffer is
                    // nulled once the item is done.
                    mItemPubDate = String.valueOf(FeedDateTime.getCurrentTime());
                    newsItem.setUpdateDate(Long.valueOf(mItemPubDate));
                }

				// plugins is inherited from the base class; each plugin sees the finished item
				// before the item listener does.
				for (IParsePlugin pluginItem : plugins) {
					pluginItem.assertResult(newsItem);
				}
                if (onAddItemListener != null){
                	onAddItemListener.onAddNews(newsItem);
                }
            }
            // initialize all cleared fields to null
            mItemTitle = null;
            mItemLink = null;
            mItemDesc = null;
            mItemPubDate = null;
            mItemLastUpdateTime = null;
            mItemGuid = null;
            mItunesAuthor = null;
            mItemImgPath = null;

            // The text buffer is emptied before super.endElement, so the base class sees an empty
            // buffer for every item or entry end.
            currentText.setLength(0);
            inItem = false; // we've now exited the item so set flag to false
        } else if (inTitle && localTag.equals(KEY_TITLE) && !inImage && inItem) {
            // set tempname to item title, but only if it
            // is not blank
            if (mItemTitle == null || mItemTitle.length() == 0)
                mItemTitle = mText.trim();
            inTitle = false;
        } else if (inLink && localTag.equals(KEY_LINK) && !inImage && inItem) { // if we are in link
            // A text link is used only if no href link was stored; if it does not parse as a URL
            // it is treated as relative.
            if (mItemLink == null || mItemLink.length() == 0) { // if link  not
                // set yet
                mItemLink = mText.trim();
                try {
                    new URL(mItemLink);
                } catch (Exception e1) {
                    // Resolution tries the channel XML URL first, then the HTML URL; a null or
                    // unparseable one makes new URL throw. For link text "post/1" and an XML URL
                    // ending "/feed", the result is that URL plus "/post/1"; if neither parses,
                    // the raw text stays.
                    boolean urlGood = true;
                    String urlToCheck = mChannel.getXmlUrl();
                    try {
                        new URL(urlToCheck);
                    } catch (Exception e) {
                        urlGood = false;
                    }
                    if (!urlGood) {
                        urlGood = true;
                        urlToCheck = mChannel.getHtmlUrl();
                        try {
                            new URL(urlToCheck);
                        } catch (Exception e) {
                            urlGood = false;
                        }
                    }
                    // this link is relative, so prefix it with the
					// channel url
                    if (urlGood) {
                        // check if channel url ends in a slash
						// or not
                        if (urlToCheck.charAt(urlToCheck.length() - 1) != '/')
                            mItemLink = urlToCheck + '/' + mItemLink;
                        else
                            mItemLink = urlToCheck + mItemLink;
                    }
                }
            }
            inLink = false;
        } else if (((inDesc && localTag.equals(KEY_DESC) && !inImage && inItem) || (inDesc
                && localTag.equals(KEY_SUMMARY) && !inImage && inItem))) {
            //  ATOM里用summary表示description
            if (mItemDesc == null || mItemDesc.length() == 0)
                try {
                    mItemDesc = mText.toString().trim();
                } catch (Exception e) {
                }
            inDesc = false;
        } else if (inContent && localTag.equals(KEY_CONTENT) && !inImage && inItem) {
            // Content fills the description only when no description or summary text came first.
            if (mItemDesc == null || mItemDesc.length() == 0)
                try {
                    mItemDesc = mText.toString().trim();
                } catch (Exception e) {
                }
            inContent = false;
        } else if (inEncoded && localTag.equals(KEY_ENCODED) && qName.equals("content:encoded") && !inImage && inItem) {
            // <content:encoded>全部内容,HTML格式</content:encoded>
            mItemDesc = mText;
            inContent = false;
        } else if (inPubDate && localTag.equals(KEY_PUBDATE) && !inImage && inItem) { // if we are in pubdate
            // A date later than now is clamped to the current time; for example, an item dated a
            // day ahead is stored with the parse time.
            long pubDateW = parseDateTime(mText.toString().trim());
            pubDateW = (pubDateW > FeedDateTime.getCurrentTime() ? FeedDateTime.getCurrentTime() : pubDateW);
            mItemPubDate = String.valueOf(pubDateW);
            inPubDate = false;
        } else if ((inLastUpdateTime && localTag.equals(KEY_LASTBUILDDATE) && !inImage && inItem)
                || (inLastUpdateTime && localTag.equals(KEY_LASTUPDATETIME) && !inImage && inItem)
                || (inLastUpdateTime && localTag.equals(KEY_DATE) && !inImage && inItem)
                || (inLastUpdateTime && (localTag.equals(KEY_UPDATED) || localTag.equals(KEY_MODIFIED)) && !inImage && inItem)) { // if we are in
            // last update time
            long pubDateW = parseDateTime(mText.toString().trim());
            // Update-time tags are clamped the same way and, at item close, take priority over
            // pubDate.
            pubDateW = (pubDateW > FeedDateTime.getCurrentTime() ? FeedDateTime.getCurrentTime() : pubDateW);
            mItemLastUpdateTime = String.valueOf(pubDateW);
            inLastUpdateTime = false;
        }
        else if (inAuthor && localTag.equals(KEY_AUTHOR) && !inImage && inItem) { // if we are in item author
            // Item author text lands in mItunesAuthor; the NewsNode built at close takes the
            // channel title as author instead.
            mItunesAuthor = mText.toString().trim();
            inAuthor = false;
        } else if (inGuid && localTag.equals(KEY_GUID) && inItem) { // if we are in item guid
            // The last closing guid of the item wins.
            mItemGuid = mText.toString().trim();
            inGuid = false;
        }
		// The base class is told about every end tag, after this pack has done its own handling.
		super.endElement(namespaceURI, localTag, qName, currentText);
		
	}
	
    /**
     * Never throws: an exception or a 0 result from FeedDateTime.parseFeedDateTime both yield the
     * current time, so callers get a date instead of being left unset.
     */
    private long parseDateTime(String text) {
        // if cannot parse the date string then makes current date/time.
        try {
            long resultDateTime = FeedDateTime.parseFeedDateTime(text);
            if (resultDateTime == 0)
                resultDateTime = FeedDateTime.getCurrentTime();
            return resultDateTime;
        } catch (Exception e) {
            // if cannot parse set datetime to current time
            return FeedDateTime.getCurrentTime();
        }
    }
    
    /**
     * Registers the item listener, which is called once per finished item after all plugins ran.
     */
    public void setOnAddNewsListener(ParseHandler.OnAddItemListener onAddNewsListener) {
        this.onAddItemListener = onAddNewsListener;
    }
    
	@Override
	public void assertResult(BaseDataNode node) {
	}
	@Override
	public BaseDataNode getResult() {
		// The channel is filled in place during parsing, so calling this before the feed ends
		// returns only the items closed so far.
		return mChannel;
	}


}
