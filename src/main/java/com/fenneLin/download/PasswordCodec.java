package com.fenneLin.download;

/** The login screen's stored-password codec: Base64Codec under the names the screen calls. */
public class PasswordCodec extends Base64Codec {
	public static String encrypt(String s) { return encode(s); }
	public static byte[] decrypt(String s) { return decode(s); }
}
