/*
 * Supplies the download manager's options as a new DownloadOptions with its built-in defaults.
 */
package com.jaldara.gamehelper.utils;

import com.jaldara.lib.manager.domain.DownloadOptions;

/**
 * 下载管理器的设置
 */
public class OptionsUtil {

	/** 缺省设置: 同时下载 2 个 */
	public static DownloadOptions getDefaultOptions() {
		return new DownloadOptions();
	}
}
