/*
 * Stand-in for the Tencent (QQ) sign-in SDK's TencentOpenAPI, an outside sign-in service: openid
 * and userInfo, which TencentAccountController calls. The QQ server can't be reached here, so both
 * answer a failure through the Callback they are given.
 */
package com.tencent.tauth;

import com.tencent.tauth.http.Callback;

public class TencentOpenAPI {

	public static void openid(String accessToken, Callback callback) {
		callback.onFail(-1, "no sign-in service");
	}

	public static void userInfo(String accessToken, String appId, String openId, Callback callback) {
		callback.onFail(-1, "no sign-in service");
	}
}
