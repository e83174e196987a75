package com.jaldara.lib.manager;

/**
 * 下载状态：NULL 不在管理器中，WAIT 排队，STARTING 连接中，STARTED 下载中，STOPED 已暂停，
 * ERROR 出错，DOWNLOADED 已在历史中
 */
public enum DownloadStatus {
	NULL, WAIT, STARTING, STARTED, STOPED, ERROR, DOWNLOADED
}
