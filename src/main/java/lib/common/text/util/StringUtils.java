/*
 * Null-tolerant emptiness checks; a string of only spaces counts as text.
 */
package lib.common.text.util;

/**
 * The one string helper: hasText is true for a non-empty string, isEmpty for null or "".
 */
public class StringUtils {
	public static boolean hasText(String s) {
		return s != null && s.length() > 0;
	}

	public static boolean isEmpty(String s) {
		return !hasText(s);
	}
}
