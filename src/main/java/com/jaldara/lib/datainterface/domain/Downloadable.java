/*
 * Contract that a download item offers to the download code: source address, save path, size and
 * timing fields, plus the Driveable share-page data.
 */
package com.jaldara.lib.datainterface.domain;

import com.jaldara.lib.drive.Driveable;

/**
 * 可下载的条目
 */
public interface Downloadable extends Driveable {
	String getDownloadPath();

	String getDefaultDownloadPath();

	String getSavePath();

	void setSavePath(String path);

	long getContentlength();

	void setContentlength(long value);

	long getDownloaderVersion();

	void setDownloaderVersion(long version);

	int getType();

	void setType(int type);

	String getPackagename();

	long getDownloadUseTime();

	void setDownloadUseTime(long time);

	/**
	 * Identifies the item, so two items with equal keys count as the same entry when history is
	 * saved.
	 */
	Object getKey();

	String getSession();

	void setSession(String session);

	long getOperateTime();

	void setOperateTime(long operateTime);

	/** 文件后缀，如 .gsv */
	String getFileType();

	/** 地址是网盘分享页，下载前要先解析出真实地址 */
	boolean needLoadUrl();
}
