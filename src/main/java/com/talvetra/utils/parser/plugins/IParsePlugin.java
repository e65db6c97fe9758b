/*
 * Callbacks a feed parser drives per plugin: element start and end events, a namespace the plugin
 * matches on, and a hook that copies gathered values into a node.
 */
package com.talvetra.utils.parser.plugins;

import com.talvetra.utils.parser.model.BaseDataNode;

import org.xml.sax.Attributes;

/**
 * 
 * Parse Plugin
 * 
 * 
 */
public interface IParsePlugin {
    public void initialize();

    public void startElemet(String uri, String localName, String qName, Attributes attributes);

    public void endElement(String uri, String localName, String qName, StringBuilder stringBuilder);

    public String getNamespace();

    public void assertResult(BaseDataNode node);
}
