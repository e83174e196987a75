/*
 * Lazily created single instance; getInstance is synchronized, so concurrent first calls share one
 * object.
 */
package com.jaldara.gamehelper.config;

/**
 * 服务器端的配置, 全程一份
 */
public class OnLineConfig {

	private static OnLineConfig instance;

	private OnLineConfig() {
	}

	public static synchronized OnLineConfig getInstance() {
		if (instance == null) {
			instance = new OnLineConfig();
		}
		return instance;
	}
}
