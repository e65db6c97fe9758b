/*
 * Static predicates that classify a single char as punctuation, CJK text, a line break or a space,
 * each by fixed lists or code-unit ranges.
 */
package com.talvetra.utils.content_extractor.text_analyzer;

/**
 * <pre>
 *	CharChecker
 *	Character classification helpers
 * </pre>
 */
public class CharChecker {

	/**
	 * Only listed chars count, so '•' and '&' are Latin symbols while the apostrophe is not.
	 */
	public static boolean is_LATIN_symbol(char c) {
		return (c == ',' || c == '.' || c == '\"' || c == ':'
				|| c == ';' || c == '?' || c == '!'
				|| c == '/' || c == '|' || c == '-' ||  c == '•' || c == '&'
				|| c == '(' || c == ')' || c == '['
				|| c == ']' || c == '<' || c == '>');
	}
			

	public static boolean is_CJK_symbol(char c) {
		return (c == '，' || c == '。'  || c == '！'
				|| c == '？' || c == '：' || c == '；'
				|| c == '、' || c == '「' || c == '」'
				|| c == '（' || c == '）' || c == '．'
				|| c == '“' || c == '”' || c == '《'
				|| c == '》' || c == '«' || c == '»'
				|| c == '¿' || c == '¡');
	}

	public static boolean is_symbol(char c) {
		return is_LATIN_symbol(c) || is_CJK_symbol(c);
	}

	/**
	 * Checks four inclusive UTF-16 code-unit ranges; surrogate halves fall between the Hangul and
	 * compatibility ranges, so characters outside the Basic Multilingual Plane never match.
	 */
	public static boolean is_CJK(char c) {
		return (
				(c >= (char)0x2e80 && c <= (char)0x2ef3) //CJK Radicals Supplement
				|| (c >= (char)0x3041 && c <= (char)0x9fc3) //CJK UNIHAN Ideographs & Kana
				|| (c >= (char)0xac00 && c <= (char)0xd7a3) //Hangul
				|| (c >= (char)0xf900 && c <= (char)0xfad9) //CJK Ideographs
		);
	}


	public static boolean is_newline(char c) {
		return (c == '\r' || c == '\n');
	}

	/**
	 * Tab is not treated as a space here.
	 */
	public static boolean is_space(char c) {
		return (c == ' ' || c == '\u00a0' || c == '\u3000');
	}

}
