/*
 * Thin Base64 wrappers over android.util.Base64, using the DEFAULT flags in both directions.
 */
package com.jaldara.lib.common.security;

import android.util.Base64;

/**
 * Base64：编码结果每 76 个字符换一行，解码时忽略换行
 */
public class Base {

	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.DEFAULT);
	}

	public static byte[] decode(byte[] data) {
		return Base64.decode(data, Base64.DEFAULT);
	}
}
