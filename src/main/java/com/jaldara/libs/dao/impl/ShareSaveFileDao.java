/*
 * Posts the id of an uploaded save to the given url and reads the reply as a Result; prepare uses
 * id as it stands then, which is null if setId was never called.
 */
package com.jaldara.libs.dao.impl;

import com.jaldara.lib.datainterface.domain.Result;
import com.jaldara.lib.network.ExecuteRequest;
import com.jaldara.lib.view.common.DataView;

/**
 * 分享一个已上传的存档（id），回答一个 Result
 */
public class ShareSaveFileDao extends ListenerItemDao<Result> {

	private String id;

	public ShareSaveFileDao(DataView dataView, String url) {
		super(dataView, url);
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	protected void prepare(ExecuteRequest request) {
		super.prepare(request);
		putParam("id", id);
	}

	@Override
	protected Class getItemClass() {
		return Result.class;
	}
}
