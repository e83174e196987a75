/*
 * Callbacks for a single save operation on T. Progress and failure details both arrive as
 * AsyncBeanInfo.
 */
package com.jaldara.libs.controller.listeners;

/**
 * 存档的异步操作(备份、恢复、删除)的回调，在主线程调用
 */
public interface AsyncListener<T> {

	void onStart();

	/**
	 * 配置已生成或已读出
	 */
	void onInitConfig();

	/**
	 * 进度：infoBean.current / infoBean.count
	 */
	void onLoading(AsyncBeanInfo infoBean);

	void onSuccess(T t);

	void onFailure(AsyncBeanInfo infoBean);

	void onCancel();
}
