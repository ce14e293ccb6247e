/*
 * Wraps text into display lines measured in half-width cells, using Japanese line-breaking rules.
 * splitLines cuts on CRLF, CR or LF and hands each piece to splitLine. splitLine fills a line
 * until the next character would overflow, then moves the break back so closing marks and small
 * kana do not start a line and opening brackets do not end one. Alphanumeric words stay whole or
 * get a hyphen.
 */
package com.dalvavan.microserver.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class JapaneseHyphnation {
	private static Character[] OpeningBrackets = {
		// 開き括弧類
		'(', '[', '{', '‘', '“', '〔', '〈', '《', 
		'「', '『', '【', '⦅', '〘', '〖', '«', '〝', 
		'（', '［', '｛',
	};

	// 行頭禁制文字
	private static Character[] ClosingBrackets = {
		// 閉じ括弧類
			')', ']', '}', '’', '”', '〕', '〉', '》', 
			'」', '』', '】', '⦆', '〙', '〗', '»', '〟',
			'）', '］', '｝', 
	};
	private static Character[] FullStops = {
		// 句点類
			'.', '。', 
	};
	private static Character[] Commas = {
		// 読点類
			',', '、', 
	};
	private static Character[] IterationMarks = {
		// 繰り返し記号類
		'ヽ', 'ヾ', 'ゝ', 'ゞ', '々', '〻'
	};
	private static Character[] ProlongedSoundMark = {
		// 長音記号
		'ー', 
	};
	private static Character[] SmallKana = {
		// 拗音・促音
			'ぁ', 'ぃ', 'ぅ', 'ぇ', 'ぉ', 'ァ', 'ィ', 'ゥ', 
			'ェ', 'ォ', 'っ', 'ゃ', 'ゅ', 'ょ', 'ゎ', 'ゕ', 'ゖ', 
			'ッ', 'ャ', 'ュ', 'ョ', 'ヮ', 'ヵ', 'ヶ', 
		// アイヌ語の特殊表記に使われる小書き文字
			'ㇰ', 'ㇱ', 'ㇲ', 'ㇳ', 'ㇴ', 'ㇵ', 'ㇶ', 'ㇷ', 
			'ㇸ', 'ㇹ', 'ㇺ', 'ㇻ', 'ㇼ', 'ㇽ', 'ㇾ', 'ㇿ',
	};

	// 行頭禁制文字
	private static List<Character> CharactersNotStartingALine = MergeCharArrays(
			ClosingBrackets,
			FullStops,
			Commas,
			IterationMarks,
			ProlongedSoundMark,
			SmallKana
		);
	
	// 行末禁制文字
	private static List<Character> CharactersNotEndingALine = MergeCharArrays(
			OpeningBrackets
		);
	
	// 文字の配列結合
	@SuppressWarnings("unchecked")
	private static List<Character> MergeCharArrays(Character[]... charArrayList) {
		List<Character> result = new ArrayList<Character>();
		for (Character[] charArray : charArrayList) {
			result.addAll(Arrays.asList(charArray));
		}
		// splitLine searches these lists with Arrays.binarySearch, which gives correct answers
		// only on sorted data.
		Collections.sort(result);
		return result;
	}
	

	// 先頭からswをマックス(sw * 2)byteまで埋める表示
	public static List<String> splitLines(String originalText, int maxLineLetters) {
		List<String> result;
		
		if (originalText != null) {
			result = new ArrayList<String>();
			String[] lines = originalText.split("\r\n|[\n\r]");
			for (String line : lines) {
				result.addAll(splitLine(line, maxLineLetters));
			}
		} else {
			result = null;
		}
		
		return result;
	}
	
	public static List<String> splitLine(String paragraph, int maxLineLetters) {
		List<String> result;

		if (paragraph != null) {
			// Full-width characters take 2 cells and half-width ones take 1, so 3 letters allow
			// three kana or six ASCII characters.
			int maxLineBytes = maxLineLetters * 2;
			result = new ArrayList<String>();

			int currentLineBytes = 0;
			int lineBeginPosition = 0;
			int lineEndPosition = 0;
			int paragraphLength = paragraph.length();
			int i = 0;
			while (i < paragraphLength) {
				char c = paragraph.charAt(i);
				final int charBytes = getCharacterBytes(c);
				
				if (currentLineBytes + charBytes <= maxLineBytes) {
					currentLineBytes += charBytes;
					lineEndPosition = i;
					i++;
					continue;
				}
				
				// 2byte文字折り返し処理
				// 【禁則処理】
				while (Arrays.binarySearch(CharactersNotStartingALine.toArray(), paragraph.charAt(lineEndPosition + 1)) >= 0 && (lineEndPosition > lineBeginPosition)) {
					lineEndPosition--;
				}
				// 【禁則処理】
				while (Arrays.binarySearch(CharactersNotEndingALine.toArray(), paragraph.charAt(lineEndPosition)) >= 0 && (lineEndPosition > lineBeginPosition)) {
					lineEndPosition--;
				}
				// 【禁則処理】英数字ハイフネーション
				while (isAlphaNumeric(paragraph.charAt(lineEndPosition)) && isAlphaNumeric(paragraph.charAt(lineEndPosition + 1)) && isAlphaNumeric(paragraph.charAt(lineBeginPosition)) == false && (lineEndPosition > lineBeginPosition)) {
					lineEndPosition--;
				}
				
				// A line that is one unbroken word is cut one character earlier and hyphenated:
				// with 6 cells, "ABCDEFGH" gives "ABCDE-" and the next line starts at F.
				if (isAlphaNumeric(paragraph.charAt(lineEndPosition)) && isAlphaNumeric(paragraph.charAt(lineEndPosition + 1)) && (lineEndPosition > lineBeginPosition)) {
					lineEndPosition--;
					result.add(paragraph.substring(lineBeginPosition, lineEndPosition + 1) + "-");
				} else {
					result.add(paragraph.substring(lineBeginPosition, lineEndPosition + 1));
				}

				lineBeginPosition = lineEndPosition + 1;
				i = lineBeginPosition;
				currentLineBytes = 0;
			}
			// The remainder is always added, so an empty paragraph yields one empty string.
			result.add(paragraph.substring(lineBeginPosition, paragraph.length()));
		} else {
			result = null;
		}

		return result;
	}
	
	
	public static int getCharacterBytes(char c) {
		int charBytes = 2;
		// Code units up to 0x7e, plus ¥, ‾ and half-width katakana, count as one cell; every other
		// char counts as two.
		if (c <= 0x7e) {	// 0x20(半角スペース) - 0x7e(半角チルダ)
			charBytes = 1;
		} else if (c == '¥') {
			charBytes = 1;
		} else if (c == '‾') {
			charBytes = 1;
		} else if (c >= '｡' && c <= 'ﾟ') {	// 半角カタカナ
			charBytes = 1;
		}

		return charBytes;
	}
	
	public static boolean isAlphaNumeric(char c) {
		boolean result = false;
		
		if (		   (c >= 'A' && c <= 'Z') 
				|| (c >= 'a' && c <= 'z') 
				|| (c >= 'Ａ'&& c <= 'Ｚ')
				|| (c >= 'ａ' && c <= 'ｚ')
				|| (c >= '0' && c <= '9') 
				|| (c >= '０' && c <= '９')
				|| (c == '-') 
				|| (c == '_') 
				|| (c == '－')
				|| (c == '＿')) {
			result = true;
		}
		
		return result;
	}
}
