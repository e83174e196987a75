/*
 * Stand-in for umeng's MobclickAgent, an outside analytics service: onEvent, onResume and onPause,
 * which the app's screens call. Nothing is kept and nothing is sent anywhere.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onEvent(Context context, String eventId) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
