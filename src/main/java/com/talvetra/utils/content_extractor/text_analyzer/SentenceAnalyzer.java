/*
 * Provides text helpers for HTML-derived content: counting words in mixed CJK and space-separated
 * text, measuring the longest common subsequence of two strings, trimming or collapsing
 * whitespace, finding a trailing parenthesised part, and decoding HTML character references. All
 * methods are static, and most change the given StringBuffer in place instead of returning a new
 * value. The only shared state is NEMap, which the static initializer fills once and
 * ConvertHTMLCodeToCharEntities reads. ConvertHexToDec serves the hex branch of that decoder, and
 * is_empty_string serves isStringContainInformation. The String overload of StringWordNumbers and
 * HTMLStringWordNumbers both end in the StringBuffer version, which holds the counting rules.
 */
package com.talvetra.utils.content_extractor.text_analyzer;

import com.talvetra.utils.content_extractor.ContentPosStruct;
import com.talvetra.utils.content_extractor.HTMLAnalyzer;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;

public class SentenceAnalyzer {
    static final int CHAR_IS_CJK = 2;
    static final int CHAR_IS_LATIN = 1;
    static final int IS_RESET = 0;

    // HTML named character entities and the characters they stand for
    static Map<String, Character> NEMap = new HashMap<String, Character>();

    /**
     * Replaces the buffer's contents in place rather than returning a new string, so every holder
     * of this StringBuffer sees the lowercase text. String.toLowerCase() here follows the default
     * locale.
     */
    public static void StringBufferToLowerCase(StringBuffer oStr) {
        String sTemp = oStr.toString();
        oStr.setLength(0);
        oStr.append(sTemp.toLowerCase());
    }

    /**
     * Uses a dynamic-programming table in which iMap[y][x] holds the LCS length of the first x
     * chars of s1 and the first y chars of s2. Row 0 and column 0 are the empty-prefix base. Time
     * and memory grow with s1.length() times s2.length(). Example: "abcde" and "ace" give 3, and
     * if either string is empty the main loops fill nothing and the result is 0.
     */
    public static int LongestCommonSubsequenceLength(String s1, String s2) {
        int[] dims = {s2.length() + 1, s1.length() + 1};
        // Rows are indexed by s2 and columns by s1, so the final answer sits at
        // iMap[s2.length()][s1.length()].
        int[][] iMap = (int[][]) Array.newInstance(int.class, dims);
        for (int x = 0; x <= s1.length(); x++) {
            iMap[0][x] = 0;
        }
        for (int y = 0; y <= s2.length(); y++) {
            iMap[y][0] = 0;
        }
        // Each pass k fills an L shape: row k from column k rightward, then column k from row k+1
        // downward. Every cell reads its upper, left and upper-left neighbours, and those lie in
        // row or column k-1 or earlier in the same pass, so they are already set when read.
        for (int y2 = 1; y2 <= s2.length(); y2++) {
            // Starting at x2 = y2 works because the cells left of the diagonal in this row were
            // written by earlier column passes.
            for (int x2 = y2; x2 <= s1.length(); x2++) {
                // A match extends the diagonal. With s1 "ab" and s2 "b", cell [1][2] becomes
                // iMap[0][1] + 1 = 1.
                if (s1.charAt(x2 - 1) == s2.charAt(y2 - 1)) {
                    iMap[y2][x2] = iMap[y2 - 1][x2 - 1] + 1;
                } else {
                    iMap[y2][x2] = Math.max(iMap[y2 - 1][x2], iMap[y2][x2 - 1]);
                }
            }
            // The column pass runs only while column y2 exists, that is y2 <= s1.length(). When s2
            // is longer, rows past s1.length() get no row pass and are filled entirely by earlier
            // column passes.
            if (y2 - 1 < s1.length()) {
                for (int y3 = y2 + 1; y3 <= s2.length(); y3++) {
                    if (s2.charAt(y3 - 1) == s1.charAt(y2 - 1)) {
                        iMap[y3][y2] = iMap[y3 - 1][y2 - 1] + 1;
                    } else {
                        iMap[y3][y2] = Math.max(iMap[y3 - 1][y2], iMap[y3][y2 - 1]);
                    }
                }
            }
        }
        return iMap[s2.length()][s1.length()];
    }

    /**
     * Counts each CJK char (as judged by CharChecker.is_CJK) as one word, and each maximal run of
     * other non-separator chars as one word. Separators are space, tab, char 160 and whatever
     * CharChecker.is_newline accepts. bNotCJK records whether such a run is open and not yet
     * counted. Example: "ab 中文" counts "ab" at the space, then 1 for each ideograph, giving 3.
     * "ab中" gives 2 because the CJK char also closes the open run. An empty buffer returns 0.
     */
    public static int StringWordNumbers(StringBuffer oStr) {
        int iWordCount = 0;
        boolean bNotCJK = false;
        char cKey = 0;
        for (int iIndex = 0; iIndex < oStr.length(); iIndex++) {
            cKey = oStr.charAt(iIndex);
            if (CharChecker.is_CJK(cKey)) {
                // A CJK char ends any open run, so that run is counted here before the char
                // itself.
                if (bNotCJK) {
                    iWordCount++;
                }
                // Char 12288 closes an open run like other CJK chars but adds no word of its own.
                if (cKey != 12288) {
                    iWordCount++;
                }
                bNotCJK = false;
            } else if (cKey == ' ' || CharChecker.is_newline(cKey) || cKey == '\t' || cKey == 160) {
                if (bNotCJK) {
                    iWordCount++;
                }
                bNotCJK = false;
            } else {
                bNotCJK = true;
            }
        }
        // A run still open at the end has no separator after it, so it is counted here. For "a b",
        // the "b" is counted only at this step.
        if (bNotCJK && cKey != ' ' && !CharChecker.is_newline(cKey) && cKey != '\t' && cKey != 160) {
            iWordCount++;
        }
        return iWordCount;
    }

    /**
     * Wraps the String in a buffer so that both overloads share one set of counting rules.
     */
    public static int StringWordNumbers(String oStr) {
        StringBuffer sbStr = new StringBuffer(oStr);
        return StringWordNumbers(sbStr);
    }

    /**
     * Strips each tag span reported by HTMLAnalyzer.GetNextTagInfo from a copy of the text, then
     * counts words in what remains. Spans are deleted without inserting a space, so the text on
     * either side of a removed tag joins into one run.
     */
    public static int HTMLStringWordNumbers(String sStr) {
        StringBuffer sbStr = new StringBuffer(sStr);
        ContentPosStruct cpsNextTag = new ContentPosStruct();
        while (true) {
            // Each search starts one char past the end of the previous span.
            cpsNextTag = HTMLAnalyzer.GetNextTagInfo(sbStr, cpsNextTag.iPosEnd + 1);
            if (cpsNextTag.iPosEnd == -1) {
                break;
            }
            sbStr.delete(cpsNextTag.iPosStart, cpsNextTag.iPosEnd + 1);
            // After the delete, later text shifts left to where the tag began. Setting iPosEnd to
            // iPosStart - 1 makes the next search start exactly at iPosStart, so text right after
            // a removed tag is not skipped. The loop ends when iPosEnd comes back as -1.
            cpsNextTag.iPosEnd = cpsNextTag.iPosStart - 1;
        }
        return StringWordNumbers(sbStr);
    }

    /**
     * True when the text holds only space, tab, char 160, newlines or complete "&nbsp;" sequences.
     * An empty string is also true. "&nbsp" without ';' counts as content.
     */
    public static boolean is_empty_string(String sStr) {
        int i = 0;
        while (i < sStr.length()) {
            char c = sStr.charAt(i);
            if (c != ' ' && c != 160 && !CharChecker.is_newline(c) && c != '\t') {
                // The bounds check keeps substring(i, i + 6) inside the string, because "&nbsp;"
                // is six chars and needs six chars remaining from i.
                if (c != '&' || i + 5 >= sStr.length() || !sStr.substring(i, i + 6).equals("&nbsp;")) {
                    return false;
                }
                // Together with the i++ below, this moves past all six chars of "&nbsp;".
                i += 5;
            }
            i++;
        }
        return true;
    }

    /**
     * Applies the same rule as is_empty_string to a StringBuffer without converting it to a String
     * first. Only blanks, newlines and complete "&nbsp;" sequences are allowed, and an empty
     * buffer gives true.
     */
    public static boolean is_empty_StringBuffer(StringBuffer sStr) {
        int i = 0;
        while (i < sStr.length()) {
            char c = sStr.charAt(i);
            if (c != ' ' && c != 160 && !CharChecker.is_newline(c) && c != '\t') {
                if (c != '&' || i + 5 >= sStr.length() || sStr.substring(i, i + 6).compareTo("&nbsp;") != 0) {
                    return false;
                }
                i += 5;
            }
            i++;
        }
        return true;
    }

    /**
     * Normalises whitespace in place in two passes. The first removes leading spaces, line feeds
     * (10) and tabs (9). The second replaces each run of space, line feed, tab or carriage return
     * (13) with one space. Trailing runs are collapsed, not removed, so "  a \r\n\tb  " becomes "a
     * b ". A carriage return at the very start is not in the first pass's set, so "\r a" becomes "
     * a".
     */
    public static void ReformatHTMLStringBuffer(StringBuffer sStr) {
        int iPos_end = 0;
        while (sStr.length() > 0 && iPos_end < sStr.length() && (sStr.charAt(iPos_end) == ' ' || sStr.charAt(iPos_end) == 10 || sStr.charAt(iPos_end) == 9)) {
            iPos_end++;
        }
        // Removes the whole leading prefix with a single delete call instead of one char at a
        // time.
        sStr.delete(0, iPos_end);
        // collapse every run of whitespace into a single space
        int iPos_start = 0;
        while (iPos_start < sStr.length()) {
            if (sStr.charAt(iPos_start) == ' ' || sStr.charAt(iPos_start) == 10 || sStr.charAt(iPos_start) == 9 || sStr.charAt(iPos_start) == 13) {
                iPos_end = iPos_start + 1;
                while (iPos_end < sStr.length() && (sStr.charAt(iPos_end) == ' ' || sStr.charAt(iPos_end) == 10 || sStr.charAt(iPos_end) == 9 || sStr.charAt(iPos_end) == 13)) {
                    iPos_end++;
                }
                // The replace shortens the buffer. iPos_start then steps past the single space
                // onto the next non-whitespace char, so no run is collapsed twice.
                sStr.replace(iPos_start, iPos_end, " ");
            }
            iPos_start++;
        }
    }

    /**
     * Removes trailing spaces, carriage returns, line feeds and char 160 one at a time. A tab
     * stops the trimming, and an empty buffer is left as it is.
     */
    public static void TrimStringBack(StringBuffer sStr) {
        while (sStr.length() > 0) {
            char c = sStr.charAt(sStr.length() - 1);
            if (c == ' ' || c == 13 || c == 10 || c == 160) {
                sStr.delete(sStr.length() - 1, sStr.length());
            } else {
                return;
            }
        }
    }

    /**
     * Strips space, char 160 and char 12288 from the front only. DeleteOuterBlankFromBack checks
     * only space and char 160.
     */
    public static void DeleteOuterSpaceFromFront(StringBuffer sStr) {
        while (sStr.length() > 0 && (sStr.charAt(0) == ' ' || sStr.charAt(0) == 160 || sStr.charAt(0) == 12288)) {
            sStr.delete(0, 1);
        }
    }

    public static void DeleteOuterBlankFromBack(StringBuffer sStr) {
        while (sStr.length() > 0 && (sStr.charAt(sStr.length() - 1) == ' ' || sStr.charAt(sStr.length() - 1) == 160)) {
            sStr.delete(sStr.length() - 1, sStr.length());
        }
    }

    public static void DeleteOuterBlankFromFront(StringBuffer sStr) {
        while (sStr.length() > 0 && (sStr.charAt(0) == ' ' || sStr.charAt(0) == 160)) {
            sStr.delete(0, 1);
        }
    }

    /**
     * Trims spaces and char 160 from both ends, for example "  ab " becomes "ab". Tabs and
     * newlines at the ends are kept.
     */
    public static void DeleteOuterBlank(StringBuffer sStr) {
        DeleteOuterBlankFromBack(sStr);
        DeleteOuterBlankFromFront(sStr);
    }

    /**
     * Trims space, carriage return, line feed and tab from both ends, but not char 160. The back
     * pass only scans until it finds the last other char, then deletes once. If every char is
     * whitespace, the first loop returns without deleting, so such a buffer is left unchanged
     * rather than emptied. Example: " \tab \n" becomes "ab".
     */
    public static void DeleteOuterBlankAndNewline(StringBuffer sStr) {
        int iDelete_pos = sStr.length() - 1;
        while (true) {
            if (sStr.length() <= 0) {
                break;
            }
            char c = sStr.charAt(iDelete_pos);
            if (c == ' ' || c == 13 || c == 10 || c == 9) {
                iDelete_pos--;
                if (iDelete_pos < 0) {
                    return;
                }
            } else {
                // Deletes everything after the last non-whitespace char in one call.
                sStr.delete(iDelete_pos + 1, sStr.length());
                break;
            }
        }
        // An empty buffer reaches this point and returns at once. Any other buffer now ends in a
        // non-whitespace char, so the forward scan stops on one before the end.
        iDelete_pos = 0;
        while (true) {
            if (sStr.length() > 0) {
                char c = sStr.charAt(iDelete_pos);
                if (c == ' ' || c == 13 || c == 10 || c == 9) {
                    iDelete_pos++;
                    if (iDelete_pos >= sStr.length()) {
                        return;
                    }
                } else {
                    // Removes the leading whitespace prefix in one call.
                    sStr.delete(0, iDelete_pos);
                    return;
                }
            } else {
                return;
            }
        }
    }

    /**
     * Takes the last ')' and the last '(' before it, and writes that '(' index into iInfoPos[0],
     * or -1 when either is missing. iInfoPos needs at least one slot and is written even when the
     * result is false. The result is true only when the ')' is the last char or is followed solely
     * by text that is_empty_string accepts. Example: "abc (de)" sets iInfoPos[0] to 4 and returns
     * true. "a (b) c" sets it to 2 but returns false.
     */
    public static boolean isStringContainInformation(StringBuffer sStr, int[] iInfoPos) {
        boolean bContainInfo = false;
        int iPos_left = -1;
        int iPos_right = sStr.lastIndexOf(")");
        if (iPos_right != -1) {
            // Searching from iPos_right - 1 keeps the '(' before the ')'. When ')' is at index 0,
            // the search starts at -1 and finds nothing.
            iPos_left = sStr.lastIndexOf("(", iPos_right - 1);
        }
        iInfoPos[0] = iPos_left;
        if (iPos_left != -1) {
            if (iPos_right == sStr.length() - 1) {
                bContainInfo = true;
            } else {
                // A tail made only of blanks or "&nbsp;" still counts as empty, so "x (y)&nbsp;"
                // returns true.
                String sTail = sStr.substring(iPos_right + 1, sStr.length());
                if (is_empty_string(sTail)) {
                    bContainInfo = true;
                }
            }
        }
        return bContainInfo;
    }

    /**
     * Reads the digits from the last, least significant one, multiplying iRValue by 16 for each
     * digit, and accepts both upper and lower case. Example: "7B" gives 11*1 + 7*16 = 123. An
     * empty string gives 0, and more than eight digits wrap around in int arithmetic.
     */
    public static int ConvertHexToDec(String sHex) {
        int iDecValue = 0;
        int iRValue = 1;
        for (int i = sHex.length() - 1; i >= 0; i--) {
            char c = sHex.charAt(i);
            if (c >= '0' && c <= '9') {
                iDecValue += (c - '0') * iRValue;
            } else if (c >= 'A' && c <= 'F') {
                iDecValue += ((c - 'A') + 10) * iRValue;
            } else if (c < 'a' || c > 'f') {
                // Any char that is not a hex digit ends the conversion with 32, the code of a
                // space, whatever digits came before it.
                return 32;
            } else {
                iDecValue += ((c - 'a') + 10) * iRValue;
            }
            iRValue *= 16;
        }
        return iDecValue;
    }

    /**
     * Decodes named references from NEMap and decimal or hex numeric references in place. A
     * missing ';' is accepted, so "&amp" and "&#65" decode like "&amp;" and "&#65;". Names that
     * are not in NEMap are left unchanged.
     */
    public static void ConvertHTMLCodeToCharEntities(StringBuffer sDoc) {
        int iPos = 0;
        while (iPos < sDoc.length()) {
            iPos = sDoc.indexOf("&", iPos);
            // A reference needs at least two chars after '&', so a bare "&a" at the very end is
            // left alone and ends the scan.
            if (iPos == -1 || iPos + 2 >= sDoc.length()) {
                break;
            }
            int iPos_separator;
            if (sDoc.charAt(iPos + 1) != '#') {
                // named entity such as "&amp;"
                char c = sDoc.charAt(iPos + 1);
                // A char after '&' that is not a letter or digit cannot start a name, so both
                // chars are skipped.
                if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && (c < '0' || c > '9')) {
                    iPos += 2;
                    continue;
                }
                // Collects the run of letters and digits after '&'. iPos_separator stops on the
                // first other char or at the buffer end.
                for (iPos_separator = iPos + 2; iPos_separator < sDoc.length() && iPos_separator < sDoc.length(); iPos_separator++) {
                    c = sDoc.charAt(iPos_separator);
                    if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && (c < '0' || c > '9')) {
                        break;
                    }
                }
                StringBuffer sbNE;
                // When the name runs to the end, the lookup key gets a ';' appended.
                // iPos_separator is moved back so that the replace range iPos to iPos_separator +
                // 1 covers only the name.
                if (iPos_separator >= sDoc.length()) {
                    sbNE = new StringBuffer(sDoc.substring(iPos, iPos_separator));
                    sbNE.append(';');
                    iPos_separator--;
                } else if (sDoc.charAt(iPos_separator) == ';') {
                    sbNE = new StringBuffer(sDoc.substring(iPos, iPos_separator + 1));
                } else {
                    sbNE = new StringBuffer(sDoc.substring(iPos, iPos_separator));
                    sbNE.append(';');
                    iPos_separator--;
                }
                // The lookup is exact and case-sensitive, so "&AMP;" is not decoded. An unknown
                // name is left as it is, and the scan moves one char past its '&'.
                if (NEMap.containsKey(sbNE.toString())) {
                    String sChar = String.valueOf(NEMap.get(sbNE.toString()));
                    sDoc.replace(iPos, iPos_separator + 1, sChar);
                }
            } else {
                // numeric reference, "&#123;" or "&#x7B;"
                int iDecValue;
                if (sDoc.charAt(iPos + 2) == 'x' || sDoc.charAt(iPos + 2) == 'X') {
                    // "&#x" as the last three chars ends the whole scan, since nothing remains to
                    // decode.
                    if (iPos + 3 >= sDoc.length()) {
                        return;
                    }
                    char c2 = sDoc.charAt(iPos + 3);
                    // When no hex digit follows "&#x", the four chars starting at '&' are skipped,
                    // so "&#xg" stays as written.
                    if ((c2 < '0' || c2 > '9') && (c2 < 'a' || c2 > 'f') && (c2 < 'A' || c2 > 'F')) {
                        iPos += 4;
                        continue;
                    }
                    // The digit run ends at the first char that is not a hex digit, so
                    // ConvertHexToDec receives only valid digits.
                    for (iPos_separator = iPos + 4; iPos_separator < sDoc.length() && iPos_separator < sDoc.length(); iPos_separator++) {
                        c2 = sDoc.charAt(iPos_separator);
                        if ((c2 < '0' || c2 > '9') && (c2 < 'a' || c2 > 'f') && (c2 < 'A' || c2 > 'F')) {
                            break;
                        }
                    }
                    iDecValue = ConvertHexToDec(sDoc.substring(iPos + 3, iPos_separator));
                } else {
                    char c3 = sDoc.charAt(iPos + 2);
                    // "&#" followed by a non-digit skips three chars and leaves them unchanged.
                    if (c3 < '0' || c3 > '9') {
                        iPos += 3;
                        continue;
                    }
                    for (iPos_separator = iPos + 3; iPos_separator < sDoc.length() && iPos_separator < sDoc.length(); iPos_separator++) {
                        c3 = sDoc.charAt(iPos_separator);
                        if (c3 < '0' || c3 > '9') {
                            break;
                        }
                    }
                    // Only ASCII digits reach parseInt here. A run too long for int makes it throw
                    // NumberFormatException, which this method does not catch.
                    iDecValue = Integer.parseInt(sDoc.substring(iPos + 2, iPos_separator));
                }
                // The cast keeps only the low 16 bits, so a value above 0xFFFF yields a single
                // truncated char, not a surrogate pair. For example "&#65;" gives "A".
                String sc = Character.toString((char) iDecValue);
                // When the reference reaches the end of the buffer, it is replaced without a ';',
                // and the scan returns because nothing follows.
                if (iPos_separator >= sDoc.length()) {
                    sDoc.replace(iPos, iPos_separator, sc);
                    return;
                } else if (sDoc.charAt(iPos_separator) == ';') {
                    sDoc.replace(iPos, iPos_separator + 1, sc);
                } else {
                    sDoc.replace(iPos, iPos_separator, sc);
                }
            }
            // Scanning resumes just after the inserted character, so output is never decoded
            // twice: "&amp;lt;" becomes "&lt;", not "<".
            iPos++;
        }
    }

    static {
        // Keys include the leading '&' and the trailing ';' because ConvertHTMLCodeToCharEntities
        // builds its lookup keys in that form, adding the ';' when the text lacks it. The map is
        // filled once when the class loads, before any static method can run. Each value is a
        // single char, so every entry decodes to exactly one UTF-16 unit.
        NEMap.put("&nbsp;", (char) 160);
        NEMap.put("&quot;", '\"');
        NEMap.put("&amp;", '&');
        NEMap.put("&apos;", '\'');
        NEMap.put("&lt;", '<');
        NEMap.put("&gt;", '>');
        NEMap.put("&iexcl;", (char) 161);
        NEMap.put("&cent;", (char) 162);
        NEMap.put("&pound;", (char) 163);
        NEMap.put("&curren;", (char) 164);
        NEMap.put("&yen;", (char) 165);
        NEMap.put("&brvbar;", (char) 166);
        NEMap.put("&sect;", (char) 167);
        NEMap.put("&uml;", (char) 168);
        NEMap.put("&copy;", (char) 169);
        NEMap.put("&ordf;", (char) 170);
        NEMap.put("&laquo;", (char) 171);
        NEMap.put("&not;", (char) 172);
        NEMap.put("&shy;", (char) 173);
        NEMap.put("&reg;", (char) 174);
        NEMap.put("&macr;", (char) 175);
        NEMap.put("&deg;", (char) 176);
        NEMap.put("&plusmn;", (char) 177);
        NEMap.put("&sup2;", (char) 178);
        NEMap.put("&sup3;", (char) 179);
        NEMap.put("&acute;", (char) 180);
        NEMap.put("&micro;", (char) 181);
        NEMap.put("&para;", (char) 182);
        NEMap.put("&middot;", (char) 183);
        NEMap.put("&cedil;", (char) 184);
        NEMap.put("&sup1;", (char) 185);
        NEMap.put("&ordm;", (char) 186);
        NEMap.put("&raquo;", (char) 187);
        NEMap.put("&frac14;", (char) 188);
        NEMap.put("&frac12;", (char) 189);
        NEMap.put("&frac34;", (char) 190);
        NEMap.put("&iquest;", (char) 191);
        NEMap.put("&Agrave;", (char) 192);
        NEMap.put("&Aacute;", (char) 193);
        NEMap.put("&Acirc;", (char) 194);
        NEMap.put("&Atilde;", (char) 195);
        NEMap.put("&Auml;", (char) 196);
        NEMap.put("&Aring;", (char) 197);
        NEMap.put("&AElig;", (char) 198);
        NEMap.put("&Ccedil;", (char) 199);
        NEMap.put("&Egrave;", (char) 200);
        NEMap.put("&Eacute;", (char) 201);
        NEMap.put("&Ecirc;", (char) 202);
        NEMap.put("&Euml;", (char) 203);
        NEMap.put("&Igrave;", (char) 204);
        NEMap.put("&Iacute;", (char) 205);
        NEMap.put("&Icirc;", (char) 206);
        NEMap.put("&Iuml;", (char) 207);
        NEMap.put("&ETH;", (char) 208);
        NEMap.put("&Ntilde;", (char) 209);
        NEMap.put("&Ograve;", (char) 210);
        NEMap.put("&Oacute;", (char) 211);
        NEMap.put("&Ocirc;", (char) 212);
        NEMap.put("&Otilde;", (char) 213);
        NEMap.put("&Ouml;", (char) 214);
        NEMap.put("&times;", (char) 215);
        NEMap.put("&Oslash;", (char) 216);
        NEMap.put("&Ugrave;", (char) 217);
        NEMap.put("&Uacute;", (char) 218);
        NEMap.put("&Ucirc;", (char) 219);
        NEMap.put("&Uuml;", (char) 220);
        NEMap.put("&Yacute;", (char) 221);
        NEMap.put("&THORN;", (char) 222);
        NEMap.put("&szlig;", (char) 223);
        NEMap.put("&agrave;", (char) 224);
        NEMap.put("&aacute;", (char) 225);
        NEMap.put("&acirc;", (char) 226);
        NEMap.put("&atilde;", (char) 227);
        NEMap.put("&auml;", (char) 228);
        NEMap.put("&aring;", (char) 229);
        NEMap.put("&aelig;", (char) 230);
        NEMap.put("&ccedil;", (char) 231);
        NEMap.put("&egrave;", (char) 232);
        NEMap.put("&eacute;", (char) 233);
        NEMap.put("&ecirc;", (char) 234);
        NEMap.put("&euml;", (char) 235);
        NEMap.put("&igrave;", (char) 236);
        NEMap.put("&iacute;", (char) 237);
        NEMap.put("&icirc;", (char) 238);
        NEMap.put("&iuml;", (char) 239);
        NEMap.put("&eth;", (char) 240);
        NEMap.put("&ntilde;", (char) 241);
        NEMap.put("&ograve;", (char) 242);
        NEMap.put("&oacute;", (char) 243);
        NEMap.put("&ocirc;", (char) 244);
        NEMap.put("&otilde;", (char) 245);
        NEMap.put("&ouml;", (char) 246);
        NEMap.put("&divide;", (char) 247);
        NEMap.put("&oslash;", (char) 248);
        NEMap.put("&ugrave;", (char) 249);
        NEMap.put("&uacute;", (char) 250);
        NEMap.put("&ucirc;", (char) 251);
        NEMap.put("&uuml;", (char) 252);
        NEMap.put("&yacute;", (char) 253);
        NEMap.put("&thorn;", (char) 254);
        NEMap.put("&yuml;", (char) 255);
        NEMap.put("&OElig;", (char) 338);
        NEMap.put("&oelig;", (char) 339);
        NEMap.put("&Scaron;", (char) 352);
        NEMap.put("&scaron;", (char) 353);
        NEMap.put("&Yuml;", (char) 376);
        NEMap.put("&fnof;", (char) 402);
        NEMap.put("&circ;", (char) 710);
        NEMap.put("&tilde;", (char) 732);
        NEMap.put("&Alpha;", (char) 913);
        NEMap.put("&Beta;", (char) 914);
        NEMap.put("&Gamma;", (char) 915);
        NEMap.put("&Delta;", (char) 916);
        NEMap.put("&Epsilon;", (char) 917);
        NEMap.put("&Zeta;", (char) 918);
        NEMap.put("&Eta;", (char) 919);
        NEMap.put("&Theta;", (char) 920);
        NEMap.put("&Iota;", (char) 921);
        NEMap.put("&Kappa;", (char) 922);
        NEMap.put("&Lambda;", (char) 923);
        NEMap.put("&Mu;", (char) 924);
        NEMap.put("&Nu;", (char) 925);
        NEMap.put("&Xi;", (char) 926);
        NEMap.put("&Omicron;", (char) 927);
        NEMap.put("&Pi;", (char) 928);
        NEMap.put("&Rho;", (char) 929);
        NEMap.put("&Sigma;", (char) 931);
        NEMap.put("&Tau;", (char) 932);
        NEMap.put("&Upsilon;", (char) 933);
        NEMap.put("&Phi;", (char) 934);
        NEMap.put("&Chi;", (char) 935);
        NEMap.put("&Psi;", (char) 936);
        NEMap.put("&Omega;", (char) 937);
        NEMap.put("&alpha;", (char) 945);
        NEMap.put("&beta;", (char) 946);
        NEMap.put("&gamma;", (char) 947);
        NEMap.put("&delta;", (char) 948);
        NEMap.put("&epsilon;", (char) 949);
        NEMap.put("&zeta;", (char) 950);
        NEMap.put("&eta;", (char) 951);
        NEMap.put("&theta;", (char) 952);
        NEMap.put("&iota;", (char) 953);
        NEMap.put("&kappa;", (char) 954);
        NEMap.put("&lambda;", (char) 955);
        NEMap.put("&mu;", (char) 956);
        NEMap.put("&nu;", (char) 957);
        NEMap.put("&xi;", (char) 958);
        NEMap.put("&omicron;", (char) 959);
        NEMap.put("&pi;", (char) 960);
        NEMap.put("&rho;", (char) 961);
        NEMap.put("&sigmaf;", (char) 962);
        NEMap.put("&sigma;", (char) 963);
        NEMap.put("&tau;", (char) 964);
        NEMap.put("&upsilon;", (char) 965);
        NEMap.put("&phi;", (char) 966);
        NEMap.put("&chi;", (char) 967);
        NEMap.put("&psi;", (char) 968);
        NEMap.put("&omega;", (char) 969);
        NEMap.put("&thetasym;", (char) 977);
        NEMap.put("&upsih;", (char) 978);
        NEMap.put("&piv;", (char) 982);
        NEMap.put("&ensp;", (char) 8194);
        NEMap.put("&emsp;", (char) 8195);
        NEMap.put("&thinsp;", (char) 8201);
        NEMap.put("&zwnj;", (char) 8204);
        NEMap.put("&zwj;", (char) 8205);
        NEMap.put("&lrm;", (char) 8206);
        NEMap.put("&rlm;", (char) 8207);
        NEMap.put("&ndash;", (char) 8211);
        NEMap.put("&mdash;", (char) 8212);
        NEMap.put("&lsquo;", (char) 8216);
        NEMap.put("&rsquo;", (char) 8217);
        NEMap.put("&sbquo;", (char) 8218);
        NEMap.put("&ldquo;", (char) 8220);
        NEMap.put("&rdquo;", (char) 8221);
        NEMap.put("&bdquo;", (char) 8222);
        NEMap.put("&dagger;", (char) 8224);
        NEMap.put("&Dagger;", (char) 8225);
        NEMap.put("&permil;", (char) 8240);
        NEMap.put("&lsaquo;", (char) 8249);
        NEMap.put("&rsaquo;", (char) 8250);
        NEMap.put("&euro;", (char) 8364);
        NEMap.put("&bull;", (char) 8226);
        NEMap.put("&hellip;", (char) 8230);
        NEMap.put("&prime;", (char) 8242);
        NEMap.put("&Prime;", (char) 8243);
        NEMap.put("&oline;", (char) 8254);
        NEMap.put("&frasl;", (char) 8260);
        NEMap.put("&weierp;", (char) 8472);
        NEMap.put("&image;", (char) 8465);
        NEMap.put("&real;", (char) 8476);
        NEMap.put("&trade;", (char) 8482);
        NEMap.put("&alefsym;", (char) 8501);
        NEMap.put("&larr;", (char) 8592);
        NEMap.put("&uarr;", (char) 8593);
        NEMap.put("&rarr;", (char) 8594);
        NEMap.put("&darr;", (char) 8595);
        NEMap.put("&harr;", (char) 8596);
        NEMap.put("&crarr;", (char) 8629);
        NEMap.put("&lArr;", (char) 8656);
        NEMap.put("&uArr;", (char) 8657);
        NEMap.put("&rArr;", (char) 8658);
        NEMap.put("&dArr;", (char) 8659);
        NEMap.put("&hArr;", (char) 8660);
        NEMap.put("&forall;", (char) 8704);
        NEMap.put("&part;", (char) 8706);
        NEMap.put("&exist;", (char) 8707);
        NEMap.put("&empty;", (char) 8709);
        NEMap.put("&nabla;", (char) 8711);
        NEMap.put("&isin;", (char) 8712);
        NEMap.put("&notin;", (char) 8713);
        NEMap.put("&ni;", (char) 8715);
        NEMap.put("&prod;", (char) 8719);
        NEMap.put("&sum;", (char) 8721);
        NEMap.put("&minus;", (char) 8722);
        NEMap.put("&lowast;", (char) 8727);
        NEMap.put("&radic;", (char) 8730);
        NEMap.put("&prop;", (char) 8733);
        NEMap.put("&infin;", (char) 8734);
        NEMap.put("&ang;", (char) 8736);
        NEMap.put("&and;", (char) 8743);
        NEMap.put("&or;", (char) 8744);
        NEMap.put("&cap;", (char) 8745);
        NEMap.put("&cup;", (char) 8746);
        NEMap.put("&int;", (char) 8747);
        NEMap.put("&there4;", (char) 8756);
        NEMap.put("&sim;", (char) 8764);
        NEMap.put("&cong;", (char) 8773);
        NEMap.put("&asymp;", (char) 8776);
        NEMap.put("&ne;", (char) 8800);
        NEMap.put("&equiv;", (char) 8801);
        NEMap.put("&le;", (char) 8804);
        NEMap.put("&ge;", (char) 8805);
        NEMap.put("&sub;", (char) 8834);
        NEMap.put("&sup;", (char) 8835);
        NEMap.put("&nsub;", (char) 8836);
        NEMap.put("&sube;", (char) 8838);
        NEMap.put("&supe;", (char) 8839);
        NEMap.put("&oplus;", (char) 8853);
        NEMap.put("&otimes;", (char) 8855);
        NEMap.put("&perp;", (char) 8869);
        NEMap.put("&sdot;", (char) 8901);
        NEMap.put("&lceil;", (char) 8968);
        NEMap.put("&rceil;", (char) 8969);
        NEMap.put("&lfloor;", (char) 8970);
        NEMap.put("&rfloor;", (char) 8971);
        NEMap.put("&lang;", (char) 9001);
        NEMap.put("&rang;", (char) 9002);
        NEMap.put("&loz;", (char) 9674);
        NEMap.put("&spades;", (char) 9824);
        NEMap.put("&clubs;", (char) 9827);
        NEMap.put("&hearts;", (char) 9829);
        NEMap.put("&diams;", (char) 9830);
    }
}
