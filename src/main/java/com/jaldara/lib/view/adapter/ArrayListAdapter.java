/*
 * List-backed adapter whose mutators each change mList and then call notifyDataSetChanged, so the
 * list view redraws after every single change. It also serves as the list's scroll listener and
 * asks OnScrollLoadMoreListener for more rows whenever the last row is on screen. totalCount is
 * only stored for callers; the adapter itself never compares it with the row count.
 */
package com.jaldara.lib.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 以 ArrayList 为数据的适配器. 也是列表的滚动监听: 滚到最后一项时通知 OnScrollLoadMoreListener 载入下一页.
 */
public abstract class ArrayListAdapter<T> extends BaseAdapter implements AbsListView.OnScrollListener {

	/** 滚到列表末尾时调用 */
	public interface OnScrollLoadMoreListener {
		void onLoadMore();
	}

	protected String TAG = getClass().getSimpleName();

	protected List<T> mList = new ArrayList<T>();

	protected Context mContext;

	protected LayoutInflater mInflater;

	/** 服务器上的总条数 */
	private int totalCount;

	private OnScrollLoadMoreListener onScrollLoadMoreListener;

	public ArrayListAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public T getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when items are inserted or removed.
		return position;
	}

	public void add(T item) {
		mList.add(item);
		notifyDataSetChanged();
	}

	public void addAll(Collection<? extends T> items) {
		mList.addAll(items);
		notifyDataSetChanged();
	}

	public void insert(T item, int index) {
		mList.add(index, item);
		notifyDataSetChanged();
	}

	/**
	 * Removes the first element equal to item; if none matches, nothing is removed but the view is
	 * still notified.
	 */
	public void remove(T item) {
		mList.remove(item);
		notifyDataSetChanged();
	}

	public void clear() {
		mList.clear();
		notifyDataSetChanged();
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public void setOnScrollLoadMoreListener(OnScrollLoadMoreListener listener) {
		this.onScrollLoadMoreListener = listener;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * With firstVisibleItem 40, 10 visible and 50 total, 40 + 10 >= 50 fires. It fires again on
	 * each later scroll callback while that holds, so repeat calls reach the listener. getCount()
	 * > 0 stops an empty list from asking for a page.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// 最后一项(含列表脚)已露出
		if (onScrollLoadMoreListener != null && getCount() > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			onScrollLoadMoreListener.onLoadMore();
		}
	}
}
