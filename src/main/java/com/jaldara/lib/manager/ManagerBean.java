package com.jaldara.lib.manager;

import com.jaldara.lib.datainterface.domain.Downloadable;

/**
 * 管理器中的一个条目：下载项、状态、上次通知的进度与文字
 */
public class ManagerBean {
	private final Downloadable item;
	private DownloadStatus status = DownloadStatus.NULL;
	private long previousProgress;
	private long previousLen;
	private String previousPercentText;
	private String previousSizeText;
	private int errorCode;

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
}
