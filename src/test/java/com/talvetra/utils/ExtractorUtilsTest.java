/*
 * Tests ExtractorUtils on an article.html resource stored beside this class. The text form gives
 * only the article paragraphs, joined by a blank CRLF line. The web form keeps them as <p>
 * elements with image sources made absolute. A word limit cuts both forms. Short fragments pass
 * through whole with entities decoded. Malformed tags must end the scan rather than hang it.
 */
package com.talvetra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtractorUtilsTest
{
	/**
	 * Passed as the page title, so the extractor leaves it out of the output.
	 */
	private static final String TITLE = "Council approves new park";
	private static final String URL = "http://example.com/news/park.html";
	private static final String P1 = "The city council voted on Tuesday evening to turn the old rail yard beside the river"
			+ " into a public park, ending a debate that has run for more than ten years.";
	private static final String P2 = "Work on the site will start next spring, and the first paths and lawns should open"
			+ " to visitors before the end of the following summer, the mayor's office said.";
	private static final String P3 = "Residents who spoke at the meeting asked for a playground, a small caf\u00e9 and safe"
			+ " crossings from the new housing estates to the north of the yard.";

	private String page()
	{
		InputStream in = getClass().getResourceAsStream("article.html");
		// The \A delimiter matches only at the start of input, so next() returns the whole file as
		// one token.
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	}

	@Test
	public void articlePageGivesOnlyItsParagraphsInOrder()
	{
		// no menu, heading, sidebar, footer, script or page title
		assertEquals(P1 + "\r\n\r\n" + P2 + "\r\n\r\n" + P3,
				ExtractorUtils.extractContentsForUI(page(), TITLE, 1000, ExtractorUtils.EXTRACT_TYPE_NEWSPAPER));
	}

	@Test
	public void webFormatKeepsImagesWithAbsoluteSrc()
	{
		String html = ExtractorUtils.extractContentsForWeb(page(), URL, 2000, TITLE);
		assertTrue(html, html.startsWith("<p>The city council voted"));
		// The image comes out ahead of the second paragraph's text, with its src resolved to an
		// absolute address under URL's folder.
		assertTrue(html, html.contains("<p><img src=\"http://example.com/news/images/park.jpg\" width=\"400\" height=\"300\">Work on"));
		assertTrue(html, html.endsWith("to the north of the yard.</p>"));
		// Reading the web output back yields that one absolute image address.
		assertEquals(Arrays.asList("http://example.com/news/images/park.jpg"), ExtractorUtils.extractImageUrls(html, URL));
	}

	@Test
	public void wordLimitCutsTextAndHtml()
	{
		// Exactly twenty words, counted up to and including "park,"; the cut keeps the trailing
		// comma and drops the rest of the sentence.
		String twenty = "The city council voted on Tuesday evening to turn the old rail yard beside the river into a public park,";
		assertEquals(twenty, ExtractorUtils.extractContentsForUI(page(), TITLE, 20, ExtractorUtils.EXTRACT_TYPE_NEWSPAPER));
		assertEquals("<p>" + twenty + "</p>", ExtractorUtils.extractContentsForWeb(page(), URL, 20, TITLE));
	}

	@Test
	public void fragmentWithoutDenseTextIsKeptWhole()
	{
		// titles and short feed descriptions pass through whole, entities decoded
		assertEquals("Mayor & council agree",
				ExtractorUtils.extractContentsForUI("Mayor &amp; council agree", "Mayor &amp; council agree", 100, 1));
		// Inline tags such as <b> are stripped inside a paragraph, while paragraph breaks become
		// CRLF blank lines.
		assertEquals("Short one.\r\n\r\nShort two.",
				ExtractorUtils.extractContentsForUI("<p>Short one.</p><p>Short <b>two</b>.</p>", "", 500, 1));
	}

	@Test
	public void cleaningKeepsRelativeImagesResolved()
	{
		// Joining "./images/park.jpg" to a base ending in "/news/" drops the "./", giving
		// .../news/images/park.jpg.
		String html = ExtractorUtils.cleanHtmlTags("<p><img src=\"./images/park.jpg\">Park</p>", "http://example.com/news/");
		assertTrue(html, html.contains("<img src=\"http://example.com/news/images/park.jpg\">"));
	}

	@Test
	public void looseTagsEndTheScan() throws Exception
	{
		// scanned aside, so a scan that never ends fails the test instead of hanging it
		ExecutorService aside = Executors.newSingleThreadExecutor();
		// The spaces before "=" and the base without a trailing slash are the loose cases; here
		// the base and src are joined with a "/" and the "./" stays in the result.
		assertEquals(Arrays.asList("http://example.com/./a.jpg"), aside.submit(() -> ExtractorUtils.extractImageUrls(
				"<p><img alt  =\"x\" src=\"./a.jpg\"></p>", "http://example.com")).get(10, TimeUnit.SECONDS));
		// The script is never closed; the text before it is still returned, and the unclosed rest
		// adds nothing.
		assertEquals("Short one.", aside.submit(() -> ExtractorUtils.extractContentsForUI(
				"<p>Short one.</p><script>var a;</scr", "", 500, 1)).get(10, TimeUnit.SECONDS));
	}
}
