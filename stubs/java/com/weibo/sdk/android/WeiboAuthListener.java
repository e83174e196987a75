/*
 * Stand-in for the Sina Weibo SDK's WeiboAuthListener: the answer of Weibo.authorize, as
 * WeiboAccountContoller implements it.
 */
package com.weibo.sdk.android;

import android.os.Bundle;

public interface WeiboAuthListener {

	void onComplete(Bundle values);

	void onWeiboException(WeiboException e);

	void onError(WeiboDialogError e);

	void onCancel();
}
