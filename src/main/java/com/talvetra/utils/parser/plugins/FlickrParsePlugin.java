/*
 * Captures the text of a name element nested inside an author element and copies it onto the next
 * NewsNode passed to assertResult. startElemet marks entry into author, endElement saves the
 * accumulated text when a name closes while still inside author, and leaving author ends the
 * capture. assertResult writes the saved name and resets it to an empty string, so a later node
 * with no author receives "" rather than the previous author.
 */
package com.talvetra.utils.parser.plugins;

import com.talvetra.utils.parser.model.BaseDataNode;
import com.talvetra.utils.parser.model.NewsNode;

import org.xml.sax.Attributes;

public class FlickrParsePlugin implements IParsePlugin {
    private final String KEY_AUTHOR = "author";
    private final String KEY_NAME = "name";

    private boolean inAuthor = false;
    private boolean inName = false;

    private String mAuthorName = "";

    @Override
    public void initialize() {

    }

    @Override
    public void startElemet(String uri, String localName, String qName, Attributes atts) {
        // Local names are compared case-insensitively, so "Author" and "AUTHOR" also match.
        if (localName.equalsIgnoreCase(KEY_AUTHOR)) {
            inAuthor = true;
        } else if (localName.equalsIgnoreCase(KEY_NAME)) {
            if (inAuthor) {
                inName = true;
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName, StringBuilder stringBuilder) {
        if (localName.equalsIgnoreCase(KEY_AUTHOR)) {
            inAuthor = false;
        } else if (localName.equalsIgnoreCase(KEY_NAME)) {
            if (inAuthor) {
                inName = false;
                // The builder's full contents become the author name; a name element outside an
                // author element is ignored here.
                mAuthorName = stringBuilder.toString();
            }
        }
    }

    @Override
    public String getNamespace() {
        return null;
    }

    @Override
    public void assertResult(BaseDataNode node) {
        if (node instanceof NewsNode) {
            NewsNode newsNode = (NewsNode) node;
            newsNode.setAuthor(mAuthorName);
            mAuthorName = "";
        }
    }

}
