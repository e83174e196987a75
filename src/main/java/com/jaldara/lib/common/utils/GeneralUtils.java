/*
 * Static checks for network state, storage mounting and free space, plus finding the removable
 * card's root and starting another app by package.
 */
package com.jaldara.lib.common.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * 网络、存储卡和启动程序的常用方法.
 */
public class GeneralUtils {

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	/** 有已连上的网络 */
	public static boolean isNetworkEnable(Context context) {
		NetworkInfo info = activeNetwork(context);
		// A network can be active yet not connected, so both conditions are checked.
		return info != null && info.isConnected();
	}

	/** 当前连的是 wifi */
	public static boolean isWifiEnable(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isSDCardMouted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** 主存储卡的剩余字节; 未挂载为 -1 */
	public static long getAvailableExternalMemorySize() {
		if (!isSDCardMouted()) {
			return -1;
		}
		return getAvailableMemorySize(Environment.getExternalStorageDirectory().getAbsolutePath());
	}

	/** path 所在分区的剩余字节 */
	public static long getAvailableMemorySize(String path) {
		StatFs stat = new StatFs(path);
		// Free bytes are available blocks times block size, in long arithmetic; e.g. 1,000 blocks
		// of 4,096 bytes give 4,096,000.
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}

	/**
	 * 外置(可拔出的)存储卡的根目录; 没有则为 null. 取自各卡上本程序目录
	 * (CARD/Android/data/PACKAGE/files) 的卡根部分, 第一项是主存储.
	 */
	public static String getExternalSDCard(Context context) {
		File[] dirs = context.getExternalFilesDirs(null);
		// Index 0 is primary storage and is skipped; entries for unmounted cards are null, so the
		// first non-null later entry is used.
		for (int i = 1; dirs != null && i < dirs.length; i++) {
			if (dirs[i] != null) {
				String path = dirs[i].getAbsolutePath();
				int index = path.indexOf("/Android/data/");
				// Cuts at /Android/data/, so /storage/card/Android/data/pkg/files gives
				// /storage/card; without the marker the whole path is kept.
				return index > 0 ? path.substring(0, index) : path;
			}
		}
		return null;
	}

	/** 外置卡的剩余字节 */
	public static long getExSdcardFreeSize(Context context) {
		// Requires a removable card; its root comes from getExternalSDCard.
		return getAvailableMemorySize(getExternalSDCard(context));
	}

	/** 打开该包的启动界面; 没有启动界面时抛出 ActivityNotFoundException */
	public static void startApp(Context context, String packageName) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			throw new ActivityNotFoundException(packageName);
		}
		// NEW_TASK lets the launch work from a non-Activity context such as a service or the
		// application context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
