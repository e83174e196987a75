/*
 * A lazily created singleton keeps a synchronized map of strings and setting values, which init
 * fills and getValue reads by key. init records the cache folder, device fields and this app's
 * versionCode, then the ConfigConstants defaults, then the external-storage download path, and
 * finally the caller's settings. Later steps overwrite earlier ones under the same key.
 */
package com.jaldara.lib.config;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 库的运行配置：设备信息(brand、model、mzwversion、sysversion、cpu、density，随请求发给服务器)、
 * 缓存目录 path_xml，以及 ConfigConstants 的设置项。init 之前 getValue 都是 null
 */
public class MzwConfig {

	/** 请求里的 source：本客户端 */
	public static final String SOURCE = "gamehelper";

	private static MzwConfig instance;

	private final Map<String, Object> values = new HashMap<String, Object>();

	private MzwConfig() {
	}

	public static synchronized MzwConfig getInstance() {
		if (instance == null) {
			instance = new MzwConfig();
		}
		return instance;
	}

	/**
	 * @param settings 覆盖设置项缺省值的键值(键为 ConfigConstants 的 key)，可为 null
	 */
	public synchronized void init(Context context, Map<String, Object> settings) {
		File xml = new File(context.getCacheDir(), "xml");
		// The result of mkdirs is not checked; the path is stored whether or not the folder
		// exists.
		xml.mkdirs();
		values.put("path_xml", xml.getAbsolutePath());
		values.put("brand", Build.BRAND);
		values.put("model", Build.MODEL);
		values.put("sysversion", String.valueOf(Build.VERSION.SDK_INT));
		values.put("cpu", Build.CPU_ABI);
		values.put("density", String.valueOf(context.getResources().getDisplayMetrics().densityDpi));
		// Stays 0 when the app's own package lookup fails, so mzwversion is then "0".
		int version = 0;
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		values.put("mzwversion", String.valueOf(version));
		for (ConfigConstants c : ConfigConstants.values()) {
			values.put(c.getKey(), c.getDefaultValue());
		}
		values.put(ConfigConstants.SETTINGS_PATH_DOWNLOAD.getKey(),
				Environment.getExternalStorageDirectory().getAbsolutePath());
		// Overrides are copied as given, so a caller can also replace device fields or add keys
		// that no ConfigConstants entry has.
		if (settings != null) {
			values.putAll(settings);
		}
	}

	public synchronized Object getValue(String key) {
		return values.get(key);
	}
}
