/*
 * Builds, on first request, one shared jsoup Whitelist that keeps a fixed set of text, list,
 * table, media and layout tags and drops every other tag. getWhitelist runs the one-time setup and
 * then returns the same instance on each later call.
 */
package com.talvetra.dailyaha.views;

import org.jsoup.safety.Whitelist;

public class HtmlWhiteList {
	
	/**
	 * Stays null until the first getWhitelist call. After that, every caller shares this one
	 * object, so a change made through it affects all later cleaning.
	 */
	private static Whitelist _whitelist = null;
	
	public static Whitelist getWhitelist(){
		initAllowTags();
		return _whitelist;
	}
	
	
	private static void initAllowTags(){
		// The setup runs only while the field is null, so repeated calls add nothing.
		if(_whitelist == null){
			// Starts from an empty list, so only the tags and attributes added below survive
			// cleaning.
			_whitelist = Whitelist.none();
			
			_whitelist.addAttributes("a", "href");
			// An href survives only with one of these schemes, and an img src below only with http
			// or https.
			_whitelist.addProtocols("a", "href", "http", "https", "ftp", "mailto");
			_whitelist.addTags("base");
			_whitelist.addAttributes("img", "src");
			_whitelist.addProtocols("img", "src", "http", "https");
			// Relative URLs stay relative instead of being made absolute against the base URI.
			_whitelist.preserveRelativeLinks(true);
			_whitelist.addTags("p");
			_whitelist.addTags("br");
			_whitelist.addTags("br/"); 
			_whitelist.addTags("div");
			_whitelist.addTags("span");
			_whitelist.addTags("blockquote");
			_whitelist.addAttributes("blockquote", "id");
			_whitelist.addTags("dl");
			_whitelist.addTags("dt");
			_whitelist.addTags("dd");
			_whitelist.addTags("li");
			_whitelist.addTags("ol");
			_whitelist.addTags("progress"); 
			_whitelist.addTags("q");
			_whitelist.addTags("ul");
			_whitelist.addTags("b");
			_whitelist.addTags("code");
			_whitelist.addTags("cite");
			_whitelist.addTags("dfn");
			_whitelist.addTags("del");
			_whitelist.addTags("em");
			_whitelist.addTags("ins");
			_whitelist.addTags("i");
			_whitelist.addTags("kbd"); 
			_whitelist.addTags("strong");
			_whitelist.addTags("samp");
			_whitelist.addTags("sub");
			_whitelist.addTags("sup");
			_whitelist.addTags("small");
			_whitelist.addTags("s");
			_whitelist.addTags("u");
			_whitelist.addTags("var");
			_whitelist.addTags("colgroup");
			_whitelist.addTags("col");
			_whitelist.addTags("thead");
			_whitelist.addTags("th");
			_whitelist.addTags("tfoot");
			_whitelist.addTags("tbody");
			_whitelist.addTags("object");
			_whitelist.addTags("article");
			_whitelist.addTags("area");
			_whitelist.addTags("address");
			_whitelist.addTags("figure");
			_whitelist.addTags("figcaption");
			_whitelist.addTags("fieldset");
			_whitelist.addTags("legend");
			_whitelist.addTags("mark");
			_whitelist.addTags("map");
			_whitelist.addTags("section");
			_whitelist.addTags("audio");
			_whitelist.addTags("video");
			_whitelist.addTags("source");
			_whitelist.addTags("embed");
			_whitelist.addTags("datalist"); 
			
			// The ":all" key allows a style attribute on every permitted tag.
			_whitelist.addAttributes(":all", "style");
		}
	}
}
