/*
 * Builds hex MD5 digests of strings and encrypts or decrypts byte arrays with AES under the fixed
 * class key.
 */
package com.jaldara.lib.common.security;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * md5 摘要，以及上传的应用列表 XML 与 gpk 清单共用的对称加密(AES，本库自己的密钥)
 */
public class SecurityUtils {

	/** 16 字节，AES-128 */
	private static final byte[] KEY = "jaldara-game-key".getBytes();

	/** 按平台默认字符集取字节的 md5，小写十六进制 */
	public static String getMd5(String text) {
		return md5(text.getBytes());
	}

	public static String getMd5(String text, String charset) {
		try {
			return md5(text.getBytes(charset));
		} catch (UnsupportedEncodingException e) {
			// An unknown charset name becomes an unchecked IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
	}

	private static String md5(byte[] data) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns the signed byte into 0..255 so each byte yields two hex digits,
				// e.g. -1 becomes "ff"; the 16 digest bytes make 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static byte[] encrypt(byte[] data) {
		return crypt(Cipher.ENCRYPT_MODE, data);
	}

	public static byte[] decrypt(byte[] data) {
		return crypt(Cipher.DECRYPT_MODE, data);
	}

	private static byte[] crypt(int mode, byte[] data) {
		try {
			// ECB uses no IV, so equal input always gives equal output; PKCS5 padding rounds the
			// output up to the next multiple of 16, e.g. 20 bytes become 32 and 16 bytes also
			// become 32.
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(KEY, "AES"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			// Bad padding or a wrong block size during decryption also ends here, as an
			// IllegalStateException.
			throw new IllegalStateException(e);
		}
	}
}
