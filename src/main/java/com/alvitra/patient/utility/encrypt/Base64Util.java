/*
 * Converts strings to and from Base64 text using Android's Base64 in DEFAULT mode.
 */
package com.alvitra.patient.utility.encrypt;

import android.util.Base64;

/**
 * Base64加解密
 *
 */

public class Base64Util {

    /**
     * Base64加密
     *
     * @param encodedString 需要加密的字符串
     * @return java.lang.String 加密的字符串
     */
    public static String encodeBase64(String encodedString) {
        // DEFAULT output wraps lines and ends with a newline; the text is encoded in the platform
        // default charset.
        return Base64.encodeToString(encodedString.getBytes(), Base64.DEFAULT);
    }

    /**
     * Base64解密
     *
     * @param decodedString 需要解密的字符串
     * @return java.Lang.String 解密的字符串
     */
    public static String decodeBase64(String decodedString) {
        // Throws IllegalArgumentException on malformed input, and the bytes are read back in the
        // platform default charset.
        return new String(Base64.decode(decodedString, Base64.DEFAULT));
    }
}
