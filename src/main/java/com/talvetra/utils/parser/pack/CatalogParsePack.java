/*
 * Builds a tree of tag and channel nodes from catalog-style OPML outlines, extending the OPML pack
 * with extra attributes stored on each node. An outline start inside opml and body becomes a tag,
 * which turns into the current parent, or a channel attached under the current tag, or it is
 * skipped; each of these three cases pushes one flag onto outlineFlagList so the inherited
 * endElement can pop it and climb back to the parent only after a tag. All other elements go to
 * the inherited handler, which keeps the opml, head and body flags this method checks. Random icon
 * ids come from tagkeyTransfor and share mLastIconId with the inherited pack.
 */
package com.talvetra.utils.parser.pack;

import com.talvetra.dailyaha.social.facebook.FacebookDef;
import com.talvetra.utils.FeedDef;
import com.talvetra.utils.parser.model.ChannelNode;
import com.talvetra.utils.parser.model.TagNode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class CatalogParsePack extends OpmlParsePack {

    /**
     * Unlike the inherited handler, tags here take no icon from a tagkey attribute, xmlUrl is read
     * only in camel case before falling back to url, and htmlUrl is read only in camel case.
     */
    @Override
    public void startElemet(String namespaceURI, String localName, String qName, Attributes atts) {
        if (localName.equalsIgnoreCase("outline")) {
            if (in_opml && in_body) {
                String title = atts.getValue("title");
                String text = atts.getValue("text");
                String type = atts.getValue("type");
                String htmlURL = atts.getValue("htmlUrl");
                String xmlURL = atts.getValue("xmlUrl");
                if (xmlURL == null) {
                    xmlURL = atts.getValue("url");
                }

                String preload = atts.getValue("setpre");
                int preVal = mappingPreloadValue(preload);

                String viewmode = atts.getValue("setview");
                int viewVal = mappingViewmodeValue(viewmode);

                String cataImg = atts.getValue("categoryImg");
                if(cataImg != null) {
                    // replaceAll swaps the suffix _s.png, so x_s.png becomes x_l.png; icons below
                    // get _m.png instead.
                    cataImg = cataImg.replaceAll("_s.png", "_l.png");
                }
                String cataIcon = atts.getValue("categoryIcon");
                if(cataIcon != null) {
                    cataIcon = cataIcon.replaceAll("_s.png", "_m.png");
                }
                String gk = atts.getValue("gk");
                String gCtrl = atts.getValue("gControl");
                String bgColor = atts.getValue("bgColor");
                String fgColor = atts.getValue("fgColor");
                String lcid = atts.getValue("lcid");

                String feedSrcType = atts.getValue("sourceType");
                // A missing sourceType stays unknown; valueOf is case sensitive, so a name that
                // does not match a constant exactly also falls back to unknown.
                FeedDef.FeedKind feedtype = FeedDef.FeedKind.unknown;
                if(feedSrcType != null) {
                    try {
                        feedtype = FeedDef.FeedKind.valueOf(feedSrcType);
                    } catch (Exception ex) {
                        feedtype = FeedDef.FeedKind.unknown;
                    }
                }

                // If outline flag is "tag".
                if ((text != null || title != null) && type == null && xmlURL == null) {
                    // An empty title falls back to text; with title="" and no text, title becomes
                    // null and String.format turns it into the string "null".
                    if(title == null || title.length() == 0) {
                        title = text;
                    }
                    outlineFlagList.add(ADD_TAG_FLAG);
                    TagNode tag = new TagNode();
                    tag.setTitle(String.format("%s", title));
                    tag.setParent(mCurrentTag);
                    // Each optional attribute is stored as an extra only when present, under the
                    // same key it was read from.
                    if(cataImg != null) {
                        tag.putExtra("categoryImg", cataImg);
                    }
                    if(cataIcon != null) {
                        tag.putExtra("categoryIcon", cataIcon);
                    }
                    if(gk != null) {
                        tag.putExtra("gk", gk);
                    }
                    if(gCtrl != null) {
                        tag.putExtra("gControl", gCtrl);
                    }
                    if(bgColor != null) {
                        tag.putExtra("bgColor", bgColor);
                    }
                    if(fgColor != null) {
                        tag.putExtra("fgColor", fgColor);
                    }
                    if(lcid != null) {
                        tag.putExtra("lcid", lcid);
                    }
                    mCurrentTag.addChild(tag);

                    // Later outlines nested in this one attach under the new tag until its end
                    // element restores the parent.
                    mCurrentTag = tag;

                    if (onAddTagListener != null) {
                        onAddTagListener.onAddTag(tag);
                    }
                }
                // If outline flag is "channel".
                else if ((text != null || title != null) && type != null && xmlURL != null) {
                    // Enum compareTo orders by declaration, so source kinds declared after
                    // facebookpage are skipped here with SKIP_FLAG.
                    if(feedtype.compareTo(FeedDef.FeedKind.facebookpage) <= 0) {

                        if(title == null || title.length() == 0) {
                            title = text;
                        }
                        // A title that is blank after trimming skips the outline, but a flag is
                        // still pushed so the end element has one to pop.
                        if (title != null && title.trim().length() != 0) {
                            ChannelNode channel = new ChannelNode();
                            channel.setTitle(title.trim());
                            channel.setXmlUrl(xmlURL);
                            channel.setHtmlUrl(htmlURL);
                            channel.setViewMode(viewVal);
                            channel.setPreload(preVal);
                            // Only facebookpage channels get the Facebook type; every other
                            // accepted kind gets -255.
                            if(feedtype == FeedDef.FeedKind.facebookpage) {
                                channel.setType(FacebookDef.FACEBOOK_TYPE);
                            } else {
                                channel.setType(-255);
                            }

                            // This class reads the camel-case lastUpdateTime attribute; an
                            // unparsable value still sets the date, to 0.
                            if (atts.getValue("lastUpdateTime") != null) {
                                long lastUpdateTime = 0;
                                try {
                                    lastUpdateTime = Long.parseLong(atts.getValue("lastUpdateTime"));
                                } catch (Exception ex) {
                                }
                                channel.setPubDate(lastUpdateTime);
                            }

                            String feedDesc = atts.getValue("description");
                            String feedSrcImg = atts.getValue("sourceImg");
                            String feedBanSize = atts.getValue("bannerSize");
                            String feedBanImg = atts.getValue("bannerImg");
                            String feedSecTmp = atts.getValue("sectionTemplate");
                            String feedCntTmp = atts.getValue("contentTemplate");
                            String feedCuration = atts.getValue("curationType");
                            String feedSetpre = atts.getValue("setpre");
                            String sourceColor = atts.getValue("sourceColor");
                            String sectionTemplate = atts.getValue("sectionTemplate");

                            // setpre is read twice: mappingPreloadValue above sets the channel's
                            // preload number, and here it becomes a PreloadType kept as an extra.
                            // Any parse or lookup failure leaves auto.
                            FeedDef.PreloadType preloadType = FeedDef.PreloadType.auto;
                            if (feedSetpre != null) {
                                try {
                                    int spType = Integer.valueOf(feedSetpre);
                                    preloadType = FeedDef.PreloadType.get(spType);
                                } catch (Exception ex) {
                                    preloadType = FeedDef.PreloadType.auto;
                                }
                            }

                            // A feed url matching this start-anchored pattern, over http or https,
                            // forces disable whatever setpre said; a url with the same path on
                            // another host keeps the setpre result.
                            if (xmlURL != null) {
                                Pattern p = Pattern.compile("^https?://www\\.newsreader\\.example/feed/");
                                Matcher m = p.matcher(xmlURL);
                                if(m.find()) {
                                    preloadType = FeedDef.PreloadType.disable;
                                }
                            }

                            // Stored as the enum's number in text form, so every channel built
                            // here carries it, including when setpre was absent.
                            channel.putExtra("setpre", "" + preloadType.getValue());
                            if(feedSrcType != null) {
                                channel.putExtra("sourceType", feedSrcType);
                            }
                            if (feedDesc != null) {
                                channel.setDesc(feedDesc);
                            }
                            if (feedSrcImg != null) {
                                feedSrcImg = feedSrcImg.replaceAll("_s.png", "_m.png");
                                channel.putExtra("sourceImg", feedSrcImg);
                            }
                            if (feedBanSize != null) {
                                channel.putExtra("bannerSize", feedBanSize);
                            }
                            if (feedBanImg != null) {
                                channel.putExtra("bannerImg", feedBanImg);
                            }
                            if (feedSecTmp != null) {
                                channel.putExtra("sectionTemplate", feedSecTmp);
                            }
                            if (feedCntTmp != null) {
                                channel.putExtra("contentTemplate", feedCntTmp);
                            }
                            if (feedCuration != null) {
                                channel.putExtra("curationType", feedCuration);
                            }
                            if (sourceColor != null) {
                                channel.putExtra("sourceColor", sourceColor);
                            }
                            // sectionTemplate gets a second putExtra, holding the matching
                            // SectionTemplate's number as text; a name matching no constant yields
                            // unknown's number.
                            FeedDef.SectionTemplate unknown = FeedDef.SectionTemplate.unknown;
                            if (sectionTemplate != null) {
                                try {
                                    unknown = FeedDef.SectionTemplate.valueOf(sectionTemplate);
                                } catch (Exception ex) {
                                    unknown = FeedDef.SectionTemplate.unknown;
                                }
                                channel.putExtra("sectionTemplate", "" + unknown.getValue());
                            }

                            // If the current tag has icon id 255, it gets an id from
                            // tagkeyTransfor(null), which with null is always drawn at random.
                            channel.setParent(mCurrentTag);
                            mCurrentTag.addChild(channel);
                            if (mCurrentTag.getIconID() == 255) {
                                mCurrentTag.setIconID(tagkeyTransfor(null));
                            }

                            // A channel flag makes the closing outline pop without changing
                            // mCurrentTag.
                            outlineFlagList.add(ADD_CHANNEL_FLAG);

                            if (onAddChannelListener != null) {
                                onAddChannelListener.onAddChannel(channel);
                            }
                        } else {
                            outlineFlagList.add(SKIP_FLAG);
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
            // Non-outline elements go to the inherited handler with the original name; it
            // lowercases the name to set the opml, head and body flags this branch checks.
            super.startElemet(namespaceURI, localName, qName, atts);
        }
    }

    /**
     * The inherited version is private, so this class keeps its own copy. Null, empty or
     * non-numeric input gives -2; 16 gives 100, 17 gives 0, 18 gives 300, 31 gives 1000, 32 gives
     * -1, 255 gives -2, and any other number passes through, so " 5 " gives 5.
     */
    private int mappingPreloadValue(String preload) {
        int ret = -2;
        if (preload != null && !preload.equals("") && preload.length() != 0) {
            int preVal = -2;
            try {
                preVal = Integer.valueOf(preload.trim());
            } catch (NumberFormatException e) {
            }
            if (preVal == 16) {
                ret = 100;
            } else if (preVal == 17) {
                ret = 0;
            } else if (preVal == 18) {
                ret = 300;
            } else if (preVal == 31) {
                ret = 1000;
            } else if (preVal == 32) {
                ret = -1;
            } else if (preVal == 255) {
                ret = -2;
            } else {
                ret = preVal;
            }
        }
        return ret;
    }

    /**
     * Blank or non-numeric input gives -2; 0 and 1 swap, so "0" gives 1 and "1" gives 0; 255 gives
     * -2 and other numbers pass through unchanged.
     */
    private int mappingViewmodeValue(String viewmode) {
        int ret = -2;
        if (viewmode != null && !viewmode.equals("") && viewmode.length() != 0) {
            int preVal = -2;
            try {
                preVal = Integer.valueOf(viewmode.trim());
            } catch (NumberFormatException e) {
            }
            if (preVal == 0) {
                ret = 1;
            } else if (preVal == 1) {
                ret = 0;
            } else if (preVal == 255) {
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
            "pets", "images"
        };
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
                // With mIconCount at 0 the range is the 14 names. With a count of 1, 0 is picked
                // every time.
                int max = 14;
                if (mIconCount != 0) {
                    max = mIconCount;
                }
                // Math.random is in [0, 1), so with max 14 the id is 0 to 13; for example 0.5
                // gives 7.
                iconId = (int) (Math.random() * max);
            }
            // A draw equal to mLastIconId is rejected and redrawn: with last 7, a draw of 7 loops
            // again, while a draw of 3 is accepted and stored. mLastIconId is shared with the
            // inherited pack, so consecutive random icons differ across both methods.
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

}
