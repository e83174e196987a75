/*
 * Static pass-through to Umeng's MobclickAgent. UserRegisterActivity calls onResume and onPause
 * from its matching lifecycle methods.
 */
package com.jaldara.libs.accounts.utils;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

/**
 * 统计：转给友盟 MobclickAgent
 */
public class MockUmengUtils {

	public static void onResume(Context context) {
		MobclickAgent.onResume(context);
	}

	public static void onPause(Context context) {
		MobclickAgent.onPause(context);
	}

	public static void onEvent(Context context, String event) {
		MobclickAgent.onEvent(context, event);
	}
}
