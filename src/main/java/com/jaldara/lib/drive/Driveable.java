/*
 * Contract for an item whose real download address must first be resolved from a share page.
 */
package com.jaldara.lib.drive;

/**
 * 网盘上的一个文件：分享页地址与解析出的真实下载地址
 */
public interface Driveable {
	String getDriveUrl();

	int getDriveType();

	String[] getDrives();

	String getRealurl();

	void setRealurl(String url);

	long getDriveTime();

	void setDriveTime(long driveTime);
}
