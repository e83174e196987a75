/*
 * Asks the DAO for the next page when the list reaches its end, by comparing the adapter's count
 * with its recorded total.
 */
package com.jaldara.gamehelper.listener.impl;

import com.jaldara.lib.datainterface.dao.ItemDao;
import com.jaldara.lib.view.adapter.ArrayListAdapter;

/**
 * 列表滚到底时, 还有没载入的就向 DAO 要下一页
 */
public class SimpleOnScrollLoadMoreListener<T> implements ArrayListAdapter.OnScrollLoadMoreListener {

	private ItemDao<T> dao;
	private ArrayListAdapter<T> adapter;

	public SimpleOnScrollLoadMoreListener(ItemDao<T> dao, ArrayListAdapter<T> adapter) {
		this.dao = dao;
		this.adapter = adapter;
	}

	@Override
	public void onLoadMore() {
		// isLoading prevents a second request while one is still pending.
		if (!dao.isLoading() && adapter.getCount() < adapter.getTotalCount()) {
			dao.next();
		}
	}
}
