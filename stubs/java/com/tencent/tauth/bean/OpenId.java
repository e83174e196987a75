/*
 * Stand-in for the Tencent (QQ) sign-in SDK's OpenId bean: the QQ user's id that
 * TencentOpenAPI.openid answers (never, here: no sign-in succeeds).
 */
package com.tencent.tauth.bean;

public class OpenId {
	private String openId;

	public String getOpenId() {
		return openId;
	}
}
