/*
 * Holds one DirectoryManager built from a DirectoryContext. getDir joins the context's base path
 * with the folder name it gives for a type, and createAll creates every folder that the context
 * names.
 */
package com.jaldara.lib.manager.dir;

import java.io.File;

/**
 * 按 DirType 给出目录。先 init，再 getInstance。
 */
public class DirectoryManager {
	private static DirectoryManager instance;
	private final DirectoryContext context;

	private DirectoryManager(DirectoryContext context) {
		this.context = context;
	}

	public static synchronized void init(DirectoryContext context) {
		// A later init replaces the instance; callers that already hold the old one keep using it.
		instance = new DirectoryManager(context);
	}

	/**
	 * init 之前为 null
	 */
	public static synchronized DirectoryManager getInstance() {
		return instance;
	}

	/**
	 * type 的文件夹；上下文没有给它文件夹时为 null
	 */
	public File getDir(DirType type) {
		String name = context.getDirName(type);
		return name == null ? null : new File(context.getBasePath(), name);
	}

	/**
	 * 建出上下文给出的全部文件夹
	 */
	public void createAll() {
		for (DirType type : DirType.values()) {
			File dir = getDir(type);
			if (dir != null) {
				// mkdirs also creates missing parent folders, and it does nothing for folders that
				// already exist.
				dir.mkdirs();
			}
		}
	}
}
