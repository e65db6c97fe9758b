/*
 * Gathers per-item data from elements in the newsxpresso namespace: attribute values of image,
 * source, favicon and cluster, plus the text content of cluster. startElemet reads attributes as
 * an element opens, and endElement only clears the in-flags, except for cluster, whose text is
 * captured on close. assertResult copies each non-empty value onto a NewsNode: image src becomes
 * the image path, cluster id the cid, cluster text the cluster, and the rest become extras. Each
 * copied value is then reset to empty so it does not carry over into the next item.
 */
package com.talvetra.utils.parser.plugins;

import com.talvetra.utils.parser.model.BaseDataNode;
import com.talvetra.utils.parser.model.NewsNode;

import org.xml.sax.Attributes;

/**
 * 
 * Xpick Parse Plugin
 * 
 * 
 */
public class XpickParsePlugin implements IParsePlugin {
	public static final String TAG_IMAGE = "image";
	public static final String TAG_SOURCE = "source";
	public static final String TAG_FAVICON = "favicon";
	public static final String TAG_CLUSTER = "cluster";

	public static final String ATTR_ID = "id";
	public static final String ATTR_SRC = "src";
	public static final String ATTR_NAME = "name";
	public static final String ATTR_WIDTH = "width";
	public static final String ATTR_HEIGHT = "height";

	private String mCategory = "";
	private String mImageSource = "";
	private String mImageWidth = "";
	private String mImageHeigth = "";
	private String mSourceName = "";
	private String mFavIcon = "";
	private String mCluster = "";
	private String mUid = "";

	private boolean mInCategory = false;
	private boolean mInImage = false;
	private boolean mInSource = false;
	private boolean mInFavicon = false;
	private boolean mInCluster = false;

	@Override
	public void initialize() {

	}

	@Override
	public void startElemet(String uri, String localName, String qName,
	        Attributes attributes) {
		if (localName.equalsIgnoreCase("category")) {
			// category elements are ignored
		} else if (getNamespace().equals(uri)
		        && localName.equalsIgnoreCase(TAG_IMAGE)) {
			mInImage = true;
			// SAX getValue returns null for a missing attribute, which is why assertResult checks
			// each value for null before its length.
			mImageSource = attributes.getValue(ATTR_SRC);
			mImageWidth = attributes.getValue(ATTR_WIDTH);
			mImageHeigth = attributes.getValue(ATTR_HEIGHT);
		} else if (getNamespace().equals(uri)
		        && localName.equalsIgnoreCase(TAG_SOURCE)) {
			mInSource = true;
			mSourceName = attributes.getValue(ATTR_NAME);
		} else if (getNamespace().equals(uri)
		        && localName.equalsIgnoreCase(TAG_FAVICON)) {
			mInFavicon = true;
			mFavIcon = attributes.getValue(ATTR_SRC);
		} else if (getNamespace().equals(uri)
		        && localName.equalsIgnoreCase(TAG_CLUSTER)) {
			mInCluster = true;
			// The cluster element supplies two values: its id attribute, read here, and its text,
			// read when it closes.
			mUid = attributes.getValue(ATTR_ID);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName,
	        StringBuilder stringBuilder) {
		if (mInCategory && localName.equalsIgnoreCase("category")) {
			// category elements are ignored
		} else if (mInImage && getNamespace().equals(uri)
		        && localName.equalsIgnoreCase(TAG_IMAGE)) {
			mInImage = false;
		} else if (mInSource && getNamespace().equals(uri)
		        && localName.equalsIgnoreCase(TAG_SOURCE)) {
			mInSource = false;
		} else if (mInFavicon && getNamespace().equals(uri)
		        && localName.equalsIgnoreCase(TAG_FAVICON)) {
			mInFavicon = false;
		} else if (mInCluster && getNamespace().equals(uri)
		        && localName.equalsIgnoreCase(TAG_CLUSTER)) {
			// Unlike the Picasa plugin, the cluster text is stored untrimmed.
			mCluster = stringBuilder.toString();
			mInCluster = false;
		}
	}

	@Override
	public String getNamespace() {
		return "http://www.newsxpresso.com/rss";
	}

	@Override
	public void assertResult(BaseDataNode node) {
		if (node instanceof NewsNode) {
			NewsNode newsNode = (NewsNode) node;
			if (mCategory != null && mCategory.length() != 0) {
				newsNode.putExtra(TAG_SOURCE, mCategory);
				mCategory = "";
			}
			// Example: an image element with src "a.jpg" and width "120" but no height sets the
			// image path to "a.jpg" and the width extra to "120", and skips height because its
			// value is null.
			if (mImageSource != null && mImageSource.length() != 0) {
				newsNode.setImgPath(mImageSource);
				mImageSource = "";
			}
			if (mImageWidth != null && mImageWidth.length() != 0) {
				newsNode.putExtra(ATTR_WIDTH, mImageWidth);
				mImageWidth = "";
			}
			if (mImageHeigth != null && mImageHeigth.length() != 0) {
				newsNode.putExtra(ATTR_HEIGHT, mImageHeigth);
				mImageHeigth = "";
			}
			if (mSourceName != null && mSourceName.length() != 0) {
				// The source name is stored under the extra key "source".
				newsNode.putExtra(TAG_SOURCE, mSourceName);
				mSourceName = "";
			}
			if (mFavIcon != null && mFavIcon.length() != 0) {
				newsNode.putExtra(TAG_FAVICON, mFavIcon);
				mFavIcon = "";
			}
			if (mUid != null && mUid.length() != 0) {
				newsNode.setCid(mUid);
				mUid = "";
			}
			if (mCluster != null && mCluster.length() != 0) {
				newsNode.setCluster(mCluster);
				mCluster = "";
			}
		}
	}

}
