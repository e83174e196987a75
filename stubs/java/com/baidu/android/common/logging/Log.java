/*
 * Stand-in for baidu's logging Log (com.baidu.android.common.logging), which BackupDialogFactotry
 * imports: i and d, handed on to Android's Log.
 */
package com.baidu.android.common.logging;

public class Log {

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}
}
