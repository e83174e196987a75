/*
 * Treats the device as rooted when any directory in PATH holds a regular, executable file named
 * su. An unset PATH means not rooted.
 */
package com.jaldara.lib.common.utils;

import java.io.File;

/**
 * root相关
 */
public class RootUtils {

	/**
	 * 手机是否已root：PATH中能找到可执行的su
	 */
	public static boolean haveRoot() {
		String path = System.getenv("PATH");
		if (path == null) {
			return false;
		}
		for (String dir : path.split(":")) {
			File su = new File(dir, "su");
			if (su.isFile() && su.canExecute()) {
				return true;
			}
		}
		return false;
	}
}
