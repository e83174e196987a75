/*
 * Holds the screen density read once in initUIUtil. getInstance returns null until then, and each
 * later initUIUtil replaces the instance. Example: at density 2.0, 48dp is 96px.
 */
package com.jaldara.lib.common.utils;

import android.content.Context;

/**
 * 屏幕参数. initUIUtil 须先于 getInstance 调用.
 */
public class UIUtil {

	private static UIUtil instance;

	private float density;

	private UIUtil(Context context) {
		density = context.getResources().getDisplayMetrics().density;
	}

	public static void initUIUtil(Context context) {
		instance = new UIUtil(context);
	}

	public static UIUtil getInstance() {
		return instance;
	}

	/** 每 dp 的像素数 */
	public float getDensity() {
		return density;
	}
}
