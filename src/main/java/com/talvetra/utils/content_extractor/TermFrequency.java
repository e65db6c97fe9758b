package com.talvetra.utils.content_extractor;

/**
 * Pairs a term with its count; term starts null and frequency 0.
 */
public class TermFrequency {
    public StringBuffer term;

    public int frequency;	// The number of occurrences of the term
}
