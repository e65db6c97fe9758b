/*
 * GetMainParagraphs does the work for both public extractors. It walks the page tag by tag with
 * HTMLAnalyzer, scores each paragraph it gathers and keeps the best run. The program format strips
 * the kept paragraphs to plain text and cuts them by words; the web format wraps each in <p>. Both
 * SetNewLength methods rely on GetPosAfterWords, so a cut falls just after the last allowed word.
 */
package com.talvetra.utils.content_extractor;

import com.talvetra.utils.content_extractor.text_analyzer.CharChecker;
import com.talvetra.utils.content_extractor.text_analyzer.SentenceAnalyzer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the main text of a page. The page is cut into paragraphs at block tags; each paragraph
 * scores its words, less three for each word inside a link and a fixed cost, so menus, link lists
 * and short footer lines score below zero. The run of paragraphs with the highest total is the
 * article. When no run scores above zero the input is a fragment (a title, a feed description)
 * and all of it is kept.
 */
public class ContentExtractor {

	private static final int LINK_WORD_WEIGHT = 3;
	/**
	 * Worked scores: 40 words with 2 in links give 40 - 3×2 - 8 = 26. A 6-word menu line made
	 * entirely of links gives 6 - 18 - 8 = -20, and a plain 5-word line gives -3.
	 */
	private static final int PARAGRAPH_COST = 8;

	/** Tags that end a paragraph, besides HTMLAnalyzer.IsContainerTagName. */
	private static final List<String> BLOCK_TAGS = Arrays.asList("p", "br", "td", "th", "ol",
			"blockquote", "article", "aside", "nav", "header", "footer", "main", "hr", "form", "body");

	private static final String PARAGRAPH_SEPARATOR = "\r\n\r\n";

	/**
	 * Plain text of the main block, paragraphs separated by "\r\n\r\n", cut to maxWords words.
	 */
	public static StringBuffer extract_content_for_program_format(String content, String title, int maxWords)
	{
		StringBuffer sbResult = new StringBuffer();
		for (HTMLContentInfo info : GetMainParagraphs(content, "")) {
			String sText = GetPlainText(info.m_sContent);
			if (sText.length() == 0)
				continue;
			if (sbResult.length() > 0)
				sbResult.append(PARAGRAPH_SEPARATOR);
			sbResult.append(sText);
		}
		SetNewLengthForContent(sbResult, maxWords);
		return sbResult;
	}

	/**
	 * HTML of the main block: one <p> per paragraph, holding its text, its <img> tags and its <a>
	 * tags, with each src and href made absolute against baseUrl.
	 */
	public static StringBuffer extract_content_with_img_tag_for_web_format(String html, String baseUrl, String title)
	{
		StringBuffer sbResult = new StringBuffer();
		for (HTMLContentInfo info : GetMainParagraphs(html, baseUrl)) {
			sbResult.append("<p>").append(info.m_sContent).append("</p>");
		}
		return sbResult;
	}

	public static void SetNewLengthForContent(StringBuffer sbContent, int maxWords)
	{
		// A fresh counter starts at 0, and -1 means fewer than maxWords words, so the text stays
		// as is. A maxWords of 0 or less never cuts, since the counter reaches 1 before the first
		// comparison.
		int iPos = GetPosAfterWords(sbContent, 0, sbContent.length(), new int[] {0}, maxWords);
		if (iPos != -1) {
			sbContent.setLength(iPos);
			SentenceAnalyzer.TrimStringBack(sbContent);
		}
	}

	/**
	 * Cuts the text after maxWords words and closes the tags still open there.
	 */
	public static void SetNewLengthForHTMLContent(StringBuffer sbHTML, int maxWords)
	{
		int[] iCount = {0};
		ArrayList<String> openTags = new ArrayList<String>();
		int iPos = 0;
		while (iPos < sbHTML.length()) {
			ContentPosStruct cpsTag = HTMLAnalyzer.GetNextTagInfo(sbHTML, iPos);
			int iTextEnd = cpsTag.iPosStart == -1 ? sbHTML.length() : cpsTag.iPosStart;
			// The counter is shared across text runs, so words before earlier tags count toward
			// maxWords. A word split by a tag, as in wo<b>rd, counts twice.
			int iCut = GetPosAfterWords(sbHTML, iPos, iTextEnd, iCount, maxWords);
			if (iCut != -1) {
				sbHTML.setLength(iCut);
				SentenceAnalyzer.TrimStringBack(sbHTML);
				// Open tags are closed innermost first. With maxWords 2, "<p>one <b>two
				// three</b></p>" is cut after "two" and becomes "<p>one <b>two</b></p>".
				for (int i = openTags.size() - 1; i >= 0; i--)
					sbHTML.append("</").append(openTags.get(i)).append(">");
				return;
			}
			if (cpsTag.iPosEnd == -1)
				return;
			String sName = HTMLAnalyzer.GetTagName(cpsTag.sContent).toLowerCase();
			if (cpsTag.sContent.startsWith("</")) {
				int i = openTags.lastIndexOf(sName);
				// A closing tag pops back to its last matching opener, dropping any inner tags
				// left open; a closing tag with no opener is ignored.
				if (i != -1)
					openTags.subList(i, openTags.size()).clear();
			} else if (!cpsTag.sContent.endsWith("/>") && !sName.equals("img") && !sName.equals("br")) {
				// Self-closing, img and br tags never take a closing tag, so they are not tracked.
				openTags.add(sName);
			}
			iPos = cpsTag.iPosEnd + 1;
		}
	}

	/**
	 * The href of <link rel="icon"> or <link rel="shortcut icon">, made absolute; "" when none.
	 */
	public static String extract_favorite_icon_url(String html, String baseUrl)
	{
		String sHtmlLwr = html.toLowerCase();
		int iPos = sHtmlLwr.indexOf("<link");
		while (iPos != -1) {
			ContentPosStruct cpsTag = HTMLAnalyzer.GetNextTagInfo(html, iPos);
			if (cpsTag.iPosEnd == -1)
				break;
			String sRel = HTMLAnalyzer.GetValueInHTMLTag(cpsTag.sContent, "rel").toLowerCase();
			// rel is compared whole, so values such as apple-touch-icon or "icon shortcut" do not
			// match; the first matching link wins.
			if (sRel.equals("icon") || sRel.equals("shortcut icon"))
				return HTMLAnalyzer.GetRebuiltUrl(HTMLAnalyzer.GetValueInHTMLTag(cpsTag.sContent, "href"), baseUrl);
			iPos = sHtmlLwr.indexOf("<link", cpsTag.iPosEnd);
		}
		return "";
	}

	/**
	 * Cuts the page into paragraphs and returns those of the best scoring run. Each paragraph's
	 * m_sContent is its HTML: the text as written (blanks collapsed) and its <img> tags, whose src
	 * is rebuilt against sBaseUrl, and, when sBaseUrl is given (the web format), its <a> tags,
	 * whose href is rebuilt the same way. Script, style and title contents are skipped.
	 */
	private static List<HTMLContentInfo> GetMainParagraphs(String sPage, String sBaseUrl)
	{
		StringBuffer sbPage = new StringBuffer(sPage);
		ArrayList<HTMLContentInfo> paragraphs = new ArrayList<HTMLContentInfo>();
		ArrayList<Integer> scores = new ArrayList<Integer>();
		StringBuffer sbPara = new StringBuffer();
		boolean bHasContent = false, bInLink = false;
		int iWords = 0, iLinkWords = 0;
		int iPos = 0;
		while (true) {
			ContentPosStruct cpsTag = HTMLAnalyzer.GetNextTagInfo(sbPage, iPos);
			String sText = sbPage.substring(iPos, cpsTag.iPosStart == -1 ? sbPage.length() : cpsTag.iPosStart);
			sbPara.append(sText);
			if (!SentenceAnalyzer.is_empty_string(sText)) {
				bHasContent = true;
				int n = SentenceAnalyzer.StringWordNumbers(sText);
				iWords += n;
				if (bInLink)
					iLinkWords += n;
			}
			// the end of the page (or an unclosed last tag) ends the paragraph like a block tag
			boolean bEnd = cpsTag.iPosEnd == -1;
			// "body" must stay in BLOCK_TAGS, because this pseudo-name is what makes the end of
			// the page flush the last paragraph.
			String sName = bEnd ? "body" : HTMLAnalyzer.GetTagName(cpsTag.sContent).toLowerCase();
			boolean bClosing = !bEnd && cpsTag.sContent.startsWith("</");
			if (!bEnd)
				iPos = cpsTag.iPosEnd + 1;
			// An unimportant tag or a title is skipped together with its contents, up to
			// GetScriptEndPosition's result. When no end is found, the rest of the page is
			// dropped.
			if (!bClosing && (HTMLAnalyzer.IsUnimportantTagName(sName) || sName.equals("title"))) {
				int iSkipEnd = HTMLAnalyzer.GetScriptEndPosition(sbPage, cpsTag);
				iPos = iSkipEnd == -1 ? sbPage.length() : iSkipEnd + 1;
			} else if (sName.equals("a")) {
				// Link state flips on the opening and closing a tags, and words read in between
				// count toward iLinkWords.
				bInLink = !bClosing;
				if (sBaseUrl.length() > 0)
					sbPara.append(RebuildUrlInTag(cpsTag.sContent, "href", sBaseUrl));
			} else if (sName.equals("img")) {
				sbPara.append(RebuildUrlInTag(cpsTag.sContent, "src", sBaseUrl));
				bHasContent = true;
			} else if (HTMLAnalyzer.IsContainerTagName(sName) || BLOCK_TAGS.contains(sName)) {
				if (bHasContent) {
					HTMLContentInfo info = new HTMLContentInfo();
					SentenceAnalyzer.ReformatHTMLStringBuffer(sbPara);
					SentenceAnalyzer.DeleteOuterBlankAndNewline(sbPara);
					info.m_sContent = sbPara.toString();
					paragraphs.add(info);
					// a paragraph of images only costs nothing, so it joins the article it leads
					scores.add(iWords == 0 ? 0 : iWords - LINK_WORD_WEIGHT * iLinkWords - PARAGRAPH_COST);
				}
				sbPara.setLength(0);
				bHasContent = false;
				iWords = 0;
				iLinkWords = 0;
			}
			if (bEnd)
				break;
		}

		// the run with the highest total score; a run is restarted once its total drops below 0
		int iBest = 0, iBestStart = 0, iBestEnd = paragraphs.size() - 1;
		int iSum = 0, iStart = 0;
		for (int i = 0; i < scores.size(); i++) {
			if (iSum < 0) {
				iSum = 0;
				iStart = i;
			}
			iSum += scores.get(i);
			// Trace with scores -20, 26, 30, -5, 12, -40: the sum of -20 restarts the run at index
			// 1, the total peaks at 63 over indices 1 to 4, and those four paragraphs are
			// returned. The strict > keeps the earliest run on a tie.
			if (iSum > iBest) {
				iBest = iSum;
				iBestStart = iStart;
				iBestEnd = i;
			}
		}
		return paragraphs.subList(iBestStart, iBestEnd + 1);
	}

	private static String RebuildUrlInTag(String sTag, String sAttr, String sBaseUrl)
	{
		int[] iPosValue = {-1, -1};
		String sSrc = HTMLAnalyzer.GetValueInHTMLTag(sTag, sAttr, iPosValue);
		if (sSrc.length() == 0)
			return sTag;
		// iPosValue holds the value's first and last index, so only the value is replaced and the
		// rest of the tag stays as written.
		return sTag.substring(0, iPosValue[0]) + HTMLAnalyzer.GetRebuiltUrl(sSrc, sBaseUrl)
				+ sTag.substring(iPosValue[1] + 1);
	}

	/**
	 * Text of a paragraph's HTML: tags become blanks, entities are decoded, blanks collapsed.
	 */
	private static String GetPlainText(String sHTML)
	{
		StringBuffer sbText = new StringBuffer(sHTML);
		ContentPosStruct cpsTag = new ContentPosStruct();
		while (true) {
			cpsTag = HTMLAnalyzer.GetNextTagInfo(sbText, cpsTag.iPosEnd + 1);
			if (cpsTag.iPosEnd == -1)
				break;
			// Each tag becomes one blank so that a<br>b reads "a b", and the search goes on from
			// that blank.
			sbText.replace(cpsTag.iPosStart, cpsTag.iPosEnd + 1, " ");
			cpsTag.iPosEnd = cpsTag.iPosStart;
		}
		// Entities are decoded only after the tags are gone, so a decoded &lt; is never removed as
		// a tag.
		SentenceAnalyzer.ConvertHTMLCodeToCharEntities(sbText);
		SentenceAnalyzer.ReformatHTMLStringBuffer(sbText);
		SentenceAnalyzer.DeleteOuterBlank(sbText);
		return sbText.toString();
	}

	/**
	 * Counts words from iStart to iEnd as SentenceAnalyzer.StringWordNumbers does (a run of
	 * non-CJK characters is a word, so is each CJK character), adding to iCount[0]. Returns the
	 * index just past the word that makes iMaxWords, or -1 when the range ends first.
	 */
	private static int GetPosAfterWords(StringBuffer sb, int iStart, int iEnd, int[] iCount, int iMaxWords)
	{
		boolean bInWord = false;
		for (int i = iStart; i <= iEnd; i++) {
			char c = i < iEnd ? sb.charAt(i) : ' ';
			boolean bCJK = CharChecker.is_CJK(c);
			boolean bBlank = c == ' ' || c == '\t' || c == 160 || CharChecker.is_newline(c);
			if (bInWord && (bCJK || bBlank)) {
				bInWord = false;
				// Trace for "ab cd ef" with iMaxWords 2: the blank at 2 counts ab, and the blank
				// at 5 counts cd and returns 5, leaving "ab cd". For "ab中" with 2, 中 first closes
				// ab and then counts itself, returning 3.
				if (++iCount[0] == iMaxWords)
					return i;
			}
			if (bCJK) {
				if (++iCount[0] == iMaxWords)
					return i + 1;
			} else if (!bBlank) {
				bInWord = true;
			}
		}
		return -1;
	}
}
