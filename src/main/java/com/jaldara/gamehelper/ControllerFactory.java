/*
 * Process-wide factory that lazily creates one save-file DAO and one save-file controller, then
 * hands the same instances to every caller reached through getInstance().
 */
package com.jaldara.gamehelper;

import com.jaldara.lib.savefile.domain.SaveFile;
import com.jaldara.libs.controller.SaveFileController;
import com.jaldara.libs.controller.impl.SaveFileControllerImp;
import com.jaldara.libs.dao.SaveFileDao;
import com.jaldara.libs.dao.impl.SaveFileDaoImp;

/**
 * @Description 控制器工厂
 */
public class ControllerFactory {

	private ControllerFactory() {
	}

	/**
	 * 单例
	 */
	private static class SingleTonHolder {
		/**
		 * The holder class loads only on the first getInstance() call, so the factory is built on
		 * demand and Java's class initialization creates it exactly once.
		 */
		public static ControllerFactory singleTon = new ControllerFactory();

	}

	public static ControllerFactory getInstance() {
		return SingleTonHolder.singleTon;
	}

	/**
	 * 存档DAO
	 */
	private SaveFileDao saveFileDao = null;

	/**
	 * 获取存档DAO
	 */
	public SaveFileDao getSaveFileDao() {
		// The DAO is built on the first request and kept in the field, so later calls get the same
		// object.
		if (saveFileDao == null) {
			saveFileDao = new SaveFileDaoImp();
		}
		return saveFileDao;
	}

	/**
	 * 存档管理类
	 */
	private SaveFileController<SaveFile> saveFileController = null;

	/**
	 * 获取存档控制类
	 */
	public SaveFileController<SaveFile> getSaveFileController() {
		// Built the same way as the DAO: created once on demand, then reused.
		if (saveFileController == null) {
			saveFileController = new SaveFileControllerImp();
		}
		return saveFileController;
	}

}
