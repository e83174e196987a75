/*
 * Paged-load callback that delivers the total row count with each page's parsed rows, plus
 * prepare, error and cancel notices.
 */
package com.jaldara.lib.network;

import java.util.List;

/**
 * 分页 DAO 的回调：结果已是总数与本页的数据行
 */
public interface SimpleHttpListener<T> {

	void onPrepare();

	void onError(int code, Throwable error, Object errorMsg);

	void onCompleting(int total, List<T> datas);

	void onComplete(int total, List<T> datas);

	void onCancel();
}
