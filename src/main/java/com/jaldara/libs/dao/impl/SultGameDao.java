/*
 * Posts the text given to setAppContent as the content parameter and reads the reply as a
 * Sultgame; setAppContent has to be called before the request is prepared.
 */
package com.jaldara.libs.dao.impl;

import com.jaldara.lib.network.ExecuteRequest;
import com.jaldara.lib.network.PostRequest;
import com.jaldara.lib.view.common.DataView;
import com.jaldara.libs.bean.Sultgame;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 把已安装游戏的列表（加密的 xml）post 给服务器，回答其中有存档的游戏
 */
public class SultGameDao extends ListenerItemDao<Sultgame> {

	private String appContent;

	public SultGameDao(DataView dataView, PostRequest request) {
		super(dataView, request);
	}

	public void setAppContent(String appContent) {
		this.appContent = appContent;
	}

	@Override
	protected void prepare(ExecuteRequest request) {
		super.prepare(request);
		try {
			// 参数值原样发出，Base64 中的 + / = 须先编码
			putParam("content", URLEncoder.encode(appContent, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always present in Java, so this only guards the checked exception; in that
			// branch no content parameter would be added.
			e.printStackTrace();
		}
	}

	@Override
	protected Class getItemClass() {
		return Sultgame.class;
	}
}
