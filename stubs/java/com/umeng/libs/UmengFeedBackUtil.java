/*
 * Stand-in for umeng's UmengFeedBackUtil, an outside feedback service: updateFeedBack (Session, at
 * start: fetch the developers' replies; there is no server, so none) and startFeedBack (MenuUtils:
 * the feedback screen). startFeedBack shows a small dialog; what the user sends is kept in memory.
 */
package com.umeng.libs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public class UmengFeedBackUtil {
	private static final List<String> sent = new ArrayList<String>();

	public static void updateFeedBack(Context context) {
	}

	public static void startFeedBack(Context context) {
		final EditText text = new EditText(context);
		text.setHint("请输入您的意见");
		new AlertDialog.Builder(context).setTitle("意见反馈").setView(text)
				.setPositiveButton("发送", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						synchronized (sent) {
							sent.add(text.getText().toString());
						}
					}
				}).setNegativeButton("取消", null).show();
	}
}
