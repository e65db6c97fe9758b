/*
 * Dispatches SAX element start and end events to the registered plugins in the order they were
 * added, and leaves the parsed result to subclasses through getResult. The constructor calls
 * initialize, which replaces the plugin list with an empty one, so any later initialize call drops
 * every registered plugin.
 */
package com.talvetra.utils.parser.pack;

import com.talvetra.utils.parser.model.BaseDataNode;
import com.talvetra.utils.parser.plugins.IParsePlugin;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public abstract class BaseParsePack implements IParsePlugin {

    protected List<IParsePlugin> plugins = null;

    public BaseParsePack() {
        initialize();
    }

    public abstract BaseDataNode getResult();

    /**
     * Initialize member.
     */
    @Override
    public void initialize() {
        plugins = new ArrayList<IParsePlugin>();
    }

    @Override
    public void startElemet(String namespaceURI, String localName, String qName, Attributes atts) {
        for(IParsePlugin plugin : plugins) {
            plugin.startElemet(namespaceURI, localName, qName, atts);
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName, StringBuilder sb) {
        for(IParsePlugin plugin : plugins) {
            plugin.endElement(namespaceURI, localName, qName, sb);
        }
    }

    /**
     * Add parse plugin to array.
     * @param plugin parser plugin.
     */
    public void addPlugin(IParsePlugin plugin) {
        // Each plugin is reset before it joins the list; adding the same plugin twice makes it
        // receive every event twice.
        plugin.initialize();
        plugins.add(plugin);
    }
}
