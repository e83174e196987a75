/*
 * Builds query strings from parameter maps, either plainly or packed into one parameter whose
 * value is encoded through Base.encode.
 */
package com.jaldara.lib.common.utils;

import com.jaldara.lib.common.security.Base;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * 请求参数的拼接
 */
public class NetworkUtils {

	/**
	 * 按键名排序拼成 "k=v&k2=v2"；值原样写入，需要转义的值由调用方先 URLEncoder 编码。
	 * null 或空的参数得 ""
	 */
	public static String convertParams(Map<String, ?> params) {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			// Copying into a TreeMap fixes the order by key, so {b=2, a=1} gives "a=1&b=2". A null
			// key throws here, and a null value is written as the text null.
			for (Map.Entry<String, ?> e : new TreeMap<String, Object>(params).entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(e.getKey()).append('=').append(e.getValue());
			}
		}
		return sb.toString();
	}

	/**
	 * 把全部参数藏进一个参数：name=URL 编码的 Base64(convertParams(params))
	 */
	public static String encodeParams(String name, Map<String, ?> params) {
		try {
			// Line breaks are stripped from the encoded text before URL encoding. UTF-8 is always
			// supported, so the catch below is not expected to run.
			String base = Base.encode(convertParams(params).getBytes("UTF-8")).replace("\n", "");
			return name + "=" + URLEncoder.encode(base, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
