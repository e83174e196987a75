/*
 * Options for the save-file engine. getDefault returns one shared mutable instance, so changing
 * its dataRoot affects every caller.
 */
package com.jaldara.lib.savefile.options;

/**
 * 存档引擎的选项
 */
public class ModelOptions {

	private static final ModelOptions DEFAULT = new ModelOptions();

	/**
	 * 游戏内部数据所在目录，设备上为/data/data
	 */
	public String dataRoot = "/data/data";

	public static ModelOptions getDefault() {
		return DEFAULT;
	}
}
