/*
 * Builds a TagNode tree from OPML read as SAX events, rooted at mTag, which getResult returns.
 * Opening and closing opml, head and body toggle the in_ flags; an outline start inside opml and
 * body becomes a tag that turns into the current parent, or a channel attached under mCurrentTag,
 * or is skipped. Each classified outline pushes a flag onto outlineFlagList and its end pops it,
 * moving mCurrentTag back to the parent only for a tag, which keeps nesting balanced. Listeners
 * hear of each node as it is attached, and unhandled elements go to the plugins.
 */
package com.talvetra.utils.parser.pack;

import com.talvetra.utils.parser.ParseHandler;
import com.talvetra.utils.parser.model.BaseDataNode;
import com.talvetra.utils.parser.model.ChannelNode;
import com.talvetra.utils.parser.model.TagNode;

import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * OPML
 */
public class OpmlParsePack extends BaseParsePack {

    private final String KEY_OUTLINE = "outline";
    private final String KEY_OPML = "opml";
    private final String KEY_HEAD = "head";
    private final String KEY_BODY = "body";
    /**
     * Attributes are looked up by exact name, so the lowercase spelling is tried first and the
     * camel-case one second.
     */
    private final String KEY_XMLURL = "xmlurl";
    private final String KEY_XMLURL2 = "xmlUrl";
    private final String KEY_HTMLURL = "htmlurl";
    private final String KEY_HTMLURL2 = "htmlUrl";
    private final String KEY_TEXT = "text";
    private final String KEY_DATACREATE = "dateCreated";
    private final String KEY_TITLE = "title";
    private final String KEY_TYPE = "type";
    private final String KEY_TAGKEY = "tagkey";
    private final String KEY_URL = "url";

    private final String KEY_CHANNEL_VIEWMODE = "setview";
    private final String KEY_CHANNEL_PRELOAD = "setpre";
    private final String KEY_LASTUPDATETIME = "lastupdatetime";

    /**
     * Set on each opening element and cleared on the matching close; outlines count only while
     * in_opml and in_body are both true.
     */
    protected boolean in_opml = false;
    protected boolean in_head = false;
    protected boolean in_body = false;
    protected boolean in_title = false;

    /**
     * Stack entries in outlineFlagList recording what each open outline produced, so its close
     * knows whether to climb to the parent.
     */
    protected final int ADD_TAG_FLAG = 1;
    protected final int ADD_CHANNEL_FLAG = 2;
    protected final int SKIP_FLAG = 3;

    /**
     * Range for random icon ids; 0 means the 14 built-in names.
     */
    protected int mIconCount = 0;
    /**
     * Save last icon random id value.
     */
    protected int mLastIconId = -1;

    /**
     * Save flag value of add Tag or Channel.
     */
    protected ArrayList<Integer> outlineFlagList = null;

    /**
     * Save current node.
     */
    protected TagNode mCurrentTag = null;
    /**
     * Save parse result.
     */
    protected TagNode mTag = null;

    /**
     * Each is called right after a node is attached to the tree; left null, the callback is
     * skipped.
     */
    protected ParseHandler.OnAddTagListener onAddTagListener = null;
    protected ParseHandler.OnAddChannelListener onAddChannelListener = null;

    public OpmlParsePack() {
        // Java runs this class's field initializers after the base constructor, whose initialize
        // call already ran this override; the initializers reset mTag, mCurrentTag and
        // outlineFlagList to null, so this second call sets them again.
        initialize();
    }

    @Override
    public void initialize() {
        // Calling this again starts a new tree: plugins, root, current tag and flag stack are all
        // replaced.
        super.initialize();

        mTag = new TagNode();
        mCurrentTag = mTag;

        outlineFlagList = new ArrayList<Integer>();
    }

    @Override
    public String getNamespace() {
        return null;
    }

    @Override
    public void assertResult(BaseDataNode node) {

    }

    @Override
    public BaseDataNode getResult() {
        return mTag;
    }

    @Override
    public void startElemet(String namespaceURI, String localName,
            String qName, Attributes atts) {
        // Lowercasing lets OPML, Body or Outline match the lowercase keys.
        String s = localName.toLowerCase();
        if (s.equals(KEY_OPML)) {
            in_opml = true;
        } else if (s.equals(KEY_HEAD)) {
            in_head = true;
        } else if (s.equals(KEY_BODY)) {
            in_body = true;
        } else if (s.equals(KEY_OUTLINE)) {
            if (in_opml && in_body) {
                String title = atts.getValue(KEY_TITLE);
                String text = atts.getValue(KEY_TEXT);
                String type = atts.getValue(KEY_TYPE);
                // Fallback order: htmlurl then htmlUrl; xmlurl, xmlUrl, then url, so a plain url
                // attribute still marks a channel.
                String htmlURL = atts.getValue(KEY_HTMLURL);
                if(htmlURL == null) {
                    htmlURL = atts.getValue(KEY_HTMLURL2);
                }
                String xmlURL = atts.getValue(KEY_XMLURL);
                if(xmlURL == null) {
                    xmlURL = atts.getValue(KEY_XMLURL2);
                }
                String tagkey = atts.getValue(KEY_TAGKEY);
                if(xmlURL == null) {
                    xmlURL = atts.getValue(KEY_URL);
                }

                String preload = atts.getValue(KEY_CHANNEL_PRELOAD);
                int preVal = mappingPreloadValue(preload);

                String viewmode = atts.getValue(KEY_CHANNEL_VIEWMODE);
                int viewVal = mappingViewmodeValue(viewmode);

                // If outline flag is "tag".
                if ((text != null || title != null) && type == null
                        && xmlURL == null) {
                    if(title == null || title.length() == 0) {
                        title = text;
                    }
                    outlineFlagList.add(ADD_TAG_FLAG);
                    TagNode tag = new TagNode();
                    tag.setTitle(String.format("%s", title));
                    // A tagkey of " Finance " trims and lowercases to finance, index 2; a missing
                    // or unknown key gives a random id.
                    tag.setIconID(tagkeyTransfor(tagkey));
                    tag.setParent(mCurrentTag);
                    mCurrentTag.addChild(tag);

                    mCurrentTag = tag;

                    if (onAddTagListener != null) {
                        onAddTagListener.onAddTag(tag);
                    }
                }
                // If outline flag is "channel".
                else if ((text != null || title != null) && type != null
                        && xmlURL != null) {
                    if(title == null || title.length() == 0) {
                        title = text;
                    }
                    if (title != null && title.trim().length() != 0) {
                        ChannelNode channel = new ChannelNode();
                        channel.setTitle(title.trim());
                        channel.setXmlUrl(xmlURL);
                        channel.setHtmlUrl(htmlURL);
                        channel.setViewMode(viewVal);
                        channel.setPreload(preVal);

                        // An unparsable lastupdatetime still sets the date, to 0.
                        if (atts.getValue(KEY_LASTUPDATETIME) != null) {
                            long lastUpdateTime = 0;
                            try {
                                lastUpdateTime = Long.parseLong(atts
                                        .getValue(KEY_LASTUPDATETIME));
                            } catch (Exception ex) {
                            }
                            channel.setPubDate(lastUpdateTime);
                        }

                        channel.setParent(mCurrentTag);
                        mCurrentTag.addChild(channel);
                        // A parent still at icon id 255 gets a random id once it holds a channel.
                        if (mCurrentTag.getIconID() == 255) {
                            mCurrentTag.setIconID(tagkeyTransfor(null));
                        }

                        outlineFlagList.add(ADD_CHANNEL_FLAG);

                        if (onAddChannelListener != null) {
                            onAddChannelListener.onAddChannel(channel);
                        }
                    } else {
                        outlineFlagList.add(SKIP_FLAG);
                    }
                } else {
                    // Not tag or channel.
                    outlineFlagList.add(SKIP_FLAG);
                }
            }
        } else {
            // Unhandled starts reach the plugins with the lowercased local name.
            super.startElemet(namespaceURI, s, qName, atts);
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName,
            StringBuilder sb) {
        String s = localName.toLowerCase();
        if (in_opml && s.equals(KEY_OPML)) {
            in_opml = false;
        } else if (in_head && s.equals(KEY_HEAD)) {
            in_head = false;
        } else if (in_body && s.equals(KEY_BODY)) {
            in_body = false;
        } else if (s.equals(KEY_OUTLINE)) {
            // Pops the flag pushed by this outline's start; only a tag moves mCurrentTag back up,
            // since channels and skips never changed it. The stack must hold an entry for each
            // outline being closed.
            if (outlineFlagList.get(outlineFlagList.size() - 1) == ADD_TAG_FLAG) {
                mCurrentTag = (TagNode) mCurrentTag.getParent();
            } else if (outlineFlagList.get(outlineFlagList.size() - 1) == SKIP_FLAG) {

            }
            outlineFlagList.remove(outlineFlagList.size() - 1);
        } else if (in_title && s.equals(KEY_TITLE) && in_opml && in_head) {
            String opmlTitle = sb.toString().trim();
            TagNode tag = new TagNode();
            tag.setTitle(opmlTitle);
            mTag.addChild(tag);
            mCurrentTag = tag;

            if (onAddTagListener != null) {
                onAddTagListener.onAddTag(tag);
            }
            in_title = false;
        } else if (s.equals(KEY_TITLE)) {
            // Otherwise a head title names the root with the untrimmed text; a title outside head
            // is consumed and reaches no plugin.
            if (in_head) {
                mTag.setTitle(sb.toString());
            }
        } else if (s.equals(KEY_DATACREATE)) {
            if (in_head) {

            }
        } else {
            // Remaining ends go to the plugins with the lowercased name.
            super.endElement(namespaceURI, s, qName, sb);
        }
    }

    /**
     * Null, empty or non-numeric text gives -2; codes 16, 17, 18, 31, 32 and 255 map to 100, 0,
     * 300, 1000, -1 and -2, and other numbers pass through, so "40" gives 40.
     */
    private int mappingPreloadValue(String preload) {
        int ret = -2;
        if (preload != null && !preload.equals("") && preload.length() != 0) {
            int preVal = -2;
            try {
                preVal = Integer.valueOf(preload.trim());
            } catch (NumberFormatException e) {
            }
            if(preVal == 16) {
                ret = 100;
            } else if(preVal == 17) {
                ret = 0;
            } else if(preVal == 18) {
                ret = 300;
            } else if(preVal == 31) {
                ret = 1000;
            } else if(preVal == 32) {
                ret = -1;
            } else if(preVal == 255) {
                ret = -2;
            } else {
                ret = preVal;
            }
        }
        return ret;
    }

    /**
     * Swaps 0 and 1, maps 255 and unreadable text to -2, and passes other numbers through.
     */
    private int mappingViewmodeValue(String viewmode) {
        int ret = -2;
        if (viewmode != null && !viewmode.equals("") && viewmode.length() != 0) {
            int preVal = -2;
            try {
                preVal = Integer.valueOf(viewmode.trim());
            } catch (NumberFormatException e) {
            }

            if(preVal == 0) {
                ret = 1;
            } else if(preVal == 1) {
                ret = 0;
            } else if(preVal == 255) {
                ret = -2;
            } else {
                ret = preVal;
            }
        }
        return ret;
    }

    /**
     * Convert tagkey string to icon id; without a known tagkey a random id
     * different from the last one is picked.
     */
    private int tagkeyTransfor(String value) {
        int iconId = -1;
        String[] iconName = new String[] {
                "news", "auto", "finance", "technology", "games", "shopping",
                "movies", "music", "food", "sports", "lifestyles", "travel",
                "pets", "images" };
        // A known name returns its index (0 to 13) at once and leaves mLastIconId unchanged. A
        // random id is redrawn until it differs from the previous random id, unless only one id exists.
        do {
            if (value != null) {
                boolean isSet = false;
                value = value.trim().toLowerCase();
                for (int l = 0; l < iconName.length; l++) {
                    if (value.equals(iconName[l])) {
                        isSet = true;
                        iconId = l;
                        break;
                    }
                }
                if (isSet) {
                    break;
                }
            }
            if (iconId == -1) {
                int max = 14;
                if (mIconCount != 0) {
                    max = mIconCount;
                }
                // With max 14, a Math.random() of 0.9 gives 12; with mIconCount 5, ids fall in 0
                // to 4.
                iconId = (int) (Math.random() * max);
            }
            if (mLastIconId == -1 || mLastIconId != iconId || mIconCount == 1) {
                mLastIconId = iconId;
                break;
            } else {
                iconId = -1;
                continue;
            }
        } while (true);
        return iconId;
    }

    /**
     * 0 restores the range of 14. Otherwise random icon ids fall in [0, value). A value of 1 gives
     * tagkeyTransfor no second id, so it returns 0 every time.
     */
    public void setIconCount(int value) {
        mIconCount = value;
    }
}
