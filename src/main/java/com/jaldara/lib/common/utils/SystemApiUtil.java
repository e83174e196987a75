/*
 * Static queries over PackageManager and ActivityManager. The installation check and versionCode
 * both go through queryPackageInfo, which turns a missing package into null. The process helpers
 * look at, or end, the running processes of a package.
 */
package com.jaldara.lib.common.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

/**
 * 已装程序和进程的查询.
 */
public class SystemApiUtil {

	public static boolean isAppInstall(PackageManager pm, String packageName) {
		return queryPackageInfo(pm, packageName) != null;
	}

	/** 未安装时返回 null */
	public static PackageInfo queryPackageInfo(PackageManager pm, String packageName) {
		try {
			// Flags 0 asks for the basic package record only.
			return pm.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** 未安装时返回 -1 */
	public static int versionCode(PackageManager pm, String packageName) {
		PackageInfo info = queryPackageInfo(pm, packageName);
		return info == null ? -1 : info.versionCode;
	}

	/** 该包是否有进程在运行 */
	public static boolean isRunningAppProcessInfo(ActivityManager am, String packageName) {
		List<RunningAppProcessInfo> list = am.getRunningAppProcesses();
		if (list != null) {
			for (RunningAppProcessInfo info : list) {
				// A package may run in a process with another name, or share a process with other
				// packages, so both the process name and pkgList are checked.
				if (packageName.equals(info.processName)) {
					return true;
				}
				if (info.pkgList != null) {
					for (String p : info.pkgList) {
						if (packageName.equals(p)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/** 结束该包的后台进程 */
	public static void killAppByApi(Context context, String packageName) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only processes the system counts as background are ended, and the caller needs the
		// KILL_BACKGROUND_PROCESSES permission.
		am.killBackgroundProcesses(packageName);
	}
}
