/*
 * Configures paged requests for shared saves, parsed as SaveFile items. The DaoAPI chosen at
 * construction decides which parameters prepare adds after the base class has set the item class
 * and count tag. Setters must be called before the request is prepared.
 */
package com.jaldara.libs.dao.impl;

import android.text.TextUtils;

import com.jaldara.lib.network.ExecuteRequest;
import com.jaldara.lib.savefile.domain.SaveFile;
import com.jaldara.lib.view.common.DataView;

/**
 * 服务器上分享的存档，分页：热门、某个游戏的、搜索的、我上传的
 */
public class GameSaveDao extends ListenerItemDao<SaveFile> {

	/** 接口决定带哪些参数 **/
	public static enum DaoAPI {
		/** 热门：只有分页 **/
		HotAPI,
		/** 某个游戏：包名、版本号，详情页还带当前存档的 id **/
		CategoryAPI,
		/** 搜索：关键字 **/
		SearchAPI,
		/** 我上传的：用户 id **/
		MyShareAPI
	}

	private DaoAPI api;
	private String packageName;
	private String versionCode;
	private String id;
	private String searchAppName;
	private String userId;

	public GameSaveDao(DaoAPI api, DataView dataView, String url) {
		super(dataView, url);
		this.api = api;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}

	public void setId(String id) {
		this.id = id;
	}

	/** 已经过 URL 编码的关键字 **/
	public void setSearchAppName(String searchAppName) {
		this.searchAppName = searchAppName;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	protected void prepare(ExecuteRequest request) {
		// The base prepare runs first, so class and count tag are set before the API-specific
		// parameters.
		super.prepare(request);
		switch (api) {
		case CategoryAPI:
			putParam("packagename", packageName);
			// versioncode and id are optional: null or empty values are left out. packagename is
			// always put.
			if (!TextUtils.isEmpty(versionCode)) {
				putParam("versioncode", versionCode);
			}
			if (!TextUtils.isEmpty(id)) {
				putParam("id", id);
			}
			break;
		case SearchAPI:
			putParam("appname", searchAppName);
			break;
		case MyShareAPI:
			putParam("userid", userId);
			break;
		// HotAPI adds nothing beyond what the base class sends.
		default:
			break;
		}
	}

	@Override
	protected Class getItemClass() {
		return SaveFile.class;
	}
}
