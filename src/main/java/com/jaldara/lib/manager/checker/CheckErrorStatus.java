/*
 * Reasons a DownloadChecker can refuse a download. Listeners receive the ordinal, so reordering
 * the constants changes the numbers they see.
 */
package com.jaldara.lib.manager.checker;

/**
 * 下载前检查未通过的原因；ordinal 作为 onError 的第三个参数传给监听
 */
public enum CheckErrorStatus {
	NETWORK_DISABLE, NETWORK_GPRS, SDCARD_UNMOUNTED, SDCARD_UNENOUGH, REQUIRED_GOOGLEPLAY,
	REQUIRED_ACCOUNT_GOOGLE, REQUIRED_BACKGROUNDDATA
}
