/*
 * Generic over the save type T. Every operation reports its progress and result through its own
 * AsyncListener of the same type.
 */
package com.jaldara.libs.controller;

import com.jaldara.libs.controller.listeners.AsyncListener;

/**
 * 存档控制：备份、恢复、删除
 */
public interface SaveFileController<T> {

	void backupSaveFile(T sf, AsyncListener<T> listener);

	void restoreSaveFile(T sf, AsyncListener<T> listener);

	void deleteBackup(T sf, AsyncListener<T> listener);

	/**
	 * 取消正在进行的备份或恢复
	 */
	void cancelBackup();
}
