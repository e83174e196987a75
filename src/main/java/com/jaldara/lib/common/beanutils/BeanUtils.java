package com.jaldara.lib.common.beanutils;

/**
 * Bean 相关的工具
 */
public class BeanUtils {

	/**
	 * 首字母小写：类名 SaveFile 对应 xml 中的 saveFile
	 */
	public static String lowerCaseFieldName(String name) {
		if (name == null || name.length() == 0) {
			return name;
		}
		return Character.toLowerCase(name.charAt(0)) + name.substring(1);
	}
}
