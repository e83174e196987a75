package com.jaldara.lib.gpk.domain;

import android.graphics.Bitmap;

/**
 * gpk 的清单(mainifest.dat 中的 JSON)：数据文件夹所在的目录(如 /mnt/sdcard/Android)、
 * application.apk 的 md5；大小与图标由解析 gpk 时填入
 */
public class Mainifest {
	private String copyPath;
	private String md5;
	private long appSize;
	private transient Bitmap icon;

	public String getCopyPath() {
		return copyPath;
	}

	public String getMd5() {
		return md5;
	}

	public void setAppSize(long appSize) {
		this.appSize = appSize;
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}
}
