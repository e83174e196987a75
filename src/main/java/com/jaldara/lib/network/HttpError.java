/*
 * Maps the library's negative client-side error codes and HTTP status codes to string resources
 * for messages shown to the user. Both maps are filled once in the static initializer when the
 * class loads, so lookups need no setup. A code or status with no entry gives null from get.
 */
package com.jaldara.lib.network;

import com.jaldara.lib.R;

import java.util.HashMap;

/**
 * 请求失败时 DataListener.onError 的错误码及其提示文字(字符串资源)。
 * httpErrorDict：网络与客户端的错误；httpServerErrorDict：服务器回的 HTTP 状态码
 */
public class HttpError {

	/** 找不到主机 */
	public static final int UNKNOWN_HOST = -101;
	/** 连不上服务器 */
	public static final int CONNECT = -102;
	/** 读写超时 */
	public static final int TIMEOUT = -103;
	/** 其它网络读写错误，也包括中途被 abortHttpClient 断开 */
	public static final int NETWORK = -104;
	/** XML 答复解析不了 */
	public static final int XML_DECODE = -105;
	/** 其它格式(JSON)的答复解析不了 */
	public static final int RESPONSE_DECODE = -106;
	/** 其它错误 */
	public static final int UNKNOWN = -107;

	/**
	 * Keyed by the negative constants above; the values are string resource ids.
	 */
	public static final HashMap<Integer, Integer> httpErrorDict = new HashMap<Integer, Integer>();

	public static final HashMap<Integer, Integer> httpServerErrorDict = new HashMap<Integer, Integer>();

	static {
		httpErrorDict.put(UNKNOWN_HOST, R.string.mzw_http_unkonwhost);
		httpErrorDict.put(CONNECT, R.string.mzw_http_connecttimeoutexception);
		httpErrorDict.put(TIMEOUT, R.string.mzw_http_sockettimeoutexception);
		httpErrorDict.put(NETWORK, R.string.mzw_http_unkonw);
		httpErrorDict.put(XML_DECODE, R.string.mzw_http_xml_decode_error);
		httpErrorDict.put(RESPONSE_DECODE, R.string.mzw_http_response_decode_error);
		httpErrorDict.put(UNKNOWN, R.string.mzw_http_response_unkonw_error);
		// The ranges are inclusive. For example, 304 maps to the redirect message, 418 has no
		// entry, and 503 maps to the server-error message.
		for (int status = 300; status <= 307; status++) {
			httpServerErrorDict.put(status, R.string.mzw_http_api_redirect);
		}
		for (int status = 400; status <= 417; status++) {
			httpServerErrorDict.put(status, R.string.mzw_http_api_error);
		}
		for (int status = 500; status <= 505; status++) {
			httpServerErrorDict.put(status, R.string.mzw_http_server_error);
		}
	}
}
