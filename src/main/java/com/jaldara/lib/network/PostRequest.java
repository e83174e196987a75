/*
 * Holds a POST's target URL, its text parameters and its file parts; each file part pairs a File
 * with its content type, keyed by form field name. The maps passed in are stored and returned as
 * given, so later changes by the caller show through.
 */
package com.jaldara.lib.network;

import java.io.File;
import java.util.Map;

/**
 * POST 的内容：地址、文本参数，以及要上传的文件(有文件时按 multipart/form-data 发送)
 */
public class PostRequest {

	/** multipart 里的一个文件 */
	public static class PostContent {
		private final File file;
		private final String contentType;

		public PostContent(File file, String contentType) {
			this.file = file;
			this.contentType = contentType;
		}

		public File getFile() {
			return file;
		}

		public String getContentType() {
			return contentType;
		}
	}

	private final String baseUrl;

	/**
	 * Left non-final so that setPostParameter can swap the text parameters after construction.
	 */
	private Map<String, String> postParameter;

	private final Map<String, PostContent> binaryParameter;

	public PostRequest(String baseUrl, Map<String, String> postParameter,
			Map<String, PostContent> binaryParameter) {
		this.baseUrl = baseUrl;
		this.postParameter = postParameter;
		this.binaryParameter = binaryParameter;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public Map<String, String> getPostParameter() {
		return postParameter;
	}

	public void setPostParameter(Map<String, String> postParameter) {
		this.postParameter = postParameter;
	}

	public Map<String, PostContent> getBinaryParameter() {
		return binaryParameter;
	}
}
