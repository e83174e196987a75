/*
 * Paged list contract. The setters configure the URL, page size, page and refresh; first and next
 * load pages; and the count, item and loading getters read what has arrived. setAdapter attaches
 * the adapter that shows the items.
 */
package com.jaldara.lib.datainterface.dao;

import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.jaldara.lib.common.utils.ScrollCallback;

/**
 * 分页加载的数据列表。first/next 的参数为 true 时从网络取，否则先读缓存
 */
public interface ItemDao<T> {

	void setUrl(String url);

	void setPageSize(int pageSize);

	void setRefresh(boolean refresh);

	void setCurrentPage(int currentPage);

	void first();

	void first(boolean isNet);

	void next();

	void next(boolean isNet);

	/** 已加载的条数 */
	int getCount();

	/** 服务器给出的总条数 */
	int getTotalCount();

	boolean isLoadCount();

	boolean isLoading();

	T getItem(int location);

	void setAdapter(BaseAdapter adapter);

	void loadImageView(int pos, String url, Object tag, ScrollCallback callback, ImageView imageView);

	void clear();
}
