/*
 * Base for server save lists. It adds the item class and count tag to every request and forwards
 * each lifecycle callback to an optional SimpleHttpListener after the base class has handled it.
 * onCompleting passes the rows of the current load, or an empty list when none came back.
 * onComplete passes a copy of the accumulated itemDatas and then clears it.
 */
package com.jaldara.libs.dao.impl;

import com.jaldara.lib.datainterface.dao.AbstractItemDao;
import com.jaldara.lib.network.ExecuteRequest;
import com.jaldara.lib.network.PostRequest;
import com.jaldara.lib.network.SimpleHttpListener;
import com.jaldara.lib.view.common.DataView;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务器的存档接口：回答为 xml，数据行在 "datas" 下；每次的结果先经基类处理，再转给 listener。
 * listener 收到的是本次加载的行，DAO 自己不留。
 */
abstract class ListenerItemDao<T> extends AbstractItemDao<T> {

	private SimpleHttpListener<T> listener;

	ListenerItemDao(DataView dataView, String url) {
		super(dataView, url);
	}

	ListenerItemDao(DataView dataView, PostRequest request) {
		super(dataView, request);
	}

	public void setListener(SimpleHttpListener<T> listener) {
		this.listener = listener;
	}

	@Override
	protected void prepare(ExecuteRequest request) {
		// Subclasses call this first and add their own parameters afterwards.
		request.putInExtends("class", getItemClass());
		request.putInExtends("countTag", getCountTag());
	}

	@Override
	public void onPrepare() {
		super.onPrepare();
		if (listener != null) {
			listener.onPrepare();
		}
	}

	@Override
	public void onError(int code, Throwable error, Object errorMsg) {
		super.onError(code, error, errorMsg);
		if (listener != null) {
			listener.onError(code, error, errorMsg);
		}
	}

	@Override
	public void onCancel() {
		super.onCancel();
		if (listener != null) {
			listener.onCancel();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCompleting(Object resultData) {
		super.onCompleting(resultData);
		if (listener != null) {
			// The rows of this load sit in the request's out-extends under datas, the same name
			// getCountTag returns.
			List<T> datas = (List<T>) ((ExecuteRequest) resultData).getOutExtends("datas");
			listener.onCompleting(getTotalCount(), datas == null ? new ArrayList<T>() : datas);
		}
	}

	@Override
	public void onComplete(Object resultData) {
		super.onComplete(resultData);
		if (listener != null) {
			// A copy is passed before clearing, so the listener keeps its list while the DAO
			// starts empty for the next load. Clearing happens only when a listener is set.
			listener.onComplete(getTotalCount(), new ArrayList<T>(itemDatas));
			itemDatas.clear();
		}
	}

	/**
	 * Requests go out unencrypted and are never answered from a cache.
	 */
	@Override
	protected boolean needEncypt() {
		return false;
	}

	@Override
	public boolean needLoadCache() {
		return false;
	}

	@Override
	protected String getCountTag() {
		return "datas";
	}

	@Override
	protected String getIconPath(int pos) {
		return null;
	}
}
