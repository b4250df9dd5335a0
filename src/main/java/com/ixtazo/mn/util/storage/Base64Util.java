/*
 * Converts text to and from Base64 of its UTF-8 bytes, using NO_WRAP so the encoded form has no
 * line breaks.
 */
package com.ixtazo.mn.util.storage;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Base64编解码
 */
public class Base64Util {

	/**
	 * 编码
	 */
	public static String encode(String str) throws UnsupportedEncodingException {
		String encoded = Base64.encodeToString(str.getBytes("utf-8"),
				Base64.NO_WRAP);
		return encoded;
	}

	/**
	 * 解码
	 */
	public static String decode(String str) throws UnsupportedEncodingException {
		String coded = new String(Base64.decode(str, Base64.NO_WRAP), "utf-8");
		return coded;
	}
}
