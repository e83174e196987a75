/*
 * JSON-serializable snapshot of a save file's metadata, stored in the archive under ENTRY. The
 * SaveFile constructor copies every field out, and toSaveFile copies them back and also fills the
 * formatted date from the millisecond timestamp. Gson writes and reads the JSON using the public
 * field names as keys.
 */
package com.jaldara.lib.savefile.domain;

import com.google.gson.Gson;
import com.jaldara.lib.savefile.utils.DateUtil;

/**
 * 存档文件(.gsv)中的配置：存档所属的游戏及存档信息
 */
public class Configuration {

	/**
	 * 配置在.gsv中的文件名
	 */
	public static final String ENTRY = "configuration.json";

	public String packageName;
	public int versionCode;
	public String versionName;
	public String appName;
	public String title;
	public String description;
	public String author;
	public String mail;
	public int uid;
	public String model;
	/**
	 * 备份时间(毫秒)
	 */
	public long date;

	/**
	 * Leaves every field at its Java default (null or 0).
	 */
	public Configuration() {
	}

	public Configuration(SaveFile sf) {
		packageName = sf.getPackageName();
		versionCode = sf.getVersionCode();
		versionName = sf.getVersionName();
		appName = sf.getAppName();
		title = sf.getTitle();
		description = sf.getDescription();
		author = sf.getAuthor();
		mail = sf.getMail();
		uid = sf.getUid();
		model = sf.getModel();
		date = sf.getDateTimeMillis();
	}

	public SaveFile toSaveFile() {
		SaveFile sf = new SaveFile();
		sf.setPackageName(packageName);
		sf.setVersionCode(versionCode);
		sf.setVersionName(versionName);
		sf.setAppName(appName);
		sf.setTitle(title);
		sf.setDescription(description);
		sf.setAuthor(author);
		sf.setMail(mail);
		sf.setUid(uid);
		sf.setModel(model);
		sf.setDateTimeMillis(date);
		// The display date is derived here rather than stored; for example, date 0 formats as the
		// epoch in the device's default time zone.
		sf.setDate(DateUtil.converTime2(date));
		return sf;
	}

	public String toJson() {
		return new Gson().toJson(this);
	}

	public static Configuration fromJson(String json) {
		// Malformed JSON makes Gson throw; keys missing from the JSON leave their fields at the
		// defaults.
		return new Gson().fromJson(json, Configuration.class);
	}
}
