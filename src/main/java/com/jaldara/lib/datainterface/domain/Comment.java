/*
 * Plain bean for one comment; only the content has an accessor.
 */
package com.jaldara.lib.datainterface.domain;

/**
 * 一条评论(评论列表答复里的 <comment>)
 */
public class Comment {
	private long id;
	private String username;
	private String content;
	private String time;

	public String getContent() {
		return content;
	}
}
