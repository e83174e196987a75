/*
 * Bean for one installed app, filled through setters. Its natural order puts the most recently
 * operated apps first.
 */
package com.jaldara.lib.datainterface.domain;

/**
 * 已安装的应用；按最近备份时间排序，未备份的按名字排在后面
 */
public class PackageItem implements Comparable<PackageItem> {
	private String packageName;
	private String appName;
	private int versionCode;
	private String versionName;
	private long size;
	/** 1 装在存储卡上，0 装在手机内 */
	private int installLocation;
	private boolean hasDataPackage;
	private long operateTime;

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setInstallLocation(int installLocation) {
		this.installLocation = installLocation;
	}

	public boolean isHasDataPackage() {
		return hasDataPackage;
	}

	public void setHasDataPackage(boolean hasDataPackage) {
		this.hasDataPackage = hasDataPackage;
	}

	public void setOperateTime(long operateTime) {
		this.operateTime = operateTime;
	}

	@Override
	public int compareTo(PackageItem another) {
		if (operateTime != another.operateTime) {
			// A larger operateTime sorts first: 200 comes before 100, and items left at 0 come
			// after every positive time. Comparing the values instead of subtracting them means
			// large longs cannot overflow.
			return operateTime > another.operateTime ? -1 : 1;
		}
		// Ties fall back to the app name. A null name counts as an empty string, so it sorts
		// before any named app.
		String name = appName == null ? "" : appName;
		return name.compareTo(another.appName == null ? "" : another.appName);
	}
}
