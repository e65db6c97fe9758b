/*
 * Tests date and link handling of the default RSS handler. Each test wraps item snippets in a
 * minimal RSS 2.0 channel and parses it from a string. A date in the future is replaced by the
 * current time. An item with no link or date still becomes a child and does not stop later items
 * from parsing.
 */
package com.talvetra.utils.parser.pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talvetra.utils.ParseUtils;
import com.talvetra.utils.parser.ParseHandler;
import com.talvetra.utils.parser.ParseHandlerFactory;
import com.talvetra.utils.parser.model.ChannelNode;
import com.talvetra.utils.parser.model.NewsNode;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class RssParsePackTest
{
	/** Parses a feed holding the given items with the app's default RSS handler. */
	private static ChannelNode parse(String items)
	{
		String rss = "<rss version=\"2.0\"><channel><title>T</title><link>http://news.example.com/</link>"
				+ items + "</channel></rss>";
		ParseHandler handler = ParseHandlerFactory.getRssHandler(null, ParseHandlerFactory.PARSE_TYPE_DEFAULT);
		assertTrue(ParseUtils.parse(new InputSource(new StringReader(rss)), handler));
		return (ChannelNode) handler.getResult();
	}

	@Test
	public void itemDatesInTheFutureAreTakenAsNow()
	{
		// The replacement time is read from the clock during the parse, so it must fall between
		// these two second counts.
		long before = System.currentTimeMillis() / 1000;
		ChannelNode channel = parse(
				"<item><title>Ahead</title><link>http://news.example.com/a.html</link><pubDate>Fri, 01 Jan 2100 10:00:00 GMT</pubDate></item>"
				+ "<item><title>Past</title><link>http://news.example.com/b.html</link><pubDate>Mon, 12 May 2014 09:30:00 GMT</pubDate></item>");
		long after = System.currentTimeMillis() / 1000;
		long ahead = ((NewsNode) channel.getChild(0)).getUpdateDate();
		assertTrue(ahead >= before && ahead <= after);
		// A past date converts exactly: 12 May 2014 09:30 GMT is 1399887000 seconds.
		assertEquals(1399887000L, ((NewsNode) channel.getChild(1)).getUpdateDate());
	}

	@Test
	public void anItemWithoutLinkOrTimeKeepsTheRest()
	{
		// The linkless, undated item is still kept as child 0, which is why the dated item is
		// child 1.
		NewsNode dated = (NewsNode) parse("<item><title>No link</title></item>"
				+ "<item><title>Dated</title><link>http://news.example.com/b.html</link><pubDate>Fri, 20 Apr 2012</pubDate></item>")
				.getChild(1);
		assertEquals("http://news.example.com/b.html", dated.getHtmlUrl());
		// A pubDate with no time of day gives one second past that day's midnight GMT, 1334880000
		// + 1.
		assertEquals(1334880001L, dated.getUpdateDate());
	}
}
