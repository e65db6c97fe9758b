package com.talvetra.utils.content_extractor;

public class ContentPosStruct
{
    public String sContent = "";	/* tag content if tag */
    /**
     * -1 in either position means not found; sContent stays empty until set.
     */
    public int iPosStart = -1;		/* start position of content */
    public int iPosEnd = -1;		/* end position of content */

    public ContentPosStruct() {

    }

    public ContentPosStruct(String s,int iStart,int iEnd) {
        sContent = s;
        iPosStart = iStart;
        iPosEnd = iEnd;
    }
}
