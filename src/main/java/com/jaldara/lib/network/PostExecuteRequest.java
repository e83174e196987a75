/*
 * Adapts a PostRequest to the ExecuteRequest base: the base gets the request's base URL, and
 * toString renders only the text parameters, leaving files out.
 */
package com.jaldara.lib.network;

import com.jaldara.lib.common.utils.NetworkUtils;

/**
 * POST 请求，内容在 PostRequest 里
 */
public class PostExecuteRequest extends ExecuteRequest {

	private final PostRequest postRequest;

	public PostExecuteRequest(PostRequest postRequest) {
		super(postRequest.getBaseUrl());
		this.postRequest = postRequest;
	}

	public PostRequest getPostRequest() {
		return postRequest;
	}

	/**
	 * 文本参数的 "k=v&k2=v2"：没有文件时就是请求体，也是缓存键的一部分
	 */
	@Override
	public String toString() {
		return NetworkUtils.convertParams(postRequest.getPostParameter());
	}
}
