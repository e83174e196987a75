/*
 * Each constant pairs a preference key with its default value. MzwConfig.init copies every pair
 * into its value map before applying overrides.
 */
package com.jaldara.lib.config;

/**
 * 库的设置项：MzwConfig 里的键与缺省值。下载目录的缺省值由 MzwConfig 取外部存储的根目录
 */
public enum ConfigConstants {
	/** 只在 wifi 下下载大文件 */
	SETTINGS_DOWNLOAD_ON_WIFI("settings_download_on_wifi", Boolean.FALSE),
	/** 下载目录 */
	SETTINGS_PATH_DOWNLOAD("settings_path_download", null),
	/** 安装 gpk 前校验 */
	SETTINGS_GPKVERIFY("settings_gpkverify", Boolean.TRUE),
	/** 静默安装 */
	SETTINGS_SILENTINSTALL("settings_silentinstall", Boolean.FALSE),
	/** 把游戏数据挂载到外置卡 */
	SETTINGS_EXTERNAL_MOUNT("settings_external_mount", Boolean.FALSE);

	private final String key;
	private final Object defaultValue;

	private ConfigConstants(String key, Object defaultValue) {
		this.key = key;
		this.defaultValue = defaultValue;
	}

	public String getKey() {
		return key;
	}

	/**
	 * Package-private so that only this package reads the defaults; MzwConfig replaces the null
	 * download path.
	 */
	Object getDefaultValue() {
		return defaultValue;
	}
}
