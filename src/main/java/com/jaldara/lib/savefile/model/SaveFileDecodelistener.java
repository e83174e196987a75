/*
 * Callbacks for restoring a save archive: its loaded configuration, written-byte progress, and
 * completion with the rebuilt SaveFile, an error code, or cancellation.
 */
package com.jaldara.lib.savefile.model;

import com.jaldara.lib.savefile.domain.Configuration;
import com.jaldara.lib.savefile.domain.SaveFile;

/**
 * 解包(恢复)存档的回调
 */
public interface SaveFileDecodelistener {

	/**
	 * 已读出存档的配置
	 */
	void onLoadConfig(Configuration config);

	/**
	 * 解包进度：已写出字节数，总字节数
	 */
	void onUnpacking(long tempCount, long count);

	void onDecodeComplete(SaveFile config);

	/**
	 * 错误码见BackupError
	 */
	void onError(int code);

	void onCancel();
}
