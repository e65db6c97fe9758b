/*
 * Collects the text of name and email elements and attaches them to a NewsNode as extras under the
 * keys "name" and "email". Unlike the Flickr plugin, there is no nesting check, so any name or
 * email element in the feed counts. Each closing tag overwrites the stored value, so the last one
 * seen before assertResult wins. assertResult then clears both values, so the next entry starts
 * from empty strings.
 */
package com.talvetra.utils.parser.plugins;

import com.talvetra.utils.parser.model.BaseDataNode;
import com.talvetra.utils.parser.model.NewsNode;

import org.xml.sax.Attributes;

/**
 * 
 * Gmail atom plugin
 * 
 * 
 */
public class GmailParsePlugin implements IParsePlugin {

    private final String KEY_NAME = "name";
    private final String KEY_EMAIL = "email";

    private boolean inName = false;
    private boolean inEmail = false;

    private String mName = "";
    private String mEmail = "";

    @Override
    public void initialize() {

    }

    @Override
    public void startElemet(String uri, String localName, String qName, Attributes atts) {
        if (localName.equalsIgnoreCase(KEY_NAME)) {
            inName = true;
        } else if (localName.equalsIgnoreCase(KEY_EMAIL)) {
            inEmail = true;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName, StringBuilder stringBuilder) {
        // The builder is converted on every end event, including elements this plugin ignores.
        String currentValue = stringBuilder.toString();
        if (localName.equalsIgnoreCase(KEY_NAME)) {
            inName = false;
            mName = currentValue;
        } else if (localName.equalsIgnoreCase(KEY_EMAIL)) {
            inEmail = false;
            mEmail = currentValue;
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
            // Both extras are put even when empty, so the node always carries both keys after this
            // call.
            newsNode.putExtra(KEY_NAME, mName);
            newsNode.putExtra(KEY_EMAIL, mEmail);
            mName = "";
            mEmail = "";
        }
    }

}
