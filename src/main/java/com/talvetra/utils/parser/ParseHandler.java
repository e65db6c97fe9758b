/*
 * Collects the text of each XML element between its start and end events and passes both events,
 * with that text, to the BaseParsePack given at construction. getResult asks the same pack for the
 * tree it has built.
 */
package com.talvetra.utils.parser;

import com.talvetra.utils.parser.model.BaseDataNode;
import com.talvetra.utils.parser.model.ChannelNode;
import com.talvetra.utils.parser.model.NewsNode;
import com.talvetra.utils.parser.model.TagNode;
import com.talvetra.utils.parser.pack.BaseParsePack;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Hands the SAX events to its pack (which passes them on to its plugins). The pack is not
 * initialized again here, so the plugins the factory added stay.
 */
public class ParseHandler extends DefaultHandler {

	public interface OnAddItemListener {
		void onAddNews(NewsNode node);
	}

	public interface OnAddChannelListener {
		void onAddChannel(ChannelNode node);
	}

	public interface OnAddTagListener {
		void onAddTag(TagNode node);
	}

	private BaseParsePack mPack;
	private StringBuilder mText = new StringBuilder();

	public ParseHandler(BaseParsePack pack) {
		mPack = pack;
	}

	public BaseDataNode getResult() {
		return mPack.getResult();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		// The buffer is cleared at every start and after every end, so the text handed over at an
		// end tag is only what came after the latest tag; for an element with children, that is
		// just the text after its last child.
		mText.setLength(0);
		mPack.startElemet(uri, localName, qName, atts);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may split one element's text into several calls, so the chunks are appended.
		mText.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		mPack.endElement(uri, localName, qName, mText);
		mText.setLength(0);
	}
}
