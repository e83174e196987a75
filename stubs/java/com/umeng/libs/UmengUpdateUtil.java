/*
 * Stand-in for umeng's UmengUpdateUtil: updateAPK, which Session calls at start to check for a
 * new version of the app. It hands on to the UmengUpdateAgent stand-in, which finds no update.
 */
package com.umeng.libs;

import android.content.Context;

import com.umeng.update.UmengUpdateAgent;

public class UmengUpdateUtil {

	public static void updateAPK(Context context, boolean flag) {
		UmengUpdateAgent.update(context);
	}
}
