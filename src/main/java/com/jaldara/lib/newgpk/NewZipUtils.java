/*
 * Extracts entries from a gpk zip archive: either one named entry, or every data entry laid out
 * under an output directory. calcuteDataSize sums the uncompressed sizes of the data files so a
 * caller can pass that total to zipToDirectory, which feeds a running byte count through copy into
 * NewInstallTask.publish. Extraction stops early when the task reports stopped or the listener's
 * continueProcess returns false, and a partly written file is left in place. Each method opens its
 * own ZipFile and closes it in finally, also when an exception is thrown.
 */
package com.jaldara.lib.newgpk;

import com.jaldara.lib.manager.ManagerBean;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * gpk(zip)的解压：单个文件、数据文件夹(Android/obb、Android/data 下)
 */
public class NewZipUtils {

	/** 把 gpk 中名为 name 的文件解到 outDir 下 */
	public static void zipToFile(String zipPath, String outDir, String name)
			throws IOException {
		zipToFile(zipPath, outDir, name, null);
	}

	/** 同上；task 停止时中断 */
	public static void zipToFile(String zipPath, String outDir, String name,
			NewInstallTask task) throws IOException {
		ZipFile zf = new ZipFile(zipPath);
		try {
			// getEntry matches the exact stored name, so name must use the archive's own path
			// form.
			ZipEntry ze = zf.getEntry(name);
			if (ze == null) {
				throw new FileNotFoundException(name);
			}
			// Zero progress and zero totals keep copy from publishing, so a single-file extract
			// reports no progress even when a task is given.
			copy(zf.getInputStream(ze), new File(outDir, name), task, 0, 0, 0);
		} finally {
			zf.close();
		}
	}

	/** 数据文件：gpk 中除 application.apk、icon.png、mainifest.dat 之外的文件 */
	private static boolean isData(ZipEntry ze) {
		String name = ze.getName();
		// Names are compared whole, so only these three top-level entries are excluded; an entry
		// such as "x/icon.png" counts as data.
		return !name.equals("application.apk") && !name.equals("icon.png")
				&& !name.equals("mainifest.dat");
	}

	/** 数据文件解压后的总大小 */
	public static long calcuteDataSize(String zipPath) throws IOException {
		ZipFile zf = new ZipFile(zipPath);
		try {
			long size = 0;
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry ze = entries.nextElement();
				// Directory entries carry no content, so only file entries add to the total.
				if (isData(ze) && !ze.isDirectory()) {
					size += ze.getSize();
				}
			}
			return size;
		} finally {
			zf.close();
		}
	}

	/**
	 * 把数据文件按其在 gpk 中的路径解到 outDir 下，经 task 发出进度(总大小 dataSize)；
	 * task 停止或 listener 不再继续时中断
	 */
	public static void zipToDirectory(String zipPath, String outDir,
			NewInstallListener<ManagerBean> listener, long dataSize,
			NewInstallTask task) throws IOException {
		ZipFile zf = new ZipFile(zipPath);
		try {
			long progress = 0;
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				// Checked before each entry; copy also checks the task between blocks, so a stop
				// takes effect in the middle of a file.
				if (task.isStoped() || !listener.continueProcess()) {
					return;
				}
				ZipEntry ze = entries.nextElement();
				if (!isData(ze)) {
					continue;
				}
				// Backslash separators become forward slashes, so entries stored with either form
				// land in the same subdirectories under outDir.
				File out = new File(outDir, ze.getName().replace("\\", "/"));
				if (ze.isDirectory()) {
					out.mkdirs();
				} else {
					// progress is threaded through so the count keeps growing across files. With
					// files of 100 and 50 bytes and dataSize 150, the last publish for the second
					// file reports 150 of 150.
					progress = copy(zf.getInputStream(ze), out, task, progress,
							dataSize, ze.getSize());
				}
			}
		} finally {
			zf.close();
		}
	}

	/**
	 * 写出一个(大小为 size 的)文件；totalSize>0 时每写一块发一次进度。返回累计的进度
	 */
	private static long copy(InputStream in, File out, NewInstallTask task,
			long progress, long totalSize, long size) throws IOException {
		// Missing parent directories are created first, because a file entry may come before its
		// directory entry or have none.
		out.getParentFile().mkdirs();
		OutputStream os = new FileOutputStream(out);
		try {
			byte[] buf = new byte[64 * 1024];
			long written = 0;
			int len;
			while ((len = in.read(buf)) != -1) {
				// The check runs after a block is read but before it is written, so that block is
				// dropped and the returned progress excludes it.
				if (task != null && task.isStoped()) {
					break;
				}
				os.write(buf, 0, len);
				written += len;
				progress += len;
				if (totalSize > 0) {
					// Publishes once per block of up to 64 KB: progress is the running total
					// across files, size is this file's length, and written is this file's bytes
					// so far.
					task.publish(progress, totalSize, size, written);
				}
			}
			return progress;
		} finally {
			// Both streams are closed here, so callers hand over the input stream along with the
			// call.
			os.close();
			in.close();
		}
	}
}
