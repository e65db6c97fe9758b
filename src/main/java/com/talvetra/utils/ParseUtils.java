/*
 * Provides XML parsing plus two routines over TagNode/ChannelNode trees: one reorders a nested
 * tree into a single-level list, and one scans raw HTML text for RSS or Atom alternate links and
 * the page title. Parsing hands SAX events to a caller-supplied handler. The HTML scan works on a
 * lowercased copy for searching and cuts values from the original string at the same indexes, so
 * both strings must stay the same length. It builds a new TagNode holding one ChannelNode per
 * distinct feed URL.
 */
package com.talvetra.utils;

import com.talvetra.utils.parser.model.ChannelNode;
import com.talvetra.utils.parser.model.TagNode;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ParseUtils {

	/**
	 * Returns true only when the whole input was parsed without an exception; any failure is
	 * printed and reported as false, and the handler may already have received some events by
	 * then.
	 */
	public static boolean parse(InputSource is, DefaultHandler handler) {
		boolean ret = false;
		try
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser  sp = spf.newSAXParser();

			XMLReader  xr = sp.getXMLReader();
			// do not resolve external entities where the parser supports it
			try
			{
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			}
			catch(Exception e)
			{
			}
			// The empty catches let parsing go ahead on parsers that reject either feature.
			try
			{
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch(Exception e)
			{
			}
			xr.setContentHandler(handler);

			xr.parse(is);
			ret = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Children are read from last to first, and each TagNode's own flattened list is appended last
	 * to first as well. So a nested level comes out in forward order, while the top level comes
	 * out reversed. Example: root [A[c1,c2], c3] gives [c3, A, c1, c2]. Children that are neither
	 * TagNode nor ChannelNode are dropped.
	 */
	public TagNode TreeStructConvertDoubleStruct(TagNode treeTag) {
		TagNode doubleTag = new TagNode();

		for (int i = treeTag.getChildrenCount() - 1; i >= 0; i--) {
			if (treeTag.getChild(i) instanceof TagNode) {
				doubleTag.addChild(treeTag.getChild(i));
				TagNode tempTag = TreeStructConvertDoubleStruct((TagNode) treeTag.getChild(i));
				for (int j = tempTag.getChildrenCount() - 1; j >= 0; j--) {
					doubleTag.addChild(tempTag.getChild(j));
				}
			} else if (treeTag.getChild(i) instanceof ChannelNode) {
				doubleTag.addChild(treeTag.getChild(i));
			}
		}

		return doubleTag;
	}

	public TagNode DetectRssChannel(String CONTENT) {
		TagNode RssTag = new TagNode();
		String content = CONTENT.toLowerCase();
		int currentIndex = 1;

		// extract rss channel
		while (currentIndex > 0) {
			// parse <link...
			currentIndex = content.indexOf("alternate", currentIndex) + 1;
			// Widens the "alternate" hit to the enclosing tag, from the last "<" before it to the
			// next ">".
			int linkStart = content.lastIndexOf("<", currentIndex);
			int linkEnd = content.indexOf(">", linkStart) + 1;
			String linkTag = "";
			String LINKTAG = ""; // the differece bewteen linkTag and LINKTAG is
			// that former is lowcase and latter is not lowcase.
			// that is for avoid char 15 change string length and leading index
			// error.
			if (linkStart > 0 && linkEnd > 0) {
				linkTag = content.substring(linkStart, linkEnd);
				LINKTAG = CONTENT.substring(linkStart, linkEnd);
			}

			// parse link is (rss/atom+xml)
			if (linkTag.indexOf("application/rss+xml") > 0
					|| linkTag.indexOf("application/atom+xml") > 0) {
				// get title
				int tagIndex = linkTag.indexOf("title");
				// Title parsing: the value starts after the "=" that follows "title". It first
				// ends at a space, "/>" or ">", and the quote checks below replace that end.
				// Example: title="My Feed" first ends at the space after My. Case B then sees a
				// quote with only blank text before it and moves the end to the closing quote,
				// giving "My Feed after the cut and My Feed once quotes are stripped.
				int tagStart = linkTag.indexOf("=", tagIndex) + 1;
				int tagEnd = linkTag.indexOf(" ", tagStart);
				// end case
				if (tagEnd == -1)
					tagEnd = linkTag.indexOf("/>", tagStart);
				if (tagEnd == -1)
					tagEnd = linkTag.indexOf(">", tagStart);
				// end case A
				int endCaseA = linkTag.indexOf("'", tagStart);
				if (endCaseA != -1) {
					if (linkTag.substring(tagStart, endCaseA).trim().length() == 0
							&& linkTag.indexOf("'", endCaseA + 1) != -1)
						tagEnd = linkTag.indexOf("'", endCaseA + 1);
				}
				// end case B
				endCaseA = linkTag.indexOf("\"", tagStart);
				if (endCaseA != -1) {
					if (linkTag.substring(tagStart, endCaseA).trim().length() == 0)
						tagEnd = linkTag.indexOf("\"", endCaseA + 1);
				}
				boolean hasTitle = tagIndex != -1;
				String title = hasTitle ? LINKTAG.substring(tagStart, tagEnd) : "";
				// substring ' or " at first and end position.(avoid to different
				// case data)
				title = title.replace("'", "");
				title = title.replace("\"", "");

				// get xmlUrl
				tagIndex = linkTag.indexOf("href");
				tagStart = linkTag.indexOf("=", tagIndex) + 1;
				tagEnd = linkTag.indexOf(" ", tagStart);
				// end case
				if (tagEnd == -1)
					tagEnd = linkTag.indexOf("/>", tagStart);
				if (tagEnd == -1)
					tagEnd = linkTag.indexOf(">", tagStart);
				// substring ' or " at first and end position.(avoid to different
				// case data)
				String xmlUrl = LINKTAG.substring(tagStart, tagEnd);
				xmlUrl = xmlUrl.replace("'", "");
				xmlUrl = xmlUrl.replace("\"", "");

				// avoid duplicate channel
				boolean channelExist = false;
				// Only ChannelNodes are ever added to RssTag here, so the cast holds; URLs are
				// compared ignoring case.
				for (int i = 0; i < RssTag.getChildrenCount(); i++) {
					ChannelNode tmpChannel = (ChannelNode) RssTag.getChild(i);
					if (tmpChannel.getXmlUrl().equalsIgnoreCase(xmlUrl)) {
						channelExist = true;
					}
				}

				// A channel is added only if it has a URL and either a non-empty title or no title
				// attribute at all.
				if ((title.length() > 0 || !hasTitle) && xmlUrl.length() > 0
						&& !channelExist) {
					// create channel node
					ChannelNode channelNode = new ChannelNode();
					channelNode.setTitle(title);
					channelNode.setXmlUrl(xmlUrl);
					channelNode.setParent(RssTag);
					RssTag.addChild(channelNode);
				}
			}
		}

		// extract title from this source
		currentIndex = 1;
		while (currentIndex > 0) {
			// currentIndex points just past the "t" of "title", so currentIndex - 1 is its start
			// and currentIndex + 4 is just past its end. The match counts only when the tag is
			// exactly <title> apart from spaces.
			currentIndex = content.indexOf("title", currentIndex) + 1;
			int linkStart = content.lastIndexOf("<", currentIndex);
			int linkEnd = content.indexOf(">", currentIndex) + 1;
			String titleStartTag = "";
			if (linkStart > 0 && linkEnd > 0) {
				titleStartTag = content.substring(linkStart, currentIndex - 1);
			}
			String titleEndTag = "";
			if (linkStart > 0 && linkEnd > 0) {
				titleEndTag = content.substring(currentIndex + 4, linkEnd);
			}
			if (titleStartTag.trim().equalsIgnoreCase("<")
					&& titleEndTag.trim().equalsIgnoreCase(">")) {
				linkStart = linkEnd;
				linkEnd = content.indexOf("<", linkStart);
				// The text up to the next "<" is cut from the original-case string. Each match
				// overwrites the title, so the last <title> found wins.
				String titleTag = CONTENT.substring(linkStart, linkEnd);
				RssTag.setTitle(titleTag);
			}
		}

		return RssTag;
	}

}
