package com.jaldara.libs.controller;

/**
 * 本地存档列表控制
 */
public interface LocalSaveFileController {

	/**
	 * 读取本地存档
	 */
	void excute();
}
