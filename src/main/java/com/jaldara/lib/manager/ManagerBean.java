/*
 * A single managed entry: it wraps a Downloadable and holds the download status, the error code
 * and the last progress values and texts written by DownloadManagerImpl's tasks, along with
 * install-side state (status, task, wake lock, flags). The fields have no synchronization of their
 * own; DownloadManagerImpl changes status under its own lock, while the progress fields are
 * written from the download thread.
 */
package com.jaldara.lib.manager;

import android.os.PowerManager.WakeLock;

import com.jaldara.lib.datainterface.domain.Downloadable;
import com.jaldara.lib.newgpk.NewInstallTask;

/**
 * 管理器中的一个条目：下载项、状态、上次通知的进度与文字
 */
public class ManagerBean {
	/**
	 * The item is fixed for the life of the bean. Without an equals override, the running map and
	 * history.remove match the bean instance itself, while lookups by key go through the item.
	 */
	private final Downloadable item;
	/**
	 * Stays NULL until the manager sets WAIT or DOWNLOADED.
	 */
	private DownloadStatus status = DownloadStatus.NULL;
	private long previousProgress;
	/**
	 * -1 when the server gave no content length.
	 */
	private long previousLen;
	private String previousPercentText;
	private String previousSizeText;
	/**
	 * One of DownloadManagerImpl's ERROR_* codes, reset to 0 when the item is started again.
	 */
	private int errorCode;
	// 安装
	private InstallStatus installStatus = InstallStatus.NULL;
	private NewInstallTask installTask;
	private WakeLock wakeLock;
	/** 本条目是否校验 gpk(还须设置项允许) */
	private boolean verify = true;
	private boolean silent;
	/** gpk 数据解压后的大小 */
	private long size;

	public ManagerBean(Downloadable item) {
		this.item = item;
	}

	public Downloadable getItem() {
		return item;
	}

	public DownloadStatus getStatus() {
		return status;
	}

	public void setStatus(DownloadStatus status) {
		this.status = status;
	}

	public long getPreviousProgress() {
		return previousProgress;
	}

	public void setPreviousProgress(long previousProgress) {
		this.previousProgress = previousProgress;
	}

	public void setPreviousLen(long previousLen) {
		this.previousLen = previousLen;
	}

	public String getPreviousPercentText() {
		return previousPercentText;
	}

	public void setPreviousPercentText(String previousPercentText) {
		this.previousPercentText = previousPercentText;
	}

	public void setPreviousSizeText(String previousSizeText) {
		this.previousSizeText = previousSizeText;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public InstallStatus getInstallStatus() {
		return installStatus;
	}

	public void setInstallStatus(InstallStatus installStatus) {
		this.installStatus = installStatus;
	}

	public NewInstallTask getInstallTask() {
		return installTask;
	}

	public void setInstallTask(NewInstallTask installTask) {
		this.installTask = installTask;
	}

	public WakeLock getWakeLock() {
		return wakeLock;
	}

	public void setWakeLock(WakeLock wakeLock) {
		this.wakeLock = wakeLock;
	}

	public boolean isVerify() {
		return verify;
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	public void setSize(long size) {
		this.size = size;
	}
}
