package com.jaldara.lib.datainterface.dao.local;

import java.util.HashMap;
import java.util.Map;

/**
 * 随应用带的本地数据(res/raw 里的文件)和读它的 DAO 类
 */
public class LocalDaoManager {

	private static final Map<Class<?>, Integer> daos = new HashMap<Class<?>, Integer>();

	/** rawId 的文件由 daoClass 来读 */
	public static synchronized void registerDao(int rawId, Class<?> daoClass) {
		daos.put(daoClass, rawId);
	}
}
