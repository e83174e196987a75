/*
 * Reads a gpk manifest from JSON with Gson and checks a gpk archive against that manifest.
 * checkGpk opens the archive as a zip and streams its application.apk entry through MD5. It then
 * compares the hex digest with the manifest's md5, ignoring case, and returns CHECK_OK or
 * CHECK_FAIL; I/O and zip errors propagate to the caller as exceptions.
 */
package com.jaldara.lib.gpk.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.jaldara.lib.gpk.domain.Mainifest;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * gpk 清单的解析与校验
 */
public class ParseUtils {

	/** 校验通过 */
	public static final int CHECK_OK = 1000;
	/** gpk 中的 application.apk 与清单的 md5 不符(或没有) */
	public static final int CHECK_FAIL = 1008;

	public static Mainifest jsonTransMainifest(String json) {
		return new Gson().fromJson(json, Mainifest.class);
	}

	/**
	 * 校验 gpk：其中 application.apk 的 md5 须与清单所记相同
	 */
	public static int checkGpk(Context context, Mainifest mainifest, File gpk)
			throws Exception {
		ZipFile zf = new ZipFile(gpk);
		try {
			ZipEntry ze = zf.getEntry("application.apk");
			if (ze == null) {
				return CHECK_FAIL;
			}
			MessageDigest md = MessageDigest.getInstance("MD5");
			InputStream in = zf.getInputStream(ze);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				md.update(buf, 0, len);
			}
			in.close();
			// The "%032x" format pads the positive BigInteger to 32 hex digits, so a digest whose
			// first byte is 0x0a still starts with "0a" rather than "a".
			String md5 = String.format("%032x", new BigInteger(1, md.digest()));
			// A manifest whose md5 is null gives CHECK_FAIL, because equalsIgnoreCase(null) is
			// false.
			return md5.equalsIgnoreCase(mainifest.getMd5()) ? CHECK_OK : CHECK_FAIL;
		} finally {
			// The finally block closes the zip on every exit, including the early return for a
			// missing application.apk entry.
			zf.close();
		}
	}
}
