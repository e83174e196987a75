/*
 * Stand-in for the Tencent (QQ) sign-in SDK's TencentOpenAPI2, an outside sign-in service. Only
 * logIn, which TencentAccountController calls. No QQ sign-in page can be reached here, so logIn
 * answers at once the way the sign-in page answers: the "com.tencent.auth.BROWSER" broadcast, here
 * without an access token, which the caller takes as a failed sign-in.
 */
package com.tencent.tauth;

import android.content.Context;
import android.content.Intent;

public class TencentOpenAPI2 {

	public static void logIn(Context context, String openId, String scope, String appId,
			String target, String callback, String sid, String display) {
		Intent intent = new Intent("com.tencent.auth.BROWSER");
		intent.setPackage(context.getPackageName());
		intent.putExtra("error", "no sign-in service");
		context.sendBroadcast(intent);
	}
}
