/*
 * Stand-in for the Sina Weibo SDK's WeiboDialogError: a failed Weibo sign-in page.
 */
package com.weibo.sdk.android;

public class WeiboDialogError extends Throwable {
	private static final long serialVersionUID = 1L;
}
