/*
 * Packs one game's data into a .gsv zip and writes such a zip back, using root shell commands for
 * the game's private directory. pack copies the private data into a cache work directory and
 * gathers it with the external data into an ordered entry map. It then writes the config, icon and
 * files, and records md5, size and icon in the local store. unpack extracts only entries under the
 * configured package's prefixes and copies them back as root, owned by the game's uid. Work
 * directories are removed in finally.
 */
package com.jaldara.libs.controller;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.jaldara.lib.common.utils.CmdUtils;
import com.jaldara.lib.manager.dir.DirType;
import com.jaldara.lib.manager.dir.DirectoryManager;
import com.jaldara.lib.savefile.domain.Configuration;
import com.jaldara.lib.savefile.domain.SaveFile;
import com.jaldara.lib.savefile.model.SaveFileDecodelistener;
import com.jaldara.lib.savefile.model.SaveFileEncodelistener;
import com.jaldara.lib.savefile.options.ModelOptions;
import com.jaldara.lib.savefile.utils.DateUtil;
import com.jaldara.libs.constans.BackupError;
import com.jaldara.libs.dao.impl.SaveFileDaoImp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * 存档引擎：把游戏数据打包为.gsv(zip：配置、图标、按设备路径存放的数据文件)，以及解包写回。
 * 游戏内部数据须以root读写。
 */
public class SaveFileAIDLMiddleware {

	/**
	 * .gsv中游戏内部数据(/data/data/包名)的前缀
	 */
	private static final String DATA_ENTRY = "data/data/";

	/**
	 * .gsv中存储卡数据(存储卡/Android/data/包名)的前缀
	 */
	private static final String EXTERNAL_ENTRY = "EXTERNAL_STORAGE/Android/data/";

	/**
	 * .gsv中游戏图标的文件名
	 */
	private static final String ICON_ENTRY = "icon.png";

	/**
	 * Supplies dataRoot, the parent of each game's private directory, which is both the copy
	 * source and the restore target.
	 */
	private final ModelOptions options;

	private final Context context;

	/**
	 * Volatile because cancel is called from another thread while pack or unpack reads the flag in
	 * its copy loops.
	 */
	private volatile boolean canceled = false;

	public SaveFileAIDLMiddleware(ModelOptions options, Context context) {
		this.options = options;
		this.context = context;
	}

	/**
	 * 停止正在进行的打包或解包
	 */
	public void cancel() {
		canceled = true;
	}

	/**
	 * 备份sf所指游戏的数据到USER目录，并记入本地存档库
	 */
	public void pack(SaveFile sf, SaveFileEncodelistener listener) {
		// Reset first so that a cancel left over from an earlier run does not stop this one. A
		// cancel that arrives before this line is lost.
		canceled = false;
		String pkg = sf.getPackageName();
		File work = new File(context.getCacheDir(), "gsv_pack");
		File gsv = null;
		try {
			// Clears leftovers from an earlier run before copying, so stale files are not packed.
			deleteAll(work);
			work.mkdirs();
			File data = new File(work, pkg);
			File src = new File(options.dataRoot, pkg);
			List<String> cmds = new ArrayList<String>();
			// set -e stops the shell at the first failing command, so a failed copy shows up as a
			// nonzero exit code instead of packing partial data.
			cmds.add("set -e");
			// Copies the private directory into work only if it exists, then removes the lib
			// subdirectory from the copy. Example: dataRoot/com.x.game becomes work/com.x.game,
			// without work/com.x.game/lib.
			cmds.add("if [ -d " + quote(src) + " ]; then cp -R " + quote(src) + " " + quote(work) + "/; rm -rf "
					+ quote(new File(data, "lib")) + "; fi");
			// The copy is owned by root; opening its permissions lets this process read it for
			// zipping and delete it afterwards.
			cmds.add("chmod -R 777 " + quote(work));
			int code = root(cmds);
			if (code != 0) {
				listener.onError(code);
				return;
			}
			// LinkedHashMap keeps the walk order, so entries are written as collected: private
			// data first, then external data.
			Map<String, File> files = new LinkedHashMap<String, File>();
			collect(data, DATA_ENTRY + pkg, files);
			collect(new File(Environment.getExternalStorageDirectory(), "Android/data/" + pkg),
					EXTERNAL_ENTRY + pkg, files);
			// When neither place has any files, -1003 goes to the listener and no .gsv is created.
			if (files.isEmpty()) {
				listener.onError(-1003);
				return;
			}
			Drawable icon = null;
			PackageManager pm = context.getPackageManager();
			// A package that is not installed only means no icon and no label fallback; packing
			// continues.
			try {
				ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
				if (TextUtils.isEmpty(sf.getAppName())) {
					sf.setAppName(info.loadLabel(pm).toString());
				}
				icon = info.loadIcon(pm);
			} catch (PackageManager.NameNotFoundException e) {
				// 未安装：没有图标
			}
			sf.setModel(Build.MODEL);
			sf.setDateTimeMillis(System.currentTimeMillis());
			// The same timestamp feeds both the date string and the .gsv file name, so the two
			// match.
			sf.setDate(DateUtil.converTime2(sf.getDateTimeMillis()));
			listener.onInitConfig();

			gsv = new File(DirectoryManager.getInstance().getDir(DirType.USER),
					pkg + "_" + sf.getDateTimeMillis() + ".gsv");
			// The progress total is the sum of the source sizes taken before zipping. done counts
			// the bytes read, so it reaches total once every file has been read.
			long total = 0;
			for (File f : files.values()) {
				total += f.length();
			}
			long done = 0;
			byte[] buf = new byte[8192];
			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(gsv));
			try {
				// The config entry is written first, then the icon if there is one, then the data
				// files.
				zip.putNextEntry(new ZipEntry(Configuration.ENTRY));
				zip.write(new Configuration(sf).toJson().getBytes("UTF-8"));
				if (icon != null) {
					zip.putNextEntry(new ZipEntry(ICON_ENTRY));
					// PNG compression writes straight into the open entry; the quality argument is
					// ignored for PNG.
					toBitmap(icon).compress(Bitmap.CompressFormat.PNG, 100, zip);
				}
				for (Map.Entry<String, File> entry : files.entrySet()) {
					zip.putNextEntry(new ZipEntry(entry.getKey()));
					InputStream in = new FileInputStream(entry.getValue());
					try {
						int n;
						// canceled is checked before every read, so a cancel takes effect within
						// one 8192-byte buffer.
						while (!canceled && (n = in.read(buf)) != -1) {
							zip.write(buf, 0, n);
							done += n;
							listener.onPacking(done, total);
						}
					} finally {
						in.close();
					}
					// Also leaves the loop over files. The partial zip is closed by finally and
					// deleted below.
					if (canceled) {
						break;
					}
				}
			} finally {
				zip.close();
			}
			if (canceled) {
				gsv.delete();
				listener.onCancel();
				return;
			}
			// Size and md5 are taken from the finished .gsv, so they describe the file as stored.
			sf.setLocalPath(gsv.getAbsolutePath());
			sf.setSize(gsv.length());
			sf.setMd5(md5(gsv));
			ZipFile packed = new ZipFile(gsv);
			// The icon is read back from the packed file and cached under the md5 name, the same
			// path readGsv gives for this file.
			sf.setIconCachePath(cacheIcon(packed, sf.getMd5()));
			packed.close();
			// The save is recorded only after everything above succeeded. If this call throws, the
			// catch still deletes the .gsv.
			new SaveFileDaoImp().saveBackup(sf);
			listener.onComplete(sf);
		} catch (Exception e) {
			e.printStackTrace();
			if (gsv != null) {
				gsv.delete();
			}
			// Every exception, including IO and store errors, removes any partial .gsv and ends
			// with the generic unknown code.
			listener.onError(BackupError.unknowCode);
		} finally {
			// Runs on every exit, including the early returns, so the copied private data never
			// stays in the cache.
			deleteAll(work);
		}
	}

	/**
	 * 把sf(本地路径为.gsv文件)中的数据写回游戏
	 */
	public void unpack(SaveFile sf, SaveFileDecodelistener listener) {
		canceled = false;
		File work = new File(context.getCacheDir(), "gsv_unpack");
		ZipFile zip = null;
		try {
			Configuration config;
			// Only opening the file and reading its config map to the zip error; later failures
			// give the generic code.
			try {
				zip = new ZipFile(sf.getLocalPath());
				config = readConfig(zip);
			} catch (Exception e) {
				listener.onError(BackupError.zipError);
				return;
			}
			listener.onLoadConfig(config);
			// The package comes from the config inside the file, so the data goes back to the game
			// named there.
			String pkg = config.packageName;
			deleteAll(work);
			List<ZipEntry> entries = new ArrayList<ZipEntry>();
			long total = 0;
			Enumeration<? extends ZipEntry> all = zip.entries();
			while (all.hasMoreElements()) {
				ZipEntry entry = all.nextElement();
				String name = entry.getName();
				// Only files under this package's private or external prefix are extracted; the
				// config, the icon and any other entries are skipped. Example: with package p,
				// data/data/p/shared_prefs/a.xml is kept and icon.png is not.
				if (!entry.isDirectory() && (name.startsWith(DATA_ENTRY + pkg + "/")
						|| name.startsWith(EXTERNAL_ENTRY + pkg + "/"))) {
					entries.add(entry);
					total += entry.getSize();
				}
			}
			long done = 0;
			byte[] buf = new byte[8192];
			for (ZipEntry entry : entries) {
				// Entry names keep their prefixes, so files land under work/data/data/pkg and
				// work/EXTERNAL_STORAGE/Android/data/pkg, the two directories copied below.
				File out = new File(work, entry.getName());
				out.getParentFile().mkdirs();
				InputStream in = zip.getInputStream(entry);
				OutputStream os = new FileOutputStream(out);
				try {
					int n;
					while (!canceled && (n = in.read(buf)) != -1) {
						os.write(buf, 0, n);
						done += n;
						listener.onUnpacking(done, total);
					}
				} finally {
					in.close();
					os.close();
				}
				// A cancel returns before any root copy, so the game's data is left untouched
				// while finally still removes the work directory.
				if (canceled) {
					listener.onCancel();
					return;
				}
			}
			// Throws NameNotFoundException when the game is not installed, which ends in the
			// generic error code.
			int uid = context.getPackageManager().getApplicationInfo(pkg, 0).uid;
			File data = new File(work, DATA_ENTRY + pkg);
			File dest = new File(options.dataRoot, pkg);
			File external = new File(work, EXTERNAL_ENTRY + pkg);
			File externalDest = new File(Environment.getExternalStorageDirectory(), "Android/data/" + pkg);
			List<String> cmds = new ArrayList<String>();
			cmds.add("set -e");
			// Copying dir/. merges its contents into the existing target instead of nesting a
			// directory. chown gives the restored files back to the game's uid.
			cmds.add("if [ -d " + quote(data) + " ]; then mkdir -p " + quote(dest) + "; cp -R " + quote(data) + "/. "
					+ quote(dest) + "/; chown -R " + uid + ":" + uid + " " + quote(dest) + "; fi");
			// External data is copied the same way but without chown.
			cmds.add("if [ -d " + quote(external) + " ]; then mkdir -p " + quote(externalDest) + "; cp -R "
					+ quote(external) + "/. " + quote(externalDest) + "/; fi");
			int code = root(cmds);
			if (code != 0) {
				listener.onError(code);
				return;
			}
			listener.onDecodeComplete(sf);
		} catch (Exception e) {
			e.printStackTrace();
			listener.onError(BackupError.unknowCode);
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
				}
			}
			deleteAll(work);
		}
	}

	/**
	 * 读取.gsv的配置为存档：本地路径为该文件，下载目录中的为已下载(-2)，其余为备份(-3)；图标存入IMAGE目录
	 */
	public static SaveFile readGsv(File file, DirType dirType) throws IOException {
		// The zip is closed in finally even when the config is missing or hashing fails.
		ZipFile zip = new ZipFile(file);
		try {
			SaveFile sf = readConfig(zip).toSaveFile();
			sf.setLocalPath(file.getAbsolutePath());
			sf.setSize(file.length());
			sf.setMd5(md5(file));
			sf.setType(dirType == DirType.DOWNLOAD ? -2 : -3);
			sf.setIconCachePath(cacheIcon(zip, sf.getMd5()));
			return sf;
		} finally {
			zip.close();
		}
	}

	/**
	 * 把.gsv中的图标存到IMAGE目录(以存档md5为名)，返回其路径；没有图标时为null
	 */
	private static String cacheIcon(ZipFile zip, String md5) throws IOException {
		ZipEntry entry = zip.getEntry(ICON_ENTRY);
		if (entry == null) {
			return null;
		}
		// Named by md5, so the same save always maps to the same cached icon, and an existing icon
		// file is overwritten.
		File icon = new File(DirectoryManager.getInstance().getDir(DirType.IMAGE), md5 + ".png");
		copy(zip.getInputStream(entry), new FileOutputStream(icon));
		return icon.getAbsolutePath();
	}

	private static Configuration readConfig(ZipFile zip) throws IOException {
		ZipEntry entry = zip.getEntry(Configuration.ENTRY);
		// A missing config becomes a ZipException, so callers treat it as a bad archive.
		if (entry == null) {
			throw new ZipException("no " + Configuration.ENTRY);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(zip.getInputStream(entry), out);
		return Configuration.fromJson(out.toString("UTF-8"));
	}

	/**
	 * Takes ownership of both streams and closes them after a complete copy.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		in.close();
		out.close();
	}

	/**
	 * 以root执行，返回0或BackupError的错误码
	 */
	private static int root(List<String> cmds) {
		// Maps the shell result: -1 from CmdUtils becomes -1001, any other nonzero exit becomes
		// -1002, and 0 stays 0.
		int code = CmdUtils.executeRoot(cmds);
		if (code == -1) {
			// 没有su
			return -1001;
		}
		// su拒绝
		return code == 0 ? 0 : -1002;
	}

	private static String quote(Object path) {
		// Wraps the path in single quotes for the shell and turns each embedded quote into close,
		// escaped quote, reopen. Example: it's becomes 'it'\''s'.
		return "'" + path.toString().replace("'", "'\\''") + "'";
	}

	/**
	 * 把dir下的文件按"prefix/相对路径"记入files
	 */
	private static void collect(File dir, String prefix, Map<String, File> files) {
		// listFiles returns null for a missing or unreadable directory, so absent external data
		// adds nothing.
		File[] list = dir.listFiles();
		if (list == null) {
			return;
		}
		for (File f : list) {
			if (f.isDirectory()) {
				// Keys use forward slashes, as zip entry names do, and carry the full relative
				// path, so files in different subdirectories never collide.
				collect(f, prefix + "/" + f.getName(), files);
			} else {
				files.put(prefix + "/" + f.getName(), f);
			}
		}
	}

	/**
	 * Deletes children depth-first, since File.delete removes only empty directories. A missing
	 * path is simply a no-op.
	 */
	private static void deleteAll(File f) {
		File[] list = f.listFiles();
		if (list != null) {
			for (File child : list) {
				deleteAll(child);
			}
		}
		f.delete();
	}

	private static Bitmap toBitmap(Drawable d) {
		if (d instanceof BitmapDrawable) {
			return ((BitmapDrawable) d).getBitmap();
		}
		// Drawables without an intrinsic size, such as color drawables, are rendered at 72 by 72.
		int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : 72;
		int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : 72;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		d.setBounds(0, 0, w, h);
		d.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static String md5(File file) throws IOException {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(file);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				md.update(buf, 0, n);
			}
			in.close();
			// %032x pads with leading zeros, so a digest whose top byte is 0 still prints 32 hex
			// digits.
			return String.format("%032x", new BigInteger(1, md.digest()));
		} catch (java.security.NoSuchAlgorithmException e) {
			// Wrapped so callers only need to handle IOException.
			throw new IOException(e.toString());
		}
	}
}
