/*
 * Pairs an HTML named-entity string with the single char it stands for.
 */
package com.talvetra.utils.content_extractor.text_analyzer;

class HTMLNamedEntitiesMap {
	String NE; //named entities
	char uniChar;

	HTMLNamedEntitiesMap(String temp, char c) { NE=temp; uniChar=c; }
}
