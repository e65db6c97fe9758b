/*
 * Static helpers that turn raw HTML into plain text or web-ready HTML, collect image URLs and a
 * favicon URL, and clean markup. The two content methods hand extraction and length trimming to
 * ContentExtractor; the UI variant also drops a leading paragraph that repeats the title and, for
 * news lists, skips ahead to a long paragraph. Image collection walks a lowercase copy of the HTML
 * tag by tag while slicing the original text for the src value. cleanHtmlTags runs a jsoup
 * whitelist clean, strips layout-related inline styles and rewrites img src values against the
 * base URI.
 */
package com.talvetra.utils;

import com.talvetra.dailyaha.views.HtmlWhiteList;
import com.talvetra.utils.content_extractor.ContentExtractor;
import com.talvetra.utils.content_extractor.ContentPosStruct;
import com.talvetra.utils.content_extractor.HTMLAnalyzer;
import com.talvetra.utils.content_extractor.text_analyzer.SentenceAnalyzer;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

public class ExtractorUtils {

	public static final boolean EXTRACT_DEBUG_FLAG = false;
	
	/**
	 * Values for extract_type in extractContentsForUI; only EXTRACT_TYPE_NEWSLIST triggers the
	 * paragraph skip.
	 */
	public static final int EXTRACT_TYPE_NEWSPAPER = 1;
	public static final int EXTRACT_TYPE_NEWSLIST = 2;
	
	//=========================================================================================
	
	public static String extractContentsForUI(String content, String title, int MAX_WORD_COUNT, int extract_type) 
	{
    	StringBuffer sbResult = ContentExtractor.extract_content_for_program_format(content, title, MAX_WORD_COUNT);
    	
		//
		//	在开头删除和标题重复的段落
		//
    	String sNewLineStr = "\r\n\r\n";
    	// Paragraphs are separated by a blank CRLF line; with no separator the whole result is one
    	// paragraph and the title check is skipped.
    	int iPos_newline = sbResult.indexOf(sNewLineStr);
    	if(iPos_newline != -1) {
	    	//begin to check
	    	StringBuffer sbTitle = new StringBuffer(title);
	    	StringBuffer sbFirstStr = new StringBuffer(sbResult.substring(0, iPos_newline) );
	    	
	    	// The title is reformatted and both sides are trimmed so only an exact text match
	    	// removes the first paragraph together with its separator.
	    	SentenceAnalyzer.ReformatHTMLStringBuffer(sbTitle);
	    	SentenceAnalyzer.DeleteOuterBlank(sbTitle);
	    	SentenceAnalyzer.DeleteOuterBlank(sbFirstStr);
	    	if(sbTitle.toString().equals( sbFirstStr.toString() ))
	    		sbResult.delete(0, iPos_newline + sNewLineStr.length());
    	}
    	//==============================================
		//
		//	把段落切分,然后从最长的段落开始 (超过40个单词的段落立即采用)
		//
    	if(extract_type == EXTRACT_TYPE_NEWSLIST) 
    	{
    		// Paragraphs are scanned in order, keeping the first one with the most words, and the
    		// scan stops at the first new maximum above 40. Example: word counts 10, 45, 60 pick
    		// the second; counts 10, 30, 20 pick the second; everything before the pick is
    		// deleted, nothing after it.
    		int iMaxLength = 0;
    		int iPosMaxParaStart = 0;
    		int iPosParaStart = 0;
    		int iPosParaEnd;
	    	while(iPosParaStart < sbResult.length())
	    	{
	    		iPosParaEnd = sbResult.indexOf(sNewLineStr, iPosParaStart);
	    		if(iPosParaEnd == -1)
	    			iPosParaEnd = sbResult.length();
	    		//计算单词数量
	    		String sStr = sbResult.substring(iPosParaStart, iPosParaEnd);
	    		int iStrWordsCount = SentenceAnalyzer.StringWordNumbers(sStr);
	    		
	    		if(iStrWordsCount > iMaxLength)
	    		{
	    			iMaxLength = iStrWordsCount;
	    			iPosMaxParaStart = iPosParaStart;
	    			if(iMaxLength > 40)
	    				break;
	    		}
	    		
	    		// No separator was found, so this was the last paragraph.
	    		if(iPosParaEnd == sbResult.length())
	    			break;
	    		iPosParaStart = iPosParaEnd + sNewLineStr.length();
	    	}
	    	sbResult.delete(0, iPosMaxParaStart);
	    	SentenceAnalyzer.DeleteOuterSpaceFromFront(sbResult);
    	}
		//=============================================	    	
    	ContentExtractor.SetNewLengthForContent(sbResult, MAX_WORD_COUNT);

    	return sbResult.toString();
    }
	
	//================================================================================
	
	public static ArrayList<String> extractImageUrls(String content, String baseUrl)
	{
		ArrayList<String> imgUrlsList = new ArrayList<String>();
		
		if(content == null || content.length() == 0)
			return imgUrlsList;
		
        ContentPosStruct cpsNextTag = new ContentPosStruct();
		
        // Searching a lowercase copy lets "<IMG" match too; the offsets found are then reused on
        // the original content to keep the URL's case.
        String contentLwr = content.toLowerCase();
        while(cpsNextTag.iPosEnd + 1 < contentLwr.length())
        {
			cpsNextTag.iPosStart = contentLwr.indexOf("<img", cpsNextTag.iPosEnd+1);
			
			if(cpsNextTag.iPosStart == -1)
				break;
			
			cpsNextTag = HTMLAnalyzer.GetNextTagInfo(contentLwr, cpsNextTag.iPosStart);
			if(cpsNextTag.iPosEnd == -1)
			{
				break;
			}

			// The "<img" prefix also matches longer tag names, so the parsed name must be exactly
			// img.
			if(!HTMLAnalyzer.GetTagName(cpsNextTag.sContent).equals("img"))
			{
				continue;
			}
			
			String sImgTag = null;
			try {
				// A slice that fails ends the whole scan instead of skipping the tag.
				sImgTag = content.substring(cpsNextTag.iPosStart, cpsNextTag.iPosEnd+1);
			} catch (Exception e) {
				break;
			}
			
			//如果图片width或者height还是通不过 filter, 那么本图片应该忽略. 过小的图片被ignore掉
			String sImgTagLwr = cpsNextTag.sContent;
			String sValForIgoredFile;
			// A width or height below 75 skips the image; a value that does not parse falls back
			// to 100 and passes. Example: "60" is skipped, "80px" fails to parse and is kept.
			sValForIgoredFile = HTMLAnalyzer.GetValueInHTMLTag(sImgTagLwr, "width");
			if(sValForIgoredFile != "")
			{
				int iPixel = 100;
				try {
					iPixel = Integer.parseInt(sValForIgoredFile);
				} catch (Exception e) {}
				
				if(iPixel < 75)
					continue;
			}
			sValForIgoredFile = HTMLAnalyzer.GetValueInHTMLTag(sImgTagLwr, "height");
			if(sValForIgoredFile != "")
			{
				int iPixel = 100;
				try {
					iPixel = Integer.parseInt(sValForIgoredFile);
				} catch (Exception e) {}
				
				if(iPixel < 75)
					continue;
			}
			
			//size passed, get the picture url unless it is an ad
			String sImgUrl = HTMLAnalyzer.GetValueInHTMLTag(sImgTag, "src");
			if(sImgUrl.length() > 0 && (sImgUrl.indexOf("feedads")==-1) && (sImgUrl.indexOf("doubleclick.net")==-1) )
			{
				sImgUrl = HTMLAnalyzer.GetRebuiltUrl(sImgUrl, baseUrl);
				imgUrlsList.add(sImgUrl);
			}
        }
	        
        return imgUrlsList;
	} 
    
    //=============================================================================================
    
    public static String extractContentsForWeb(String content, String baseUrl, int MAX_WORD_COUNT, String title) 
    {
    	// Keeps img tags in the output, so the HTML-aware trimming variant is used.
    	StringBuffer sbResult = ContentExtractor.extract_content_with_img_tag_for_web_format(content, baseUrl, title);
    	ContentExtractor.SetNewLengthForHTMLContent(sbResult, MAX_WORD_COUNT);
    	
    	return sbResult.toString();
    }
    
    //========================================================================
    
    public static String extractFavoriteIcon(String content, String baseUrl)
    {
    	return ContentExtractor.extract_favorite_icon_url(content, baseUrl);
    }
    
    //===================================================
    
    private static String[] StyleFilterStrings = {
      "width",	"height", "font-size", "font-family",
      "margin", "margin-left", "margin-right", "margin-bottom", "margin-top", 
      "padding", "padding-left", "padding-right", "padding-bottom", "padding-top", 
      "position", "float", "overflow", "overflow-x", "overflow-y", "left", "right", 
      "bottom", "top"      
    };
    
    public static String cleanHtmlTags(String content, String baseUri)
    {
    	Whitelist whitelist = HtmlWhiteList.getWhitelist();
    	// Jsoup.clean returns a string, so it is parsed again to edit styles and image paths; the
    	// body element's outer HTML is returned.
    	String cleanContent = Jsoup.clean(content, baseUri, whitelist);
    	
	    //delete some styles
	    Document doc = Jsoup.parse(cleanContent);
	    Elements eles = doc.getElementsByAttribute("style");
	    for (Element element : eles) {
	    	removeStyleFilter(element);
		}

	    //make sure the link is valid
	    Elements imgEles = doc.select("img");
	    for (Element element : imgEles) {
	    	String src = element.attr("src");
	    	String link = checkImgPath(src, baseUri);
	    	if(!link.equals(src)){
	    		element.attr("src", link);
	    	}
		}
    	return doc.body().toString();	
    }
    
	private static String checkImgPath(String link, String baseUri)
	{
		if(!link.startsWith("http://") && !link.startsWith("https://")){
			
			if(link.startsWith(".")){ //a relative path, resolved against baseUri
				int startpos= link.indexOf("/");
				link = baseUri + link.substring(startpos + 1);
			}
			else if(link.startsWith("//")){ //protocol-relative url
				link = "http://" + link.substring(2);
			}
			else if(link.startsWith("/")){ //a root-relative path
				link = baseUri + link.substring(1);
			}
			else{ //a plain relative path
				link = baseUri + link;
			}
		}
		return link;
	}
    
	private static void removeStyleFilter(Element ele)
	{
		String attr = ele.attr("style");
		if(attr != null)
		{
		    // Images lose their whole style; other elements only lose the listed properties.
		    if(ele.tagName().equals("img")){
		        //remove the whole style
		        ele.removeAttr("style");
		    }
		    else
		    {
		    	attr.toLowerCase();
			    StringBuilder sb = new StringBuilder(attr);
			    for (String style : StyleFilterStrings)
				{
			    	// A match counts only at the start or after a semicolon or whitespace, so
			    	// "max-width:" is not taken for "width:"; only the first valid match per
			    	// property is removed, through its semicolon. Example: "color:red;
			    	// width:10px;" becomes "color:red; ".
			    	int pos = sb.indexOf(style + ":");
			    	while(pos > 0 && sb.charAt(pos - 1) != ';' && !Character.isWhitespace(sb.charAt(pos - 1)))
			    		pos = sb.indexOf(style + ":", pos + 1);
			    	if(pos != -1)
			    	{
			    		int semicolon = sb.indexOf(";", pos);
			    		if(semicolon == -1){
			    			// With no closing semicolon the declaration runs to the end of the
			    			// string.
			    			semicolon = sb.length() -1;
			    		}
			    		sb.delete(pos, semicolon + 1);
			    	}
				}
			    // An emptied style is removed entirely; an unchanged one is left untouched.
			    if(sb.length() == 0){
			    	ele.removeAttr("style");
			    }
			    else if(!attr.equals(sb.toString())) {
			    	ele.attr("style", sb.toString());
			    }
		    }
		}
	}
    
}
