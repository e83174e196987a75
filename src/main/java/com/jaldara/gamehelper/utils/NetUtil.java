/*
 * Classifies the active connection as none, Wi-Fi or mobile.
 */
package com.jaldara.gamehelper.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 当前的网络类型
 */
public class NetUtil {

	public enum NetType {
		None, Mobile, Wifi
	}

	/** 启动时取得的网络类型 */
	public static NetType netType = NetType.None;

	public static NetType getNetType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network, or one that is not connected, gives None; any connected type other
		// than Wi-Fi, not only cellular, counts as Mobile.
		if (info == null || !info.isConnected()) {
			return NetType.None;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? NetType.Wifi : NetType.Mobile;
	}
}
