package com.jaldara.lib.common.utils;

/**
 * 一次请求的回调。onPrepare、onProgress、onComplete、onError、onCancel 在主线程；
 * onCompleting 在后台线程，紧接在结果解析之后、onComplete 之前
 */
public interface DataListener {

	void onPrepare();

	/** 请求体已发出的字节数与总字节数 */
	void onProgress(long progress, long total);

	void onCompleting(Object resultData);

	void onComplete(Object resultData);

	/**
	 * @param code HttpError 的错误码，或服务器的 HTTP 状态码
	 */
	void onError(int code, Throwable error, Object errorMsg);

	void onCancel();
}
