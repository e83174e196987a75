/*
 * Stand-in for umeng's MobclickAgent, an outside analytics service: onEvent, onResume and onPause,
 * which the app's screens call. Each call is recorded in memory (the event id, or which screen
 * was resumed or paused); nothing is sent anywhere.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MobclickAgent {
	private static final List<String> records = new ArrayList<String>();

	public static void onEvent(Context context, String eventId) {
		record(eventId);
	}

	public static void onResume(Context context) {
		record("resume " + context.getClass().getName());
	}

	public static void onPause(Context context) {
		record("pause " + context.getClass().getName());
	}

	private static synchronized void record(String what) {
		records.add(what);
	}
}
