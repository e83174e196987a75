package com.jaldara.lib.datainterface.domain;

/**
 * 服务器对一次操作的答复：code 为 1 时成功，否则 errmsg 说明原因
 */
public class Result {
	private int code;
	private String errmsg;

	public int getCode() {
		return code;
	}

	public String getErrmsg() {
		return errmsg;
	}
}
