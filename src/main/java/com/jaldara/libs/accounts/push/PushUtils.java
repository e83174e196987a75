/*
 * Only logs the logged-in user's id under the push tag. The user must be non-null, since its id is
 * read.
 */
package com.jaldara.libs.accounts.push;

import android.content.Context;
import android.util.Log;

import com.jaldara.lib.datainterface.domain.User;

/**
 * 推送：把登录的用户交给推送服务。推送服务在本程序之外，这里只记下交出的用户。
 */
public class PushUtils {

	private static final String TAG = "push";

	public static void userLogin(Context context, User user) {
		Log.i(TAG, "user login: " + user.getUserid());
	}
}
