package com.jaldara.lib.datainterface.databases;

import java.util.List;

/**
 * 下载历史的存储：下载管理器 init 时读出全部历史，下载完成或 addHistory 时保存，deleteHistory 时删除。
 * 存下的条目在重启后由 queryAll 原样读回（保存路径等都在）。
 */
public interface DatabaseProvider<T> {
	List<T> queryAll();

	/** 新增或更新一条（按条目的 key） */
	void save(T item);

	void delete(T item);
}
