/*
 * Small UI helpers for opening activities, setting text with a fallback resource, hiding the
 * keyboard, stopping the image loader and choosing the app's file root.
 */
package com.jaldara.lib.common.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 界面常用方法.
 */
public class CommonUtil {

	public static void startActivity(Context context, Class<?> cls) {
		context.startActivity(new Intent(context, cls));
	}

	/** 带一个 Parcelable 参数打开界面 */
	public static void startActivity(Context context, Class<?> cls, String key, Parcelable value) {
		Intent intent = new Intent(context, cls);
		intent.putExtra(key, value);
		context.startActivity(intent);
	}

	/** text 为空时显示 defResId */
	public static void setText(TextView view, String text, int defResId) {
		if (TextUtils.isEmpty(text)) {
			view.setText(defResId);
		} else {
			view.setText(text);
		}
	}

	public static void hideSoftInputFromWindow(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The view's window token identifies the window whose keyboard is closed; flag 0 hides it
		// without conditions.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/** 退出时停下图片加载并清掉内存里的图片 */
	public static void exit(Context context) {
		ImageLoader loader = ImageLoader.getInstance();
		// Only an initialized loader is touched, since clearMemoryCache checks for a configuration
		// and would throw otherwise.
		if (loader.isInited()) {
			loader.stop();
			loader.clearMemoryCache();
		}
	}

	/** 程序文件的根目录: 存储卡上以包名命名的目录, 无卡时用程序私有目录 */
	public static String getBasePath(Context context) {
		if (GeneralUtils.isSDCardMouted()) {
			// With a mounted card, root /storage/emulated/0 and package a.b give
			// /storage/emulated/0/a.b; without a card the private files directory is used.
			return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getPackageName();
		}
		return context.getFilesDir().getAbsolutePath();
	}
}
