/*
 * Decrypts chapter text. decodeKey turns the book's key text into an AES key, and decrypt applies
 * it. A null key passes through both steps, so unencrypted text comes back as it was.
 */
package com.fenneLin.utils;

import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The chapter text cipher: AES/ECB/PKCS5Padding under the MD5 of the book's key (UTF-8). A book
 * without a key sends its text as it is.
 */
public class Encryptor {
	public static Key decodeKey(String key) throws Exception {
		if (key == null)
			return null;
		// MD5 gives 16 bytes, so the key is always AES-128 whatever the length of the key text.
		return new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8")), "AES");
	}

	public static byte[] decrypt(byte[] data, Key key) throws Exception {
		if (key == null)
			return data;
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		// Throws on data that is not whole blocks or whose padding does not check, as with a wrong
		// key.
		return cipher.doFinal(data);
	}
}
