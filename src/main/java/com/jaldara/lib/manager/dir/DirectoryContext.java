/*
 * Describes a folder layout: subclasses map each DirType to a folder name under basePath, and
 * DirectoryManager joins the two into File paths.
 */
package com.jaldara.lib.manager.dir;

/**
 * 目录上下文：根目录，以及每种 DirType 在根目录下的文件夹
 */
public abstract class DirectoryContext {
	private final String basePath;

	public DirectoryContext(String basePath) {
		this.basePath = basePath;
	}

	public String getBasePath() {
		return basePath;
	}

	/**
	 * type 在根目录下的文件夹名（"" 为根目录本身）；没有文件夹的类型返回 null
	 */
	public abstract String getDirName(DirType type);
}
