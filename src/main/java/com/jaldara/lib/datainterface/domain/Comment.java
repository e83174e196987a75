package com.jaldara.lib.datainterface.domain;

/**
 * 一条评论
 */
public class Comment {
	private long id;
	private String username;
	private String content;
	private String time;

	public long getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}

	public String getContent() {
		return content;
	}

	public String getTime() {
		return time;
	}
}
