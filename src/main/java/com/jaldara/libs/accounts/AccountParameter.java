/*
 * Mutable holder of login and registration fields, filled through setters before it is handed to
 * an account manager. The sex, bid and pid fields declare only getters here, so in this class they
 * keep their defaults of 0 and null. Whether fromId is empty decides which other fields matter.
 */
package com.jaldara.libs.accounts;

/**
 * 登录、注册的参数。fromId 为空时是自己的帐号(用户名、密码)，否则是第三方帐号(来源 fromId、帐号 uid)
 */
public class AccountParameter {
	private String username;
	private String pwd;
	private String mail;
	private int sex;
	private String bid;
	private String pid;
	private String fromId;
	private String uid;
	private String iconPath;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public int getSex() {
		return sex;
	}

	public String getBid() {
		return bid;
	}

	public String getPid() {
		return pid;
	}

	public String getFromId() {
		return fromId;
	}

	public void setFromId(String fromId) {
		this.fromId = fromId;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getIconPath() {
		return iconPath;
	}

	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}
}
