/*
 * Read-only reply to a save upload. Only getters are declared, so its creator must fill the values
 * some other way. size is a long, so files above the int range keep their full length.
 */
package com.jaldara.libs.bean;

/**
 * 上传存档的结果：code 为 1 时成功，其余时 errorMsg 为原因
 */
public class UploadResult {
	private int code;
	private String errorMsg;
	private String id;
	private String uid;
	private String downloadPath;
	private String baiduUrl;
	private String icon;
	private long size;
	private String gameAppid;
	private String gameId;

	public int getCode() {
		return code;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public String getId() {
		return id;
	}

	public String getUid() {
		return uid;
	}

	public String getDownloadPath() {
		return downloadPath;
	}

	public String getBaiduUrl() {
		return baiduUrl;
	}

	public String getIcon() {
		return icon;
	}

	public long getSize() {
		return size;
	}

	public String getGameAppid() {
		return gameAppid;
	}

	public String getGameId() {
		return gameId;
	}
}
