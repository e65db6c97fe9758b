package com.talvetra.utils.content_extractor;

/**
 * Holds one piece of text with its index and position range, plus flags about the tags around it;
 * every flag starts false.
 */
public class HTMLContentInfo {

    /// STRING member variables
    String m_sContent;
    /// INT member variables
    int m_iIndex;	/* content index */

    int m_iPosStart;	/* start position of content */

    int m_iPosEnd;		/* end position of content */

    boolean m_bIsNearSpecificTag;
    boolean m_bIsContainerTagAhead;
    boolean m_bIsContainerTagBehind;
    boolean m_bIsBetweenLiTags;
    boolean m_bIsBetweenHTags;
    boolean m_bIsBetweenATags;

    public HTMLContentInfo() {
        m_bIsNearSpecificTag = false;
        m_bIsContainerTagAhead = false;
        m_bIsContainerTagBehind = false;
        m_bIsBetweenLiTags = false;
        m_bIsBetweenHTags = false;
        m_bIsBetweenATags = false;
    }
}
