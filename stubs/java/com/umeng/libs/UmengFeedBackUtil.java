/*
 * Stand-in for umeng's UmengFeedBackUtil, an outside feedback service: updateFeedBack (Session, at
 * start: fetch the developers' replies; there is no server, so none) and startFeedBack (MenuUtils:
 * the feedback screen). startFeedBack shows a small dialog; what the user sends goes nowhere.
 */
package com.umeng.libs;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

public class UmengFeedBackUtil {
	public static void updateFeedBack(Context context) {
	}

	public static void startFeedBack(Context context) {
		final EditText text = new EditText(context);
		text.setHint("请输入您的意见");
		new AlertDialog.Builder(context).setTitle("意见反馈").setView(text)
				.setPositiveButton("发送", null).setNegativeButton("取消", null).show();
	}
}
