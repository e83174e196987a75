/*
 * Account bean with setters for every field except pwd, which here only the two-argument
 * constructor sets. UserDao reads its username, password, mail, bid, pid and sex to build login
 * and registration parameters, and gets a parsed User back from the server's answer.
 */
package com.jaldara.lib.datainterface.domain;

/**
 * 帐号：服务器登录、注册的答复，MzwAccountManager 存入系统帐号
 */
public class User {
	private long userid;
	private String username;
	private String pwd;
	private String device;
	private String icon;
	private String location;
	private String mail;
	private int sex;
	private String bid;
	private String pid;

	/**
	 * Leaves every field at its default, ready to be filled through setters or by a parser.
	 */
	public User() {
	}

	/**
	 * Sets only the login credentials; all other fields stay null or 0.
	 */
	public User(String username, String pwd) {
		this.username = username;
		this.pwd = pwd;
	}

	public long getUserid() {
		return userid;
	}

	public void setUserid(long userid) {
		this.userid = userid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPwd() {
		return pwd;
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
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

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getBid() {
		return bid;
	}

	public void setBid(String bid) {
		this.bid = bid;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}
}
