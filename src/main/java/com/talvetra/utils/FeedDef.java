/*
 * Holds the constants shared by the feed code: status codes, OPML tag and attribute names, catalog
 * attribute names, fixed URLs, cover-image keys and intent extra keys. It also defines three
 * enums, for feed kind, section template and preload mode. The status values 1, 2, 4 and 8 each
 * occupy a distinct bit, so they can be combined with OR and tested separately.
 */
package com.talvetra.utils;

public class FeedDef {

	// Feed's Status
	public static final int FEED_STATUS_NONE = 0;
	public static final int FEED_STATUS_PROCESSING = 1;
	public static final int FEED_STATUS_HAS_NEW = 2;
	public static final int FEED_STATUS_WAITING = 4;

	public static final int FEED_STATUS_FAIL = 8;

	/**
	 * Equals 1 | 2 | 4 | 8, so every non-zero status bit is set at once, and it cannot be told
	 * apart from that combination.
	 */
	public static final int FEED_STATUS_FIRST = 15;

	// Opml Tags
	public static final String TAG_OPML = "Opml";
	public static final String TAG_HEAD = "head";
	public static final String TAG_BODY = "body";

	public static final String TAG_OUTLINE = "outline";
	/**
	 * The same string as ATTR_FEED_TITLE; this one names an element, and that one names an
	 * attribute.
	 */
	public static final String TAG_TITLE = "title";

	public static final String TAG_ITEM_CATEGORY = "category";

	// Opml's Attributes
	public static final String ATTR_FEED_TITLE = "title";
	public static final String ATTR_FEED_DESC  = "description";
	public static final String ATTR_FEED_TEXT  = "text";
	public static final String ATTR_FEED_LASTUPDATETIME = "lastUpdateTime";
	public static final String ATTR_FEED_XMLURL = "xmlUrl";
	public static final String ATTR_FEED_HTMLURL = "htmlUrl";
	public static final String ATTR_FEED_URL = "url";
	public static final String ATTR_FEED_SRCIMG = "sourceImg";
	public static final String ATTR_FEED_SRC_COLOR = "sourceColor";
	public static final String ATTR_FEED_BANNER_IMG = "bannerImg";
	public static final String ATTR_FEED_BANNER_SIZE = "bannerSize";

	public static final String ATTR_FEED_SRCTYPE = "sourceType";
	public static final String ATTR_FEED_TYPE = "type";
	public static final String ATTR_FEED_CONTENT_TMP = "contentTemplate";
	public static final String ATTR_FEED_SECTION_TMP = "sectionTemplate";
	/**
	 * Shares the string "setpre" with ATTR_FEED_SETPRE, so both constants read and write the same
	 * attribute.
	 */
	public static final String ATTR_FEED_PRELOAD = "setpre";
	public static final String ATTR_FEED_VIEWMODE = "setview";

	public static final String ATTR_FEED_UI_GRID_INDEX = "gridIndex";
	public static final String ATTR_FEED_UI_WEIGHT = "feedWeight";

	public static final String ATTR_FEED_CURATIONTYPE = "curationType";

	public static final String ATTR_NEWS_EXTRACT_DESC = "extract_desc";
	public static final String ATTR_NEWS_SAVED_ID = "news_saved_id";
	public static final String ATTR_NEWS_SAVED_PARENT_ID = "news_saved_parent_id";

	public static final String ATTR_FEED_SETPRE = "setpre";

	// Catalog attributes
	public static final String ATTR_CATALOG_LCID = "lcid"; //Language code Identifier
	public static final String ATTR_CATALOG_ICON = "categoryIcon";
	public static final String ATTR_CATALOG_IMG = "categoryImg";
	public static final String ATTR_CATALOG_BGCOLOR = "bgColor";
	public static final String ATTR_CATALOG_FGCOLOR = "fgColor";
	public static final String ATTR_CATALOG_GCONTROL = "gControl";
	public static final String ATTR_CATALOG_GK = "gk";

	public static final String FEED_FAVORITE_URL = "http://impala.favorite";
	public static final String FLICKR_URL = "http://www.flickr.com";
	public static final String PICASA_URL = "http://picasaweb.google.com";
	public static final String YOUTUBE_URL = "http://www.youtube.com";

	/**
	 * The string ends with an empty domain= query parameter, so a domain value must be appended
	 * directly after it.
	 */
	public static final String URL_FAV_GOOGLE = "http://www.google.com/s2/favicons?domain=";

	// Cover show Relate
	public static final String COVER_IMG_PATH = "coverImgPath";
	public static final String COVER_IMG_SIZE = "coverImgSize";
	public static final String COVER_UPDATE_TIME = "coverImgUTime";
	public static final String COVER_DESC = "coverImgDesc";

	// Intent's extras
	public static final String EXTRA_NEWS_SNAPS = "newsSnaps";
	public static final String EXTRA_FEED_NEWS_SNAPS = "feedNewsSnaps";

	/**
	 * These constants carry no explicit numbers; their ordinals follow declaration order, with
	 * unknown at 0, so inserting or reordering constants shifts every later ordinal.
	 */
	public enum FeedKind {
		unknown,
		feed,
		facebookpage,
		seed,
		xpick,
		search,
		googlenews,
		sns,
		facebook,
		twitter,
		linkedin,
		tumblr,
		googleplus,
		googlereader,
		googlereaderimporter,
		talvetra,
		weibo,
		renren
	}

	/**
	 * Each value is stored explicitly, so getValue stays stable even if the constants are
	 * reordered.
	 */
	public enum SectionTemplate {
		unknown(0),
		news(1),
		video(2),
		photo(3);

		private final int value;

		private SectionTemplate(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

	}

	public enum PreloadType {
		auto(0),
		disable(1),
		enable(2);

		private final int value;

		private PreloadType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Maps 0, 1 and 2 to the constant with that value, and any other int, such as 7 or -1,
		 * falls back to auto instead of failing. The switch is written by hand and does not read
		 * getValue, so a new constant needs its own case here.
		 */
		static public PreloadType get(int i) {
			PreloadType type;
			switch(i) {
			case 0:
				type = auto;
				break;
			case 1:
				type = disable;
				break;
			case 2:
				type = enable;
				break;
			default:
				type = auto;
				break;
			}
			return type;
		}
	}
}
