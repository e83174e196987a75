/*
 * Maps each DirType to a subfolder name under the base path given to the constructor; APP_BASE is
 * the base itself, and any type not listed gets null.
 */
package com.jaldara.libs.dir;

import com.jaldara.lib.manager.dir.DirType;
import com.jaldara.lib.manager.dir.DirectoryContext;

/**
 * 存档助手在根目录下的文件夹
 */
public class SaveFileDirectoryContext extends DirectoryContext {

	public SaveFileDirectoryContext(String basePath) {
		super(basePath);
	}

	@Override
	public String getDirName(DirType type) {
		switch (type) {
		case APP_BASE:
			return "";
		case CACHE:
			return "cache";
		case IMAGE:
			return "image";
		case LOG:
			return "log";
		case DOWNLOAD:
			// 下载的存档
			return "download";
		case USER:
			// 备份的存档
			return "backup";
		default:
			return null;
		}
	}
}
