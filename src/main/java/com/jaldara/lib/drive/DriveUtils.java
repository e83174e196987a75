/*
 * Maps an address to a share-page type by substring match on its host, and builds the matching
 * BaseDrive.
 */
package com.jaldara.lib.drive;

/**
 * 按地址区分网盘
 */
public class DriveUtils {
	public static final int TYPE_BAIDU = 0;
	public static final int TYPE_THUNDER = 1;

	/**
	 * 网盘类型，普通下载地址为 -1
	 */
	public static int getDriveType(String url) {
		if (url == null) {
			return -1;
		}
		if (url.contains("pan.baidu.com") || url.contains("yun.baidu.com")) {
			return TYPE_BAIDU;
		}
		if (url.contains("kuai.xunlei.com")) {
			return TYPE_THUNDER;
		}
		return -1;
	}

	public static BaseDrive getDrive(String url) {
		// A new parser is made on each call. Addresses of type -1 get null, so callers must check
		// the result before use.
		switch (getDriveType(url)) {
		case TYPE_BAIDU:
			return new BaiduDrive();
		case TYPE_THUNDER:
			return new ThunderDrive();
		default:
			return null;
		}
	}
}
