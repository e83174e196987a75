/*
 * Base for share-page parsers: subclasses read one line at a time, and parseUrl uses that to scan
 * a whole page.
 */
package com.jaldara.lib.drive;

/**
 * 网盘：在分享页中找出文件的下载地址
 */
public abstract class BaseDrive {

	public abstract boolean isExpired(String info, Driveable bean);

	/**
	 * 分享页的一行中的下载地址，没有则为 null
	 */
	public abstract String parseSecondUrl(String line);

	/**
	 * 分享页中第一个下载地址，没有则为 null
	 */
	public String parseUrl(String page) {
		// Splits on \n only, so lines from a page with \r\n endings still end in \r when passed
		// on. The first line that gives a URL wins.
		for (String line : page.split("\n")) {
			String url = parseSecondUrl(line);
			if (url != null) {
				return url;
			}
		}
		return null;
	}
}
