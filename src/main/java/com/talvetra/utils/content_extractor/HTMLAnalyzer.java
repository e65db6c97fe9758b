package com.talvetra.utils.content_extractor;

import com.talvetra.utils.content_extractor.text_analyzer.CharChecker;
import com.talvetra.utils.content_extractor.text_analyzer.SentenceAnalyzer;

/**
 * Character-level HTML helpers; all positions index into the given text, and end positions are
 * inclusive.
 */
public class HTMLAnalyzer {
    public static String sTagPassed[] = {"p","br","img","meta","input","embed","link","param","area","hr","col","?xml"};

    /**
     *  Get matched value in a html tag
     * @param sTag [IN]
     * @param sAttributeName [IN]
     * @param pos_value [OUT], start and end position of the value; left untouched
     *         when sTag is empty
     *         when sTag.charAt(0)!='<' or sTag.charAt(sTag.length()-1) != '>'
     *         when the required attribute is not contained in the tag
     *         when there are no valid character to describe value after '='
     *         when the closing quote character is missing
     *
     * @return matched value if successful; empty string otherwise
     */
    public static String GetValueInHTMLTag(String sTag, String sAttributeName,int pos_value[]) {
        // Checked first so the bracket test below cannot index an empty string.
        if (sTag.length() == 0) {
            return "";
        }

        // Requiring the closing '>' lets every scan below stop at length-1 without a separate
        // bounds check.
        if (sTag.charAt(0) != '<' || sTag.charAt(sTag.length()-1) != '>') {
            return "";
        }

        // Attribute names are matched case-insensitively; the returned value keeps its case.
        sAttributeName = sAttributeName.toLowerCase();

        int iPos_eq= -1;
        int iPos_attribute_start= -1;
        int iPos_attribute_end = -1;

        do {
            iPos_eq = sTag.indexOf('=', iPos_eq+1);

            if (iPos_eq == -1) {    // if '=' not found, return value is empty string
                // this status is the final exit status for searching complete and not found
                return "";
            }

                // Walks left from '=', skips blanks (space, newline, tab, no-break space 160),
                // then takes the name up to the next blank. It stops before index 0, so a name
                // touching '<' yields no start.
                for (int i=iPos_eq-1;i>0;) {
                    char c = sTag.charAt(i);
                    if (c != ' ' && c != '\n' && (int)c != 160 && c != '\t') {
                        if (iPos_attribute_end == -1) {
                            iPos_attribute_end = i;
                        }
                        i--;
                    }
                    else {
                        if (iPos_attribute_end == -1) {
                            i--;
                            continue;
                        }
                        else {
                            iPos_attribute_start = i+1;

                            break;
                        }
                    }
                }

                if (iPos_attribute_start == -1) {    // if attribute not found, "=" is not for attribute, return value is empty string
                    // this status shall continue to loop if '=' is at midway and not prefixed with attribute
                    iPos_attribute_end = -1;
                    iPos_eq++;
                    continue;
                }



                String sAttributeName_tmp = sTag.substring(iPos_attribute_start,iPos_attribute_end+1);
                sAttributeName_tmp = sAttributeName_tmp.toLowerCase();

                if (!sAttributeName_tmp.equals(sAttributeName)) {    // attribute name not matched
                    // this status shall check if it is the last 'attribute' for logic equal and continue to search
                    // if exists
                    iPos_eq = Math.max(iPos_eq, iPos_attribute_end+2);
                    if (iPos_eq > sTag.length()-2) {
                        // the last 'attribute' has not been found, exit with status of not found
                        return "";
                    }
                    else {
                        // reset the attribute's name start pos and end pos and continue to search for next '='
                        iPos_attribute_end = -1;
                        iPos_attribute_start = iPos_attribute_end;
                        continue;
                    }
                }

                // Skips blanks after '='; a single or double quote there is recorded and stepped
                // over, so the value starts after it.
                char cQuoteMark = 0;
                iPos_attribute_start = iPos_eq+1;
                while (iPos_attribute_start < sTag.length()-1) {
                    char c = sTag.charAt(iPos_attribute_start);
                    if (c == '\"' || c == '\'') {
                        cQuoteMark = c;
                        iPos_attribute_start++;
                        break;
                    }

                    if (c != ' ' && c != '\n' && (int)c != 160 && c != '\t') {
                        break;
                    }

                    iPos_attribute_start++;
                }

                // Reaching the index of '>' means only blanks followed '='.
                if (iPos_attribute_start == sTag.length()-1) {   // no valid character to describe value, return
                    return "";
                }

                if (cQuoteMark == 0) {   //if there is no quotation mark, the value is finished with white space or '>'
                    // The first value character is already known to be non-blank, so the scan
                    // starts one past it; an unquoted value ends at a blank or at the closing '>'.
                    iPos_attribute_end = iPos_attribute_start + 1;
                    while (iPos_attribute_end < sTag.length()-1) {
                        char c = sTag.charAt(iPos_attribute_end);
                        if (c == ' ' || c == '\n' || (int)c == 160 || c == '\t') {
                            break;
                        }

                        iPos_attribute_end++;
                    }
                }
                else {    //if there is quotation mark around start position, the value is finished until the ending mark
                    // A quoted value may contain blanks and ends at the matching quote; an empty
                    // quoted value gives start == end and an empty result.
                    iPos_attribute_end = sTag.indexOf(cQuoteMark,iPos_attribute_start);
                    if (iPos_attribute_end == -1) {    // if the end quotation mark is not found, return
                        return "";
                    }
                }

                // now, the attribute value has been identified, save position info of attribute value to the array
                pos_value[0] = iPos_attribute_start;
                // pos_value must hold at least two elements, and both stored positions are
                // inclusive. Example: for <a href="x.htm"> the name sits at 3..6 and '=' at 7, so
                // pos_value becomes {9, 13} with value x.htm.
                pos_value[1] = iPos_attribute_end-1;

                return sTag.substring(iPos_attribute_start,iPos_attribute_end);

        } while (iPos_eq!= -1);

        return "";
    }

    /**
     *  Get matched value in a html tag
     * @param sTag [IN]
     * @param sAttributeName [IN]
     *
     * @return matched value if successful; empty string otherwise
     * 		   this function is same as above, but just for the caller with no need to know where the value is
     */
    public static String GetValueInHTMLTag(String sTag, String sAttributeName) {
        // Throwaway array for callers who do not need the positions.
        int pos_value[] = {-1,-1};
        return GetValueInHTMLTag(sTag, sAttributeName, pos_value);
    }


    /**
     * 	Get an rebuilt url that added with relative path parts in case of IN url is relative one
     * @param sUrl [IN] can be with relative path, or in form of "http:...", "mailto:...", "https:..."
     * @param sWebBaseUrl [IN] absolute one
     * @return if sUrl is an RefURL of this web page, return the same sUrl, rebuilt url otherwise
     */
    static public String GetRebuiltUrl(String sUrl, String sWebBaseUrl) {
        // Trimmed before the empty and scheme checks, so leading blanks cannot hide "http:".
        StringBuffer sbUrl = new StringBuffer(sUrl);
        // delete beginning and ending space characters and "\n"
        SentenceAnalyzer.DeleteOuterBlankAndNewline(sbUrl);
        sUrl = sbUrl.toString();

        if (sUrl.length() == 0) {
            return "";
        }

        // With no base there is nothing to join, so the trimmed url comes back unchanged.
        if (sWebBaseUrl.length() == 0) {
            return sUrl;
        }

        // Firstly check if sUrl is absolute, go back if yes
        if (  sUrl.indexOf("http:") == 0
                || sUrl.indexOf("https:") == 0
                || sUrl.indexOf("mailto:") == 0
        ) {
            return sUrl;
        }

        if (sWebBaseUrl.indexOf("http://") == -1
                && sWebBaseUrl.indexOf("https://") == -1
                && sWebBaseUrl.indexOf("/") != 0) {
            sWebBaseUrl = "http://" + sWebBaseUrl;
        }


        // sUrl is not absolute, add path part of sWebBaseUrl to it
        StringBuffer sbRebuiltUrl;;

        if (sUrl.indexOf("../") == 0 || sUrl.indexOf("./") == 0) {
            int iPos_last_slash = sWebBaseUrl.lastIndexOf("/");
            if (iPos_last_slash != -1 && !sWebBaseUrl.startsWith("//", iPos_last_slash - 1)) {
                sbRebuiltUrl = new StringBuffer( sWebBaseUrl.substring(0, iPos_last_slash+1) );
            }
            else {    // if not found, there are only server part in the base url
                sbRebuiltUrl = new StringBuffer( sWebBaseUrl ).append("/");
            }

            sbRebuiltUrl.append(sUrl);
            sUrl = sbRebuiltUrl.toString();
        }
        else if (sUrl.indexOf("//") == 0) {
            // Protocol-relative urls always get "http:", even when the base is https.
            sbRebuiltUrl = new StringBuffer("http:"+sUrl);
            sUrl = sbRebuiltUrl.toString();
        }
        else {
            if (sUrl.indexOf('/') == 0) {
                int iPos_slash = sWebBaseUrl.indexOf("/",8);
                if (iPos_slash != -1) {
                    sbRebuiltUrl = new StringBuffer( sWebBaseUrl.substring(0,iPos_slash) );
                }
                else {
                    sbRebuiltUrl = new StringBuffer( sWebBaseUrl );
                }

                sbRebuiltUrl.append(sUrl);
                sUrl = sbRebuiltUrl.toString();
            }
            else {
                String sBasePart = sWebBaseUrl;
                // the path replaces the page name, i.e. what follows the last '/' past "https://"
                if (sWebBaseUrl.lastIndexOf('/') > 7) {
                    sBasePart = sWebBaseUrl.substring(0, sWebBaseUrl.lastIndexOf('/') + 1);
                } else if (sWebBaseUrl.charAt(sWebBaseUrl.length()-1) != '/') {
                    sBasePart = new StringBuffer(sBasePart).append("/").toString();
                }

                sUrl = sBasePart + sUrl;

            }
        }

        return sUrl;
    }

    /**
     * Finds the tag whose '<' is at or after iPosition (bIsNext) or at or before it, passing over
     * any '<' that cannot open a tag. Positions stay -1 when there is none; iPosEnd stays -1 when
     * the tag never closes.
     */
    public static ContentPosStruct GetTagInfo(StringBuffer sbHTML, int iPosition, boolean bIsNext)
    {
        ContentPosStruct cpsTag = new ContentPosStruct();

        // A start position out of range returns the empty result instead of throwing.
        if (iPosition >= sbHTML.length()
                || iPosition < 0)
        {
            return cpsTag;
        }


        int iPos;
        char cNext,c;


        do {

            if (bIsNext)
            {
                cpsTag.iPosStart = sbHTML.indexOf("<",iPosition);

            }
            else {
                cpsTag.iPosStart = sbHTML.lastIndexOf("<",iPosition);
            }

            // A '<' in the last two characters has no room for a name and '>'; this also keeps the
            // charAt(start+2) read below in range.
            if (cpsTag.iPosStart == -1
                    || cpsTag.iPosStart >= sbHTML.length()-2)
            {
                return cpsTag;
            }


            cNext = sbHTML.charAt(cpsTag.iPosStart+1);


            // Only a '<' followed by an ASCII letter, '/', or a '?' that is not directly closed
            // counts as a tag start.
            if (((int)cNext >= 65 && (int)cNext <= 90 || (int)cNext >= 97 && (int)cNext <= 122)
                    || cNext == '/'
                    || cNext == '?' &&  sbHTML.charAt(cpsTag.iPosStart + 2) != '>')
            {
                break;
            }

            // A "<!--" comment is returned whole, ending on the '>' of "-->"; "<!-->", an unclosed
            // comment and other "<!" forms fall through to the ordinary tag scan.
            if (cNext == '!')
            {
                if (sbHTML.length() > cpsTag.iPosStart + 6
                        && sbHTML.substring(cpsTag.iPosStart + 2,cpsTag.iPosStart + 4).compareTo("--") == 0
                        && sbHTML.charAt(cpsTag.iPosStart + 4) != '>')
                {
                    int iPos_end_temp = sbHTML.indexOf("-->", cpsTag.iPosStart + 4);
                    if (iPos_end_temp != -1)
                    {
                        cpsTag.iPosEnd = iPos_end_temp + 2;
                        cpsTag.sContent = sbHTML.substring(cpsTag.iPosStart,cpsTag.iPosEnd+1);
                        return cpsTag;
                    }

                }
                break;
            }

            // Anything else is text, so step past this '<' in the search direction; going backward
            // past index 0 makes lastIndexOf return -1 and ends the search.
            if (bIsNext)
            {
                iPosition = cpsTag.iPosStart + 1;
            }
            else {
                iPosition = cpsTag.iPosStart - 1;
            }

        } while (true);


        // A '>' ends the tag unless it lies inside a quote opened after '='; a quote of the other
        // kind inside the value is ignored, and the matching quote closes it.
        char cQuote = 0;
        boolean bSearchedEQ = false;
        int iQuoteNum = 0;
        for(iPos = cpsTag.iPosStart+1;iPos<sbHTML.length();iPos++)
        {
            c = sbHTML.charAt(iPos);

            if (c == '>'
                    && (!bSearchedEQ || iQuoteNum == 0))
            {
                break;
            }
            if (c == '=')
            {
                bSearchedEQ = true;
            }
            else if((c == '\"' || c == '\'')
                    && bSearchedEQ)
            {
                if (iQuoteNum == 0)
                {
                    cQuote = c;
                    iQuoteNum++;
                }
                else {
                    if (c == cQuote)
                    {
                        bSearchedEQ = false;
                        iQuoteNum = 0;
                    }

                }
            }
        }


        // With no closing '>', the content runs to the end of the buffer and iPosEnd stays -1.
        if (iPos == sbHTML.length())
        {
            cpsTag.sContent = sbHTML.substring(cpsTag.iPosStart,sbHTML.length());
        }
        else {
            cpsTag.iPosEnd = iPos;
            cpsTag.sContent = sbHTML.substring(cpsTag.iPosStart, iPos+1);
        }

        return cpsTag;
    }

    public static ContentPosStruct GetNextTagInfo(StringBuffer sbHTML, int iPosition) {
        return GetTagInfo(sbHTML, iPosition, true);
    }


    /**
     * Works on a copy with the same characters, so result positions also index into sHTML.
     */
    public static ContentPosStruct GetNextTagInfo(String  sHTML, int iPosition) {
        StringBuffer sb = new StringBuffer(sHTML);
        return GetTagInfo(sb, iPosition, true);
    }

    public static ContentPosStruct GetPrevTagInfo(StringBuffer sbHTML, int iPosition) {
        return GetTagInfo(sbHTML, iPosition, false);
    }


    /**
     * 	GetTagName
     * @param sTag: the content of the tag type
     * @return return the tag name if successful, empty string otherwise
     */
    public static String GetTagName(String sTag)
    {
        if (sTag.length() == 0)
        {
            return "";
        }

        if (sTag.charAt(0) != '<'
                || sTag.charAt(sTag.length()-1) != '>')
        {
            return "";
        }

        int iPos_tagname_start = 1;
        // The bracket checks guarantee a length of at least 2, so index 1 exists; the leading '/'
        // of a closing tag is left out of the name.
        if (sTag.charAt(1) == '/')
        {
            iPos_tagname_start = 2;
        }

        // The name is taken to be at least one character long. It ends at a blank, newline, tab,
        // no-break space or, in an opening tag only, at '/': "<br/>" gives "br" and "</div>" gives
        // "div".
        int iPos_tagname_end = iPos_tagname_start + 1;
        char c;
        while (iPos_tagname_end < sTag.length()-1)
        {
            c = sTag.charAt(iPos_tagname_end);
            if (c == ' ' || CharChecker.is_newline(c) || (int)c == 9 || (int)c == 160 || (c == '/' && iPos_tagname_start == 1))
            {
                break;
            }
            iPos_tagname_end++;
        }

        return sTag.substring(iPos_tagname_start,iPos_tagname_end);
    }

    /**
     * 	IsHTag
     * @param sTagName: tag name
     * @return boolean value
     */
    public static boolean IsHTag(String sTagName)
    {
        boolean isResult = false;

        // Accepts only h1 to h6, case-insensitively; names of any other length are rejected first.
        if (sTagName.length() == 2)
        {
            String sTagName_lower = sTagName.toLowerCase();
            if (sTagName_lower.charAt(0) == 'h'
                    && sTagName_lower.charAt(1) >= '1'
                    && sTagName_lower.charAt(1) <= '6')
            {
                isResult = true;
            }
        }

        return isResult;
    }

    public static boolean IsContainerTagName(String sTagName) {
        boolean isResult = false;
        String sTagName_lower = sTagName.toLowerCase();

        // Compared in lower case, so "DIV" counts too; h1 to h6 are included through IsHTag.
        if (sTagName_lower.equals("div")
                || IsHTag(sTagName_lower)
                || sTagName_lower.equals("tr")
                || sTagName_lower.equals("table")
                || sTagName_lower.equals("ul")
                || sTagName_lower.equals("li")
                || sTagName_lower.equals("dd")
                || sTagName_lower.equals("dt")
                || sTagName_lower.equals("section")
        ) {
            isResult = true;
        }

        return isResult;
    }

    public static boolean IsUnimportantTagName(String sTagName) {
        boolean isResult = false;
        String sTagName_lower = sTagName.toLowerCase();

        // Uses the same lower-case comparison as IsContainerTagName.
        if (sTagName_lower.equals("script")
                || sTagName_lower.equals("style")
                || sTagName_lower.equals("noscript")
                || sTagName_lower.equals("select")
                || sTagName_lower.equals("textarea")) {
            isResult = true;
        }

        return isResult;
    }


    /**
     * Walks outward from cps to the nearest tag with the same name, compared case-insensitively.
     * Forward it tries each "</" after cps and returns that tag's '>' index; backward it tries
     * each '<' before cps and returns its '<' index. Gives -1 when none matches.
     */
    private static int GetScriptBoundryPosition(StringBuffer sbHTML, ContentPosStruct cps, boolean bIsSearchEnd)
    {
        int iPos;
        int iBoundary = -1;
        ContentPosStruct cpsNextTag = cps;
        while (true)
        {
            if (bIsSearchEnd)
            {
                iPos = sbHTML.indexOf( "</",cpsNextTag.iPosEnd+1);
            }
            else {
                iPos = sbHTML.lastIndexOf("<",cpsNextTag.iPosStart-1);
            }

            if (iPos == -1)
            {
                break;
            }

            if (bIsSearchEnd)
            {
                cpsNextTag = GetNextTagInfo(sbHTML,iPos);
            }
            else {
                cpsNextTag = GetPrevTagInfo(sbHTML,iPos);
            }

            // The tag found must start exactly at the searched '<', because GetTagInfo may skip to
            // a different one; GetTagName drops the '/', so "</script>" matches "<script>".
            if (cpsNextTag.iPosStart == iPos
                    && GetTagName(cpsNextTag.sContent).toLowerCase().equals(GetTagName(cps.sContent).toLowerCase()) )
            {
                iBoundary = bIsSearchEnd ? cpsNextTag.iPosEnd : cpsNextTag.iPosStart;
                break;
            }

            // An unclosed tag has no end, so the next forward search starts after its '<'.
            if (bIsSearchEnd && cpsNextTag.iPosEnd == -1)
            {
                cpsNextTag.iPosEnd = iPos;
            }

        }

        return iBoundary;

    }

    public static int GetScriptStartPosition(StringBuffer sbHTML, ContentPosStruct cps)
    {
        return GetScriptBoundryPosition(sbHTML,cps,false);
    }


    public static int GetScriptEndPosition(StringBuffer sbHTML, ContentPosStruct cps)
    {
        return GetScriptBoundryPosition(sbHTML,cps,true);
    }


}
