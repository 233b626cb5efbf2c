/*
 * Percent-encodes only runs of characters in U+4E00-U+9FA5 within a string and leaves every other
 * character as it is.
 */
package com.fenneLin.download;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChineseUrlEncoder {
	private static String chineseRegex = "[\u4e00-\u9fa5]+";// 中文utf8 4e00 - 9fa5
	private static Pattern pattern;

	public static String encodeChinese(String url, String charset) {
		String encodeUrl = "";
		try {
			if (pattern == null)
				pattern = Pattern.compile(chineseRegex);
			Matcher matcher = pattern.matcher(url);
			StringBuffer bf = new StringBuffer();
			while (matcher.find()) {
				// URLEncoder output has no $ or \, so appendReplacement inserts it literally.
				matcher.appendReplacement(bf,
						URLEncoder.encode(matcher.group(0), charset));
			}
			matcher.appendTail(bf);
			encodeUrl = bf.toString();
		} catch (Exception e) {
		}
		// Any exception, such as an unknown charset, returns an empty string.
		return encodeUrl;
	}
}
