/*
 * Formats millisecond timestamps in the default time zone; each call builds its own formatter, so
 * no SimpleDateFormat is shared between threads.
 */
package com.jaldara.lib.savefile.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间格式
 */
public class DateUtil {

	/**
	 * 毫秒转为"年-月-日 时:分"
	 */
	public static String converTime2(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
	}
}
