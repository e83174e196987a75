/*
 * Static helpers that read a whole file into memory and delete files or whole folder trees, depth
 * first.
 */
package com.jaldara.lib.gpk.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * gpk 临时目录的文件读取与删除
 */
public class FileUtils {

	public static byte[] readFile(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/** 删除文件或整个目录(连同目录本身) */
	public static void deleteFile(File file) {
		// listFiles is null for a plain file, so only folders recurse. Children go first because a
		// folder must be empty before it can be deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	/** 删除目录下所有文件，只留下 .apk 文件(和目录本身) */
	public static void deleteFileNotApk(File dir) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				deleteFileNotApk(child);
				// A subfolder that still holds an .apk stays, because deleting a non-empty folder
				// fails without throwing.
				child.delete();
			} else if (!child.getName().endsWith(".apk")) {
				child.delete();
			}
		}
	}
}
