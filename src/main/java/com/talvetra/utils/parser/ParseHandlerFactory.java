/*
 * Builds ParseHandler instances, each wrapping one parse pack set up for a kind of feed. The RSS
 * handlers follow one pattern: a fresh RssParsePack gets the caller's item listener and one plugin
 * chosen by parse type, and is then wrapped in a ParseHandler. OPML and catalog handlers wrap
 * their own packs with no listener. Each call returns a new handler, so no state is shared between
 * them.
 */
package com.talvetra.utils.parser;

import com.talvetra.utils.parser.ParseHandler.OnAddItemListener;
import com.talvetra.utils.parser.pack.CatalogParsePack;
import com.talvetra.utils.parser.pack.OpmlParsePack;
import com.talvetra.utils.parser.pack.RssParsePack;
import com.talvetra.utils.parser.plugins.FlickrParsePlugin;
import com.talvetra.utils.parser.plugins.GmailParsePlugin;
import com.talvetra.utils.parser.plugins.XpickParsePlugin;

public class ParseHandlerFactory {
	public final static int PARSE_TYPE_DEFAULT = 256;
	public final static int PARSE_TYPE_FLICKR = 257;
	public final static int PARSE_TYPE_YOUTUBE = 258;
	public final static int PARSE_TYPE_GMAIL = 259;

	public static int getParserType(int feedType) {
		return PARSE_TYPE_DEFAULT;
	}

	public static ParseHandler getRssHandler(OnAddItemListener listener,
			int type) {
		ParseHandler result;
		// Only the Flickr and Gmail types get dedicated plugins; any other value,
		// PARSE_TYPE_YOUTUBE included, falls through to the default RSS handler with the Xpick
		// plugin.
		switch (type) {
		case PARSE_TYPE_FLICKR:
			result = getFlickrHandler(listener);
			break;
		case PARSE_TYPE_GMAIL:
			result = getGmailHandler(listener);
			break;
		case PARSE_TYPE_DEFAULT:
		default:
			result = getRssHandler(listener);
			break;
		}

		return result;
	}

	public static ParseHandler getRssHandler(OnAddItemListener listener) {

		RssParsePack plugin = new RssParsePack();
		// The listener is attached to the pack, not the handler, before the pack is wrapped.
		plugin.setOnAddNewsListener(listener);
		plugin.addPlugin(new XpickParsePlugin());
		return new ParseHandler(plugin);
	}

	public static ParseHandler getFlickrHandler(OnAddItemListener listener) {

		RssParsePack plugin = new RssParsePack();
		plugin.setOnAddNewsListener(listener);
		plugin.addPlugin(new FlickrParsePlugin());
		return new ParseHandler(plugin);
	}

	public static ParseHandler getGmailHandler(OnAddItemListener listener) {

		RssParsePack plugin = new RssParsePack();
		plugin.setOnAddNewsListener(listener);
		plugin.addPlugin(new GmailParsePlugin());
		return new ParseHandler(plugin);
	}

	public static ParseHandler getOpmlHandler() {
		return new ParseHandler(new OpmlParsePack());
	}

	public static ParseHandler getOpmlHandler(int iconCount) {
		OpmlParsePack plugin = new OpmlParsePack();
		plugin.setIconCount(iconCount);
		return new ParseHandler(plugin);
	}

	public static ParseHandler getCatalogHandler() {
		CatalogParsePack plugin = new CatalogParsePack();
		return new ParseHandler(plugin);
	}
}
