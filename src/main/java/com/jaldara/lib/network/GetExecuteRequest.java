/*
 * Sends no body: HttpAsyncTask writes a body only when its type is POST.
 */
package com.jaldara.lib.network;

/**
 * GET 请求，参数已在地址的查询串里
 */
public class GetExecuteRequest extends ExecuteRequest {

	public GetExecuteRequest(String url) {
		super(url);
	}
}
