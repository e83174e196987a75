/*
 * Installs an APK silently by running pm install through CmdUtils.executeRoot, then confirms the
 * install by looking the package up in PackageManager. Only when both steps succeed is the result
 * INSTALL_OK.
 */
package com.jaldara.lib.gpk.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.jaldara.lib.common.utils.CmdUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 以root身份执行的安装
 */
public class ShellUtils {

	/** 安装成功 */
	public static final int INSTALL_OK = 1000;
	/** pm 执行失败或安装后找不到该包 */
	public static final int INSTALL_FAIL = 1012;

	/**
	 * 经 su 执行 pm install 静默安装，replace 为覆盖安装(-r)；pm 成功且系统中有了该包才算成功
	 */
	public static int installSilent(Context context, String apkPath,
			String packageName, boolean replace) {
		List<String> cmds = new ArrayList<String>();
		// Single quotes keep the path as one shell word, and each ' inside it becomes '\'' so the
		// quoting still holds; for example a'b becomes 'a'\''b'.
		cmds.add("pm install " + (replace ? "-r " : "") + "'"
				+ apkPath.replace("'", "'\\''") + "'");
		// Any nonzero exit code from the root command counts as a failure, and the package lookup
		// is skipped.
		if (CmdUtils.executeRoot(cmds) != 0) {
			return INSTALL_FAIL;
		}
		try {
			// The lookup also catches the case where pm exits with 0 but the package is still
			// absent afterwards.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return INSTALL_OK;
		} catch (PackageManager.NameNotFoundException e) {
			return INSTALL_FAIL;
		}
	}
}
