/*
 * Stand-in for the Tencent (QQ) sign-in SDK's UserInfo bean: the QQ user's nick name and 50px icon
 * that TencentOpenAPI.userInfo answers (never, here: no sign-in succeeds).
 */
package com.tencent.tauth.bean;

public class UserInfo {
	private String nickName;
	private String icon_50;

	public String getNickName() {
		return nickName;
	}

	public String getIcon_50() {
		return icon_50;
	}
}
