/*
 * Callbacks for one install run over an item of type T: start, manifest load, verification,
 * data-extraction progress, APK install, hand-off to the system installer and the end states.
 * continueProcess is polled during extraction and lets the listener stop the flow.
 */
package com.jaldara.lib.newgpk;

import com.jaldara.lib.gpk.domain.Mainifest;

/**
 * 安装各阶段的回调，T 为安装的条目
 */
public interface NewInstallListener<T> {
	/** 开始安装 */
	void onPrepare(Boolean silent, T bean);

	/** 读出了清单，apkPath 为解出的apk路径 */
	void onLoadAttributes(T bean, Mainifest mainifest, String apkPath);

	/** 是否继续安装流程 */
	boolean continueProcess();

	/** 校验通过 */
	void verifyComplete(T bean);

	/** 解压数据：已解压/总大小，当前文件的大小/已解压 */
	void onProgress(Long progress, Long totalSize, Long currentItemSize,
			Long currentItemLoadedLength, T bean);

	/** 开始安装apk */
	void onInstallApk(T bean);

	/** 交给系统安装器 */
	void onLaunchSystemInstall(T bean);

	void onSuccess(T bean, Boolean silent);

	void onError(Integer code, Throwable ex, T bean);

	void onCancel(T bean);

	/** 数据有变，刷新界面 */
	void notifyData();
}
