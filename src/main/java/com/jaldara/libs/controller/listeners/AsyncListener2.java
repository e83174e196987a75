/*
 * List counterpart of AsyncListener: success delivers all loaded items at once, with no progress
 * callback.
 */
package com.jaldara.libs.controller.listeners;

import java.util.List;

/**
 * 读取本地存档列表的回调，在主线程调用
 */
public interface AsyncListener2<T> {

	void onStart();

	void onSuccess(List<T> t);

	void onFailure(AsyncBeanInfo infoBean);

	void onCancel();
}
