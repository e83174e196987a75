/*
 * Shows warnings when a download check fails, reusing one SimpleDialog. showDialog(status, sf)
 * maps a status to texts and buttons, remembers the status and tags the first button with the
 * save. onClick closes the dialog, and for the first button only, passes that status and the
 * button to the listener.
 */
package com.jaldara.gamehelper.utils;

import android.content.Context;
import android.view.View;

import com.arhglnvg.tjrgzdhejb.wdwdrj.R;
import com.jaldara.lib.savefile.domain.SaveFile;
import com.jaldara.lib.view.dialog.SimpleDialog;

/**
 * 下载检查没通过时的提示. 一个对话框反复使用; 第一个按钮是确认, 点后告诉 DialogConfirmListener,
 * 按钮的 tag 是要下载的存档.
 */
public class DownloadDialogFactory implements View.OnClickListener {

	public static interface DialogConfirmListener {
		void callBack(int status, View v);
	}

	protected SimpleDialog dialog;

	private DialogConfirmListener listener;

	/**
	 * Status of the dialog on screen; read back in onClick.
	 */
	private int status;

	public DownloadDialogFactory(Context context) {
		dialog = new SimpleDialog(context);
	}

	public SimpleDialog getDialog() {
		return dialog;
	}

	public void setListener(DialogConfirmListener listener) {
		this.listener = listener;
	}

	/**
	 * 3 没有网络, 4 没有SD卡, 5 不是wifi(可仍下载), 6 SD卡空间不够
	 */
	public void showDialog(int status, SaveFile sf) {
		switch (status) {
		case 3:
			showDialog(status, R.string.mzw_warn_network_disable_title, R.string.mzw_warn_network_disable_message,
					R.string.mzw_dialog_konw, -1);
			break;
		case 4:
			showDialog(status, R.string.mzw_warn_sdcard_invaliable_title,
					R.string.mzw_warn_sdcard_invaliable_message, R.string.mzw_dialog_konw, -1);
			break;
		case 5:
			showDialog(status, R.string.mzw_warn_network_gprs_title, R.string.mzw_warn_network_gprs_message,
					R.string.mzw_dialog_download, R.string.mzw_dialog_cancel);
			break;
		case 6:
			showDialog(status, R.string.mzw_warn_sdcard_greater_title, R.string.mzw_warn_sdcard_greater_message,
					R.string.mzw_dialog_konw, -1);
			break;
		// An unknown status shows nothing and leaves the tag unchanged.
		default:
			return;
		}
		// Must come after the five-argument showDialog, which clears the tag; the listener finds
		// the save through v.getTag().
		dialog.findViewById(com.jaldara.lib.R.id.button1).setTag(sf);
	}

	/** 标题、说明和按钮的文字; 按钮文字为 -1 时不显示那个按钮 */
	public void showDialog(int status, int titleId, int messageId, int button1Id, int button2Id) {
		// Stored before showing, so a click reports this dialog's status rather than an earlier
		// one.
		this.status = status;
		dialog.createOrUpdate(titleId, messageId);
		if (button1Id == -1) {
			dialog.hideButton1();
		} else {
			dialog.setButton1(button1Id, this);
		}
		if (button2Id == -1) {
			dialog.hideButton2();
		} else {
			dialog.setButton2(button2Id, this);
		}
		// Clears any save left over from an earlier dialog, so a direct call to this form reaches
		// the listener with a null tag.
		dialog.findViewById(com.jaldara.lib.R.id.button1).setTag(null);
		dialog.show();
	}

	/** 点哪个按钮都关掉对话框; 确认键再告诉 listener */
	@Override
	public void onClick(View v) {
		// Dismissed before the callback, so a callback that shows this dialog again is not closed
		// afterwards.
		dialog.dismiss();
		if (listener != null && v.getId() == com.jaldara.lib.R.id.button1) {
			listener.callBack(status, v);
		}
	}
}
