/*
 * Thin wrappers that read and write single boolean and string values in the app's default
 * SharedPreferences, looking them up again from the given Context on every call.
 */
package com.jaldara.lib.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 读写程序的默认 SharedPreferences.
 */
public class PreferencesUtils {

	private static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean loadPrefBoolean(Context context, String key, boolean defValue) {
		return getPrefs(context).getBoolean(key, defValue);
	}

	public static void savePrefBoolean(Context context, String key, boolean value) {
		// commit() writes synchronously on the calling thread and its success flag is discarded.
		// The string setter below works the same way.
		getPrefs(context).edit().putBoolean(key, value).commit();
	}

	public static String loadPrefString(Context context, String key, String defValue) {
		return getPrefs(context).getString(key, defValue);
	}

	public static void savePrefString(Context context, String key, String value) {
		getPrefs(context).edit().putString(key, value).commit();
	}
}
