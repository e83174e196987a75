/*
 * Stand-in for the Sina Weibo SDK's Weibo, an outside sign-in service: getInstance and authorize,
 * which WeiboAccountContoller calls. No Weibo sign-in page can be reached here, so authorize
 * answers that the sign-in was cancelled, through the listener it is given.
 */
package com.weibo.sdk.android;

import android.content.Context;

public class Weibo {
	private static Weibo instance;

	public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
		if (instance == null) {
			instance = new Weibo();
		}
		return instance;
	}

	public void authorize(Context context, WeiboAuthListener listener) {
		listener.onCancel();
	}
}
