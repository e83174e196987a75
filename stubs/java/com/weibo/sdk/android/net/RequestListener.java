/*
 * Stand-in for the Sina Weibo SDK's RequestListener: the answer of a Weibo API request, as
 * WeiboAccountContoller implements it.
 */
package com.weibo.sdk.android.net;

import com.weibo.sdk.android.WeiboException;

import java.io.IOException;

public interface RequestListener {

	void onComplete(String response);

	void onIOException(IOException e);

	void onError(WeiboException e);
}
