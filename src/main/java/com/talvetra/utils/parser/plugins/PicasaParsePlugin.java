/*
 * Reads the trimmed text of the albumtitle element in the Picasa photos namespace and sets it as
 * the album title of each NewsNode passed to assertResult. The namespace URI must match exactly,
 * while the local name is compared case-insensitively. The m_in flag makes endElement record text
 * only after a matching start. The result is never cleared, so later nodes keep the last title
 * seen until another albumtitle element closes.
 */
package com.talvetra.utils.parser.plugins;

import com.talvetra.utils.parser.model.BaseDataNode;
import com.talvetra.utils.parser.model.NewsNode;

import org.xml.sax.Attributes;

/**
 * 
 * Picasa Feed Parse Plugin
 * 
 * 
 */
public class PicasaParsePlugin implements IParsePlugin {

    private boolean m_in = false;
    private String mResult = "";
    private String mKey = "albumtitle";

    @Override
    public void initialize() {

    }

    @Override
    public void startElemet(String uri, String localName, String qName, Attributes attributes) {
        // Calling equals on the constant namespace means a null uri simply fails the match instead
        // of throwing.
        if (getNamespace().equals(uri) && localName.equalsIgnoreCase(mKey)) {
            m_in = true;
        }
    }

    @Override
    public String getNamespace() {
        return "http://schemas.google.com/photos/2007";
    }

    @Override
    public void endElement(String uri, String localName, String qName, StringBuilder stringBuilder) {
        if (m_in && getNamespace().equals(uri) && localName.equalsIgnoreCase(mKey)) {
            // Trimming drops surrounding whitespace and line breaks, e.g. "  Holidays\n" becomes
            // "Holidays".
            mResult = stringBuilder.toString().trim();
            m_in = false;
        }
    }

    @Override
    public void assertResult(BaseDataNode node) {
        if (node instanceof NewsNode) {
            NewsNode newsNode = (NewsNode) node;
            newsNode.setAlbumTitle(mResult);
        }
    }

}
