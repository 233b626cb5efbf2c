/*
 * Converts between bytes and Base64 text using the standard 64-character alphabet with '='
 * padding. encode packs each three input bytes into one 24-bit value and emits four 6-bit
 * characters, adding a space after every fifteenth group. decodeInto reverses this four characters
 * at a time and skips whitespace and control characters, so those added spaces are accepted.
 * decode collects the output of decodeInto in memory and returns it as a byte array.
 */
package com.fenneLin.download;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64Codec {
    private final static char[] alphabet;

    static {
        String alpha_str = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        alphabet = alpha_str.toCharArray();
    }

    
    /**
     * Maps one alphabet character to its 6-bit value. For example, 'a' gives 0 + 26 = 26 and '9'
     * gives 9 + 52 = 61. '=' gives 0, so padding adds only zero bits, and any other character
     * throws a RuntimeException.
     */
    private static int decodeChar(char c){
        int ret;

        if (c >= 'A' && c <= 'Z')
            ret = c - 'A';
        else if (c >= 'a' && c <= 'z')
            ret = c - 'a' + 26;
        else if (c >= '0' && c <= '9')
            ret = c - '0' + 26 + 26;
        else switch(c){
            case '+' : ret = 62; break;
            case '/' : ret = 63; break;
            case '=' : ret = 0; break;
            default : throw new RuntimeException("unexpected code: " + c);
        }
        
        return ret;
    }

    public static String encode(String s) {
        // The bytes come from the platform default charset, so the output for non-ASCII text
        // depends on that charset.
        return encode(s.getBytes());
    }

    public static String encode(byte[] raw) {
        int length = raw.length;
        // The initial capacity is only an estimate; the buffer grows as needed.
        StringBuffer encoded = new StringBuffer(raw.length * 3/2);
        int i = 0;
        int groupCount = 0;
        // The loop stops when fewer than three bytes remain, leaving i at the first unprocessed
        // byte for the tail handling below.
        for (i = 0; i <= length - 3; i += 3) {
            int data = ((raw[i] & 0xFF) << 16) |
                       ((raw[i + 1] & 0xFF) << 8) |
                       (raw[i + 2] & 0xFF);

            encoded.append(alphabet[(data >> 18) & 0x3F])
                      .append(alphabet[(data >> 12) & 0x3F])
                      .append(alphabet[(data >> 6) & 0x3F])
                      .append(alphabet[data & 0x3F]);
            // a space after every 15 groups
            if (groupCount >= 14){
            	
            	encoded.append(" ");
            	groupCount = 0;
            } else {
            	groupCount++;
            }
        }

        // remainder is 0, 1 or 2. For one trailing byte such as 'M' (0x4D), data is 0x4D0000,
        // which gives indices 19 and 16, so the output ends in "TQ==".
        int remainder = length -i;

        if (remainder == 2) {
            int data = ((raw[i] & 0xFF) << 16) |
                       ((raw[i + 1] & 0xFF) << 8);

            encoded.append(alphabet[(data >> 18) & 0x3F])
                      .append(alphabet[(data >> 12) & 0x3F])
                      .append(alphabet[(data >> 6) & 0x3F])
                      .append("=");

        } else if (remainder == 1) {
            int data = (raw[i] & 0xFF) << 16;

            encoded.append(alphabet[(data >> 18) & 0x3F])
                      .append(alphabet[(data >> 12) & 0x3F])
                      .append("==");
        } 

        return encoded.toString();
    }
     private static void decodeInto(String base64, OutputStream w) throws IOException{
        int end = base64.length();
        int i = 0;
        while (true)
        {
            while (i < end && base64.charAt(i) <= ' '){
                i++;
            }
            
            if (i == end){
                break;
            }

            // Reads four characters as one 24-bit value, so the input must supply whole groups of
            // four once whitespace is skipped.
            int tri = (decodeChar(base64.charAt(i    )) << 18) +
                      (decodeChar(base64.charAt(i + 1)) << 12) +
                      (decodeChar(base64.charAt(i + 2)) <<  6) +
                      (decodeChar(base64.charAt(i + 3)));
            
            w.write((tri >> 16) & 255);
            // A '=' in the third position means the group carried one byte, and a '=' in the
            // fourth means two. Decoding stops at either, so anything after padding is ignored.
            if (base64.charAt(i + 2) == '='){
                break;
            }
            
            w.write((tri >> 8) & 255);
            if (base64.charAt(i + 3) == '='){
                break;
            }

            w.write(tri & 255);

            i += 4;
        }
    }

    public static byte[] decode(String base64){
       ByteArrayOutputStream b=new ByteArrayOutputStream();
        try {
            decodeInto(base64, b);
        } catch (IOException e) {
            // The checked IOException is rethrown unchecked and without its cause, so decode
            // declares no exceptions.
            throw new  RuntimeException();
        }
        byte[] bt=b.toByteArray();
        try {
            b.close();
        } catch (IOException e) {
            System.err.println("Error while decoding BASE64: " + e.toString());
        	
        }
        return bt;
    }
}
