package com.jaldara.lib.manager.listener;

import com.jaldara.lib.manager.ManagerBean;

/**
 * 下载管理器的通知，都在主线程上调用
 */
public interface DownloadWraperListener {
	/** status 为 DownloadStatus 的 ordinal */
	void onChangeStatus(int status, ManagerBean bean);

	/** 已下载字节数、总长度（未知为 -1）、速度文字、百分比文字 */
	void onProgress(ManagerBean bean, long progress, long len, String speed, String percent);

	/**
	 * errorCode 为 DownloadManagerImpl 的 ERROR_*；检查未通过时为 ERROR_CHECK(-6000)，
	 * type 为 CheckErrorStatus 的 ordinal，否则 type 为 0 或 HTTP 响应码
	 */
	void onError(long downloadVersion, int errorCode, int type, ManagerBean bean);

	/** 下载列表或历史有增减 */
	void onDataChanged();

	/** 网盘分享页中已找到文件地址 */
	void onUrlLoaded(ManagerBean bean);

	/** 当前网盘找不到地址，换下一个网盘 */
	void onDriveChanged(ManagerBean bean);
}
