/*
 * Mutable bean for one downloadable game, filled through its setters. The one download address
 * backs both getDownloadPath and getDefaultDownloadPath, and the file type is worked out from how
 * that address ends. Share-page data comes from driveUrl: getDriveType asks DriveUtils on each
 * call, so needLoadUrl changes as soon as driveUrl changes. getKey returns the package name, so
 * code that keys on it treats two items with the same package as one.
 */
package com.jaldara.lib.datainterface.domain;

import com.jaldara.lib.drive.DriveUtils;

/**
 * 可下载的游戏（.gpk 数据包或 .apk），以包名为 key
 */
public class GameItem implements Downloadable {
	private String packagename;
	private long size;
	private String signature;
	/** 1 表示游戏需要 Google Play */
	private int requireGooglePlay;
	private String downloadPath;
	private String driveUrl;
	private String[] drives;
	private String realurl;
	private String savePath;
	private String session;
	private long contentlength;
	private long downloaderVersion;
	private long downloadUseTime;
	private long driveTime;
	private long operateTime;
	private int type;

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public int getRequireGooglePlay() {
		return requireGooglePlay;
	}

	public void setRequireGooglePlay(int requireGooglePlay) {
		this.requireGooglePlay = requireGooglePlay;
	}

	@Override
	public String getPackagename() {
		return packagename;
	}

	public void setPackagename(String packagename) {
		this.packagename = packagename;
	}

	@Override
	public String getDownloadPath() {
		return downloadPath;
	}

	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}

	@Override
	public String getDefaultDownloadPath() {
		// Returns the same value as getDownloadPath; no separate default is stored.
		return downloadPath;
	}

	@Override
	public String getDriveUrl() {
		return driveUrl;
	}

	public void setDriveUrl(String driveUrl) {
		this.driveUrl = driveUrl;
	}

	@Override
	public int getDriveType() {
		// Not stored. It is worked out from driveUrl on each call and is -1 when driveUrl is null
		// or has no known share-page host.
		return DriveUtils.getDriveType(driveUrl);
	}

	@Override
	public String[] getDrives() {
		return drives;
	}

	public void setDrives(String[] drives) {
		this.drives = drives;
	}

	@Override
	public String getRealurl() {
		return realurl;
	}

	@Override
	public void setRealurl(String url) {
		this.realurl = url;
	}

	@Override
	public long getDriveTime() {
		return driveTime;
	}

	@Override
	public void setDriveTime(long driveTime) {
		this.driveTime = driveTime;
	}

	@Override
	public String getSavePath() {
		return savePath;
	}

	@Override
	public void setSavePath(String path) {
		this.savePath = path;
	}

	@Override
	public long getContentlength() {
		return contentlength;
	}

	@Override
	public void setContentlength(long value) {
		this.contentlength = value;
	}

	@Override
	public long getDownloaderVersion() {
		return downloaderVersion;
	}

	@Override
	public void setDownloaderVersion(long version) {
		this.downloaderVersion = version;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public void setType(int type) {
		this.type = type;
	}

	@Override
	public long getDownloadUseTime() {
		return downloadUseTime;
	}

	@Override
	public void setDownloadUseTime(long time) {
		this.downloadUseTime = time;
	}

	@Override
	public Object getKey() {
		return packagename;
	}

	@Override
	public String getSession() {
		return session;
	}

	@Override
	public void setSession(String session) {
		this.session = session;
	}

	@Override
	public long getOperateTime() {
		return operateTime;
	}

	@Override
	public void setOperateTime(long operateTime) {
		this.operateTime = operateTime;
	}

	/** 下载地址以 .apk 结尾的是安装包，其余是 .gpk 数据包 */
	@Override
	public String getFileType() {
		// Example: a path ending in "game.apk" gives .apk, while one ending in "game.zip", or a
		// null path, gives .gpk. The check is case-sensitive, so ".APK" also gives .gpk.
		return downloadPath != null && downloadPath.endsWith(".apk") ? ".apk" : ".gpk";
	}

	@Override
	public boolean needLoadUrl() {
		// True only for a driveUrl that DriveUtils recognises; a null or plain driveUrl gives
		// false.
		return getDriveType() != -1;
	}
}
