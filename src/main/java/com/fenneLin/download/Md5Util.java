/*
 * Hashes a string with MD5 and renders the 16-byte digest as 32 lowercase hex digits.
 */
package com.fenneLin.download;

import java.security.MessageDigest;

public class Md5Util {

    public static String md5(String content)
    {
        char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9','a', 'b', 'c', 'd', 'e', 'f' };
	    try
	    {
	    	// The bytes come from the platform default charset.
	    	byte[] btInput = content.getBytes();

	        MessageDigest mdInst = MessageDigest.getInstance("MD5");
	
	        mdInst.update(btInput);

	        byte[] md = mdInst.digest();

	        int j = md.length;
	        char[] str = new char[j * 2];
	        int k = 0;
	        for (int i = 0; i < j; i++) {
	          byte byte0 = md[i];
	          // The & 0xF masks off the sign-extension bits, so byte 0xAB (-85) gives 'a' then
	          // 'b'.
	          str[(k++)] = hexDigits[(byte0 >>> 4 & 0xF)];
	          str[(k++)] = hexDigits[(byte0 & 0xF)];
	        }
	        return new String(str);
	    }
	    catch (Exception e)
	    {
		      // Any failure returns null.
		      e.printStackTrace();
	    }
	    return null;
    }

}
