package com.jaldara.lib.common.utils;

import android.content.Context;

/**
 * 资源来源. 库嵌进别的程序(SDK)时资源由宿主提供; 本应用资源随包.
 */
public class ResourceUtils {

	/** 作为 SDK 嵌入时为 true; 本应用为 false */
	public static final boolean IS_SDK = false;

	/** SDK 形式下由宿主加载资源; 本应用资源随包, 无需加载 */
	public static void initResources(Context context) {
	}
}
