package com.fenneLin.download;

/** The request signature hash: Md5Util.md5. */
public class HashUtil {
	public static String hash(String text) {
		return Md5Util.md5(text);
	}
}
