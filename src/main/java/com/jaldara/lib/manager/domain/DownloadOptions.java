/*
 * DownloadManagerImpl.init reads these values once into its limit and updateRate; the defaults are
 * two downloads at a time and 500 ms.
 */
package com.jaldara.lib.manager.domain;

/**
 * 下载管理器的初始设置：同时下载的个数，进度通知的间隔（毫秒）
 */
public class DownloadOptions {
	private int limit = 2;
	private long updateRate = 500L;

	public int getLimit() {
		return limit;
	}

	public long getUpdateRate() {
		return updateRate;
	}
}
