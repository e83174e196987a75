/*
 * Holds the metadata of one downloadable game save and carries it through three channels: ORMLite
 * persistence, Android Parcel transfer and the Downloadable contract used for downloading. The
 * CREATOR reads fields in exactly the order writeToParcel writes them, so the two must change
 * together. The md5 field is at once the database id, the Downloadable key and the sole input to
 * equals and hashCode. Several String getters replace a null field with "" and store it, while the
 * Downloadable accessors return the raw fields.
 */
package com.jaldara.lib.savefile.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.jaldara.lib.datainterface.domain.Downloadable;
import com.jaldara.lib.drive.DriveUtils;

import java.io.Serializable;

public class SaveFile implements Parcelable, Serializable, Cloneable, Downloadable{
	private static final long serialVersionUID = 1L;

	/**
	 * Rebuilds an instance by reading values positionally, with no tags: the Nth read must match
	 * the Nth write in both order and type. For example, size is the eleventh value and uses
	 * readLong; reading it with readInt would shift every later field.
	 */
	public static final Parcelable.Creator<SaveFile> CREATOR = new Parcelable.Creator<SaveFile>() {
		@Override
		public SaveFile createFromParcel(Parcel source) {
			SaveFile saveFile = new SaveFile();
			saveFile.id = source.readString();
			saveFile.title = source.readString();
			saveFile.appName = source.readString();
			saveFile.packageName = source.readString();
			saveFile.versionName = source.readString();
			saveFile.model = source.readString();
			saveFile.author = source.readString();
			saveFile.shortDesc = source.readString();
			saveFile.description = source.readString();
			saveFile.icon = source.readString();
			saveFile.size = source.readLong();
			saveFile.dateTimeMillis = source.readLong();
			saveFile.downloadCount = source.readString();
			saveFile.downloadPath = source.readString();
			saveFile.uid = source.readInt();
			saveFile.versionCode = source.readInt();
			saveFile.mail = source.readString();
			saveFile.localPath = source.readString();
			saveFile.date = source.readString();
			saveFile.appRootModifyData = source.readString();
			saveFile.language = source.readString();
			saveFile.categoryTitle = source.readString();
			saveFile.md5 = source.readString();
			saveFile.baiduUrl = source.readString();
			saveFile.datetime=source.readString();
			saveFile.type=source.readInt();
			saveFile.gameAppId=source.readString();
			saveFile.gameId=source.readString();
			saveFile.iconCachePath=source.readString();
			saveFile.downloaderVersion=source.readLong();
			return saveFile;
		}

		@Override
		public SaveFile[] newArray(int size) {
			return new SaveFile[size];
		}
	};

	@DatabaseField
	private String id;
	@DatabaseField
	private String title;
	@DatabaseField
	private String appName;// 游戏名字
	@DatabaseField
	private String packageName;// 包名
	/**
	 * A new object reports -1 until a setter or the parcel supplies a real code, so -1 marks a
	 * record whose version was never set.
	 */
	@DatabaseField
	private int versionCode = -1;// 版本
	@DatabaseField
	private String versionName;// 版本名字
	@DatabaseField
	private String author;// 作者
	@DatabaseField
	private String shortDesc;
	@DatabaseField
	private String description;
	@DatabaseField
	private String icon;// 图标
	@DatabaseField
	private long size;
	@DatabaseField
	private String downloadCount;// 下载次数
	@DatabaseField
	private String downloadPath;// 下载路径
	@DatabaseField
	private long dateTimeMillis;
	@DatabaseField
	private int uid;
	private String categoryTitle;
	@DatabaseField
	private String mail;
	@DatabaseField
	private String localPath;
	/**
	 * Primary key of the table. Two records with the same md5 map to one row, and equals and
	 * hashCode treat them as the same object.
	 */
	@DatabaseField(id=true)
	private String md5;
	@DatabaseField
	private String baiduUrl;
	private String datetime;
	@DatabaseField
	private int type;
	@DatabaseField
	private String gameAppId;
	@DatabaseField
	private String gameId;
	@DatabaseField
	private String iconCachePath;

	/**
	 * Object.clone gives a shallow copy. Every field is a String or a primitive, so assigning a
	 * field on the copy leaves the original unchanged.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public String getGameId() {
		return gameId;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public String getGameAppId() {
		return gameAppId;
	}

	public void setGameAppId(String gameAppId) {
		this.gameAppId = gameAppId;
	}

	public String getIconCachePath() {
		return iconCachePath;
	}

	public void setIconCachePath(String iconCachePath) {
		this.iconCachePath = iconCachePath;
	}

	@DatabaseField
	private String date;

	// 备份root数据
	private String appRootModifyData;
	private String language;

	@DatabaseField
	private long downloaderVersion;

	/**
	 * This int overload widens its argument to long and writes the same field as the long overload
	 * further down. Either call has the same effect.
	 */
	public void setDownloaderVersion(int downloaderVersion) {
		this.downloaderVersion = downloaderVersion;
	}

	public String getDatetime() {
		return datetime;
	}

	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}

	/**
	 * The getter stores "" in place of null, so a later writeToParcel writes "" rather than null.
	 * getDriveUrl and needLoadUrl read the raw field and can still see null.
	 */
	public String getBaiduUrl() {
		if(baiduUrl==null){
			baiduUrl="";
		}
		return baiduUrl;
	}

	public void setBaiduUrl(String baiduUrl) {
		this.baiduUrl = baiduUrl;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public long getDateTimeMillis() {
		return dateTimeMillis;
	}

	public void setDateTimeMillis(long dateTimeMillis) {
		this.dateTimeMillis = dateTimeMillis;
	}

	@DatabaseField
	private String model;

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getCategoryTitle() {
		return categoryTitle;
	}

	public void setCategoryTitle(String categoryTitle) {
		this.categoryTitle = categoryTitle;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getAppRootModifyData() {
		return appRootModifyData;
	}

	public void setAppRootModifyData(String appRootModifyData) {
		this.appRootModifyData = appRootModifyData;
	}

	/**
	 * Despite its name, this returns the same type field as getType, and setDownloadOver writes it
	 * just as setType does. The int value is passed through without interpretation here.
	 */
	public int isDownloadOver() {
		return type;
	}

	public void setDownloadOver(int type) {
		this.type = type;
	}

	/**
	 * Like the other defaulting getters, the first call on a null field permanently sets it to "".
	 * Later persistence or parceling then stores the empty string.
	 */
	public String getDate() {
		if (date == null) {
			date = "";
		}
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getMail() {
		if (mail == null) {
			mail = "";
		}
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getLocalPath() {
		if (localPath == null) {
			localPath = "";
		}
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public String getId() {
		if (id == null) {
			id = "";
		}
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		if (title == null) {
			title = "";
		}
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAppName() {
		if (appName == null) {
			appName = "";
		}
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getPackageName() {
		if (packageName == null) {
			packageName = "";
		}
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getVersionName() {
		if (versionName == null) {
			versionName = "";
		}
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getAuthor() {
		if (author == null) {
			author = "";
		}
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getShortDesc() {
		if (shortDesc == null) {
			shortDesc = "";
		}
		return shortDesc;
	}

	public void setShortDesc(String shortDesc) {
		this.shortDesc = shortDesc;
	}

	public String getDescription() {
		if (description == null) {
			description = "";
		}
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getIcon() {
		if (icon == null) {
			icon = "";
		}
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * Unlike most String getters here, this returns the field unchanged and can return null.
	 */
	public String getDownloadCount() {
		return downloadCount;
	}

	public void setDownloadCount(String downloadCount) {
		this.downloadCount = downloadCount;
	}

	@Override
	public String getDownloadPath() {
		return downloadPath;
	}

	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}

	/**
	 * Returns 0 because the parcel holds only strings and numbers and no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(appName);
		dest.writeString(packageName);
		dest.writeString(versionName);
		dest.writeString(model);
		dest.writeString(author);
		dest.writeString(shortDesc);
		dest.writeString(description);
		dest.writeString(icon);
		dest.writeLong(size);
		dest.writeLong(dateTimeMillis);
		dest.writeString(downloadCount);
		dest.writeString(downloadPath);
		dest.writeInt(uid);
		dest.writeInt(versionCode);
		dest.writeString(mail);
		dest.writeString(localPath);
		dest.writeString(date);
		dest.writeString(appRootModifyData);
		dest.writeString(language);
		dest.writeString(categoryTitle);
		dest.writeString(md5);
		dest.writeString(baiduUrl);
		dest.writeString(datetime);
		dest.writeInt(type);
		dest.writeString(gameAppId);
		dest.writeString(gameId);
		dest.writeString(iconCachePath);
		dest.writeLong(downloaderVersion);
	}

	/**
	 * Uses md5 alone to stay consistent with equals. For example, a null md5 gives 31 * 1 + 0 =
	 * 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((md5 == null) ? 0 : md5.hashCode());
		return result;
	}

	/**
	 * The getClass comparison makes an instance of a subclass unequal to a plain SaveFile, even
	 * when both have the same md5.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SaveFile other = (SaveFile) obj;
		if (md5 == null) {
			if (other.md5 != null)
				return false;
		} else if (!md5.equals(other.md5))
			return false;
		return true;
	}

	@Override
	public String getDriveUrl() {
		return baiduUrl;
	}

	@Override
	public String getSavePath() {
		// Returns the raw localPath, so it can be null while getLocalPath returns "" for the same
		// state.
		return localPath;
	}

	@Override
	public void setSavePath(String path) {
		localPath = path;
	}

	/**
	 * Reads and writes the same size field as getSize and setSize.
	 */
	@Override
	public long getContentlength() {
		return size;
	}

	@Override
	public void setContentlength(long value) {
		size=value;
	}

	@Override
	public long getDownloaderVersion() {
		return downloaderVersion;
	}

	@Override
	public void setDownloaderVersion(long version) {
		downloaderVersion=version;
	}

	@Override
	public void setType(int type) {
		this.type=type;
	}

	@Override
	public int getType() {
		return type;
	}

	/**
	 * Returns packageName without the null-to-"" default that getPackageName applies.
	 */
	@Override
	public String getPackagename() {
		return packageName;
	}

	@Override
	public void setDownloadUseTime(long time) {
		
	}

	@Override
	public long getDownloadUseTime() {
		return 0;
	}

	/**
	 * Returns the same md5 value that serves as the database id.
	 */
	@Override
	public Object getKey() {
		return md5;
	}

	@Override
	public void setSession(String session) {
		
	}

	@Override
	public String getSession() {
		return null;
	}

	@Override
	public String[] getDrives() {
		return null;
	}

	@Override
	public String getRealurl() {
		return null;
	}

	@Override
	public void setRealurl(String url) {
		
	}

	@Override
	public int getDriveType() {
		return 0;
	}

	@Override
	public long getDriveTime() {
		return 0;
	}

	@Override
	public void setDriveTime(long driveTime) {
		
	}

	@Override
	public void setOperateTime(long operateTime) {
		
	}

	@Override
	public long getOperateTime() {
		return 0;
	}

	/**
	 * Returns the same downloadPath as getDownloadPath.
	 */
	@Override
	public String getDefaultDownloadPath() {
		return downloadPath;
	}

	/**
	 * Returns the fixed extension ".gsv", whatever the record's fields hold.
	 */
	@Override
	public String getFileType() {
		return ".gsv";
	}

	/**
	 * True whenever DriveUtils.getDriveType does not answer -1 for the raw baiduUrl. That field is
	 * read directly, so a null is passed on as is rather than turned into "" by getBaiduUrl.
	 */
	@Override
	public boolean needLoadUrl() {
		return DriveUtils.getDriveType(baiduUrl)!=-1;
	}
}
