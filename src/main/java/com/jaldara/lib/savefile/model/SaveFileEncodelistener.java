/*
 * Callbacks for packing a save archive: configuration created, written-byte progress, then
 * completion, an error code, or cancellation.
 */
package com.jaldara.lib.savefile.model;

import com.jaldara.lib.savefile.domain.SaveFile;

/**
 * 打包存档的回调
 */
public interface SaveFileEncodelistener {

	/**
	 * 配置已生成
	 */
	void onInitConfig();

	/**
	 * 打包进度：已写入字节数，总字节数
	 */
	void onPacking(long tempCount, long count);

	/**
	 * 打包完成，存档已设置本地路径、md5、大小和日期
	 */
	void onComplete(SaveFile config);

	/**
	 * 错误码见BackupError
	 */
	void onError(int code);

	void onCancel();
}
