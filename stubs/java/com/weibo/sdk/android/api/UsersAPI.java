/*
 * Stand-in for the Sina Weibo SDK's UsersAPI: show, which WeiboAccountContoller calls for the
 * signed-in user's name and icon. The Weibo server can't be reached here, so show answers a
 * failure through the listener it is given.
 */
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

public class UsersAPI {
	public UsersAPI(Oauth2AccessToken accessToken) {
	}

	public void show(long uid, RequestListener listener) {
		listener.onError(new WeiboException("no Weibo server"));
	}
}
