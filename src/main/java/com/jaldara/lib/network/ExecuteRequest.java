/*
 * Base request passed to HttpAsyncTask. It holds the URL and DataListener plus two string-keyed
 * maps, one for caller inputs and one for results; subclasses decide the HTTP method.
 */
package com.jaldara.lib.network;

import com.jaldara.lib.common.utils.DataListener;

import java.util.HashMap;

/**
 * 一次 HTTP 请求：地址、回调，以及两组附加值。
 * in：调用方给的，"class" 数据行的类、"countTag" 带 count 属性的元素名，DAO 自己的 "page"、"key" 等；
 * out：HttpAsyncTask 填的，"result" 原始文本、"datas" 数据行、"count" 总数
 */
public abstract class ExecuteRequest {

	private String url;

	private DataListener listener;

	private final HashMap<String, Object> inExtends = new HashMap<String, Object>();

	/**
	 * HttpAsyncTask.parse fills this map on the background thread before onCompleting and
	 * onComplete are called.
	 */
	private final HashMap<String, Object> outExtends = new HashMap<String, Object>();

	public ExecuteRequest(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public DataListener getListener() {
		return listener;
	}

	public void setListener(DataListener listener) {
		this.listener = listener;
	}

	public void putInExtends(String key, Object value) {
		inExtends.put(key, value);
	}

	/**
	 * A missing key gives null; with no "class" entry, parse stores only "result".
	 */
	public Object getInExtends(String key) {
		return inExtends.get(key);
	}

	public void putOutExtends(String key, Object value) {
		outExtends.put(key, value);
	}

	public Object getOutExtends(String key) {
		return outExtends.get(key);
	}
}
