/*
 * Receives each page from a paging DAO, appends it to the adapter, records the total, and switches
 * the list footer between hidden, loading and a complete label. The footer child ids come from
 * setLoaddingViewId and setTagViewId and must be set before any callback uses them. With
 * setFragment, each callback returns early once the fragment is no longer added; without it,
 * callbacks always run.
 */
package com.jaldara.gamehelper.listener.impl;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.arhglnvg.tjrgzdhejb.wdwdrj.R;
import com.jaldara.lib.network.SimpleHttpListener;
import com.jaldara.lib.view.adapter.ArrayListAdapter;

import java.util.List;

/**
 * 把分页 DAO 的结果放进适配器, 并管列表脚: 载下一页时显示载入中, 全部载完(多于 10 条)时显示"已全部载入".
 * 设了片段(setFragment)时, 片段已不在界面上就不处理.
 */
public class HttpViewListenerImpl<T> implements SimpleHttpListener<T> {

	private ArrayListAdapter<T> adapter;
	private View footView;
	private int loaddingViewId;
	private int tagViewId;
	private Fragment fragment;

	public HttpViewListenerImpl(ArrayListAdapter<T> adapter, View footView) {
		this.adapter = adapter;
		this.footView = footView;
	}

	public void setLoaddingViewId(int loaddingViewId) {
		this.loaddingViewId = loaddingViewId;
	}

	public void setTagViewId(int tagViewId) {
		this.tagViewId = tagViewId;
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	private boolean isGone() {
		return fragment != null && !fragment.isAdded();
	}

	/** 列表脚显示"已全部载入" */
	private void showComplete() {
		footView.setVisibility(View.VISIBLE);
		footView.findViewById(loaddingViewId).setVisibility(View.GONE);
		TextView tag = (TextView) footView.findViewById(tagViewId);
		tag.setText(R.string.mzw_item_loading_complete);
		tag.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPrepare() {
		if (isGone()) {
			return;
		}
		// 第一页由 DataView 显示载入中, 以后各页在列表脚
		if (adapter.getCount() == 0) {
			footView.setVisibility(View.GONE);
		} else {
			footView.setVisibility(View.VISIBLE);
			footView.findViewById(loaddingViewId).setVisibility(View.VISIBLE);
			footView.findViewById(tagViewId).setVisibility(View.GONE);
		}
	}

	@Override
	public void onError(int code, Throwable error, Object errorMsg) {
		if (isGone()) {
			return;
		}
		// After a failed page, the complete label shows only if the list already holds every item;
		// otherwise the footer is hidden.
		if (adapter.getCount() > 0 && adapter.getCount() >= adapter.getTotalCount()) {
			showComplete();
		} else {
			footView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCompleting(int total, List<T> datas) {
	}

	@Override
	public void onComplete(int total, List<T> datas) {
		if (isGone()) {
			return;
		}
		adapter.addAll(datas);
		adapter.setTotalCount(total);
		// Example: total 25 with 25 items shows the label; total 8 with 8 items hides the footer,
		// so short lists get no label; total 25 with 20 items also hides it until the next page
		// arrives.
		if (adapter.getCount() >= total && adapter.getCount() > 10) {
			showComplete();
		} else {
			footView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCancel() {
	}
}
