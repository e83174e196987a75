/*
 * Lists local saves, either from the local store filtered by type and package or from a single
 * .gsv file. Reading runs on a new thread and results are posted to the main looper. Both paths
 * end in answer or fail, which switch the optional DataView and then call the listener. mListener2
 * must be set before excute or readGsv, since both call it straight away.
 */
package com.jaldara.libs.controller.impl;

import android.os.Handler;
import android.os.Looper;

import com.jaldara.lib.manager.dir.DirType;
import com.jaldara.lib.savefile.domain.SaveFile;
import com.jaldara.lib.view.common.DataView;
import com.jaldara.libs.constans.BackupError;
import com.jaldara.libs.controller.LocalSaveFileController;
import com.jaldara.libs.controller.SaveFileAIDLMiddleware;
import com.jaldara.libs.controller.listeners.AsyncBeanInfo;
import com.jaldara.libs.controller.listeners.AsyncListener2;
import com.jaldara.libs.dao.impl.SaveFileDaoImp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 读取本地存档：列表在工作线程读出，回调和DataView的切换在主线程
 */
public class LocalSaveFileControllerImp implements LocalSaveFileController {

	/**
	 * Bound to the main looper, so callbacks and view changes run on the UI thread whichever
	 * thread posts them.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private DataView dataView;

	private String packageName;

	private int[] type;

	private AsyncListener2<SaveFile> mListener2;

	public void setDataView(DataView dataView) {
		this.dataView = dataView;
	}

	/**
	 * 为null时不限游戏
	 */
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * 要列出的存档类型
	 */
	public void setType(int[] type) {
		this.type = type;
	}

	public void setmListener2(AsyncListener2<SaveFile> mListener2) {
		this.mListener2 = mListener2;
	}

	@Override
	public void excute() {
		// onStart runs on the caller's thread before the worker starts.
		mListener2.onStart();
		if (dataView != null) {
			dataView.showLoadingView();
		}
		new Thread() {
			@Override
			public void run() {
				try {
					answer(new SaveFileDaoImp().queryBackup(type, packageName));
				} catch (Exception e) {
					// Any exception, not only SQLException, is reported as a database error.
					fail("数据库错误！", e);
				}
			}
		}.start();
	}

	/**
	 * 读取一个.gsv文件的配置，成功时列表中为本地路径是该文件的存档
	 */
	public void readGsv(final File file, final DirType dirType) {
		// Unlike excute, this path shows no loading view.
		mListener2.onStart();
		new Thread() {
			@Override
			public void run() {
				try {
					List<SaveFile> list = new ArrayList<SaveFile>();
					list.add(SaveFileAIDLMiddleware.readGsv(file, dirType));
					answer(list);
				} catch (Exception e) {
					// Any failure reading the file, including a missing config, is reported with
					// the zip-error message.
					fail(BackupError.errorDict.get(BackupError.zipError), e);
				}
			}
		}.start();
	}

	private void answer(final List<SaveFile> list) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (dataView != null) {
					// An empty list still counts as success: the empty view shows and onSuccess
					// receives the empty list.
					if (list.isEmpty()) {
						dataView.showEmptyView();
					} else {
						dataView.showContentView();
					}
				}
				mListener2.onSuccess(list);
			}
		});
	}

	private void fail(String msg, Throwable e) {
		final AsyncBeanInfo info = new AsyncBeanInfo();
		info.strMsg = msg;
		info.throwable = e;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// A failure also shows the empty view, then hands the message and its cause to
				// onFailure.
				if (dataView != null) {
					dataView.showEmptyView();
				}
				mListener2.onFailure(info);
			}
		});
	}
}
