/*
 * Parcelable record of an installed game that has saves on the server: package name, name, version
 * code, version name and save count. CREATOR reads the fields in exactly the order writeToParcel
 * writes them, four strings and then an int. Changing the order on one side without the other
 * would shift every later field.
 */
package com.jaldara.libs.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 服务器上有存档的已安装游戏：包名、名字、版本与存档数
 */
public class Sultgame implements Parcelable {

	public static final Parcelable.Creator<Sultgame> CREATOR = new Parcelable.Creator<Sultgame>() {
		@Override
		public Sultgame createFromParcel(Parcel source) {
			Sultgame game = new Sultgame();
			game.packagename = source.readString();
			game.appname = source.readString();
			game.appversion = source.readString();
			// Must stay fourth, matching the fourth writeString in writeToParcel.
			game.appVersionName = source.readString();
			game.savefilecount = source.readInt();
			return game;
		}

		@Override
		public Sultgame[] newArray(int size) {
			return new Sultgame[size];
		}
	};

	private String packagename;
	private String appname;
	/** 版本号 versionCode */
	private String appversion;
	private String appVersionName;
	private int savefilecount;

	public String getPackagename() {
		return packagename;
	}

	public void setPackagename(String packagename) {
		this.packagename = packagename;
	}

	public String getAppname() {
		return appname;
	}

	public void setAppname(String appname) {
		this.appname = appname;
	}

	public String getAppversion() {
		return appversion;
	}

	public void setAppversion(String appversion) {
		this.appversion = appversion;
	}

	public String getAppVersionName() {
		return appVersionName;
	}

	public int getSavefilecount() {
		return savefilecount;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(packagename);
		dest.writeString(appname);
		dest.writeString(appversion);
		dest.writeString(appVersionName);
		dest.writeInt(savefilecount);
	}
}
