/*
 * Tests the SAX handlers from ParseHandlerFactory on XML resources stored beside this class. RSS
 * and Atom feeds come back as a ChannelNode of NewsNode children, and an OPML list and a catalog
 * come back as a TagNode tree. ParseUtils.parse reports whether the parse succeeded, and the tree
 * is read afterwards from getResult. The RSS handler can also take a listener that receives each
 * item as it is added.
 */
package com.talvetra.utils.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talvetra.utils.ParseUtils;
import com.talvetra.utils.parser.model.ChannelNode;
import com.talvetra.utils.parser.model.NewsNode;
import com.talvetra.utils.parser.model.TagNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class ParseHandlerTest
{
	private boolean parse(String file, ParseHandler handler)
	{
		// The resource name is resolved against this class's package.
		return ParseUtils.parse(new InputSource(getClass().getResourceAsStream(file)), handler);
	}

	@Test
	public void rssFeedGivesChannelWithItemsInOrder()
	{
		final List<NewsNode> added = new ArrayList<NewsNode>();
		ParseHandler handler = ParseHandlerFactory.getRssHandler(new ParseHandler.OnAddItemListener() {
			@Override
			public void onAddNews(NewsNode node) {
				added.add(node);
			}
		}, ParseHandlerFactory.PARSE_TYPE_DEFAULT);
		assertTrue(parse("rss.xml", handler));

		ChannelNode channel = (ChannelNode) handler.getResult();
		assertEquals("Example News", channel.getTitle());
		assertEquals("http://example.com/", channel.getHtmlUrl());
		assertEquals(3, channel.getChildrenCount());
		// The listener is called once per item, in document order, matching the channel's
		// children.
		assertEquals(3, added.size());
		NewsNode first = (NewsNode) channel.getChild(0);
		assertEquals("First story", first.getTitle());
		assertEquals("http://example.com/news/1.html", first.getHtmlUrl());
		// Item dates are held in seconds since the epoch.
		assertEquals(1334900100L, first.getUpdateDate());
		// The description keeps its HTML markup, image tags included.
		assertTrue(first.getDesc().contains("<img src=\"http://example.com/img/1.jpg\""));
		// the Xpick plugin added by the factory sees its namespaced element
		assertEquals("Example Wire", first.getExtra("source"));
		// a relative link is joined to the channel link
		assertEquals("http://example.com/news/2.html", ((NewsNode) channel.getChild(1)).getHtmlUrl());
		assertEquals("<p>Text of the second story.</p>", ((NewsNode) channel.getChild(1)).getDesc());
		assertEquals("Third story", added.get(2).getTitle());
	}

	@Test
	public void atomFeedTakesAlternateLinkAndUpdated()
	{
		// The one-argument form with a null listener still parses and builds the whole tree.
		ParseHandler handler = ParseHandlerFactory.getRssHandler(null);
		assertTrue(parse("atom.xml", handler));

		ChannelNode channel = (ChannelNode) handler.getResult();
		assertEquals("Example Atom", channel.getTitle());
		assertEquals("http://example.com/", channel.getHtmlUrl());
		assertEquals(1, channel.getChildrenCount());
		NewsNode entry = (NewsNode) channel.getChild(0);
		assertEquals("http://example.com/entry/1.html", entry.getHtmlUrl());
		assertEquals(1361449800L, entry.getUpdateDate());
		// For Atom the entry summary becomes the description.
		assertEquals("Summary of the entry.", entry.getDesc());
	}

	@Test
	public void opmlListGivesChannels()
	{
		ParseHandler handler = ParseHandlerFactory.getOpmlHandler();
		assertTrue(parse("feeds.opml", handler));

		// An OPML document's root is a TagNode titled from its head.
		TagNode root = (TagNode) handler.getResult();
		assertEquals("My feeds", root.getTitle());
		assertEquals(2, root.getChildrenCount());
		// xmlUrl holds the feed address and htmlUrl the site address.
		assertEquals("http://example.com/rss.xml", ((ChannelNode) root.getChild(0)).getXmlUrl());
		ChannelNode other = (ChannelNode) root.getChild(1);
		assertEquals("Other News", other.getTitle());
		assertEquals("http://other.example/feed", other.getXmlUrl());
		assertEquals("http://other.example/", other.getHtmlUrl());
	}

	@Test
	public void catalogGivesCategoriesWithTheirChannels()
	{
		ParseHandler handler = ParseHandlerFactory.getCatalogHandler();
		assertTrue(parse("catalog.opml", handler));

		TagNode root = (TagNode) handler.getResult();
		assertEquals(2, root.getChildrenCount());
		TagNode world = (TagNode) root.getChild(0);
		assertEquals("World", world.getTitle());
		// Category attributes are kept as extras under their attribute names.
		assertEquals("http://example.com/world_l.png", world.getExtra("categoryImg"));
		assertEquals("#c05f00", world.getExtra("bgColor"));
		// the "seed" source is skipped
		assertEquals(2, world.getChildrenCount());
		ChannelNode feed = (ChannelNode) world.getChild(0);
		assertEquals("http://example.com/rss.xml", feed.getXmlUrl());
		// A feed source and a page source get different getType values.
		assertEquals(-255, feed.getType());
		// Catalog publication dates are also held in seconds.
		assertEquals(1400000000L, feed.getPubDate());
		assertEquals("1", feed.getExtra("sectionTemplate"));
		assertEquals("http://example.com/ex_m.png", feed.getExtra("sourceImg"));
		ChannelNode page = (ChannelNode) world.getChild(1);
		assertEquals("https://www.facebook.com/examplepage", page.getXmlUrl());
		assertEquals(256, page.getType());
		TagNode sports = (TagNode) root.getChild(1);
		assertEquals(1, sports.getChildrenCount());
		assertEquals("Example Sports", sports.getChild(0).getTitle());
	}

	@Test
	public void malformedFileReturnsFalse()
	{
		// A malformed document makes parse return false instead of throwing.
		assertFalse(parse("malformed.xml", ParseHandlerFactory.getRssHandler(null)));
	}
}
