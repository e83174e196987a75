/*
 * Frame that keeps one state page visible at a time by toggling the visibility of child views
 * found by id; the ids default to library resources and can be changed through the setters. show
 * drives every page switch: it hides each of the five page ids except the chosen one and skips ids
 * that have no view. The error variants also toggle sections inside the shown error page and set
 * up its retry button. The item variants keep the content page and toggle the paging footer views.
 */
package com.jaldara.lib.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.jaldara.lib.R;

/**
 * 数据层: 按 id 在子 view 中只显示一个 — 加载中、空、错误(网络/其它)、服务器错误或内容.
 * 分页时内容里的 item 加载中和 item 错误两个 view 另行切换.
 */
public class DataView extends FrameLayout {

	/**
	 * Default ids expected in the inflated children; an id with no view is skipped rather than
	 * treated as an error.
	 */
	private int loadingId = R.id.mzw_data_loading;
	private int emptyId = R.id.mzw_data_empty;
	private int errorId = R.id.mzw_data_error;
	private int serverErrorId = R.id.mzw_data_server_error;
	private int dataId = R.id.mzw_data_content;
	/**
	 * The item ids have no setters and are searched anywhere under this view, not only inside the
	 * content page.
	 */
	private int itemLoadingId = R.id.mzw_data_item_loading;
	private int itemErrorId = R.id.mzw_data_item_error;

	/**
	 * Read each time an error page is shown, so a change takes effect on the next showErrorView,
	 * showNetErrorView or showServerErrorView call.
	 */
	private boolean showRetry;
	private View.OnClickListener retryListener;

	public DataView(Context context) {
		super(context);
	}

	public DataView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLoadingid(int loadingId) {
		this.loadingId = loadingId;
	}

	public void setEmptyid(int emptyId) {
		this.emptyId = emptyId;
	}

	public void setErrorId(int errorId) {
		this.errorId = errorId;
	}

	public void setServerErrorId(int serverErrorId) {
		this.serverErrorId = serverErrorId;
	}

	public void setDataId(int dataId) {
		this.dataId = dataId;
	}

	/** 错误页是否显示重试按钮 */
	public void setShowRetry(boolean showRetry) {
		this.showRetry = showRetry;
	}

	public void setRetryOnClickListener(View.OnClickListener listener) {
		this.retryListener = listener;
	}

	public View getContentView() {
		return findViewById(dataId);
	}

	public View getErrorView() {
		return findViewById(errorId);
	}

	public View getServerErrorView() {
		return findViewById(serverErrorId);
	}

	public void showLoadingView() {
		show(loadingId);
	}

	public void showEmptyView() {
		show(emptyId);
	}

	public void showContentView() {
		show(dataId);
	}

	/** 一般错误: 错误页里显示错误说明, 不显示网络错误 */
	public void showErrorView() {
		showError(errorId, View.GONE, View.VISIBLE);
	}

	/** 网络错误: 错误页里显示网络错误, 错误说明的可见性为 errorVisibility */
	public void showNetErrorView(int errorVisibility) {
		// For example, showNetErrorView(View.GONE) shows only the network section, while
		// View.VISIBLE shows both sections.
		showError(errorId, View.VISIBLE, errorVisibility);
	}

	public void showServerErrorView() {
		showError(serverErrorId, View.GONE, View.VISIBLE);
	}

	public void showItemLoadingView() {
		showItem(View.VISIBLE, View.GONE);
	}

	public void showItemErrorView() {
		showItem(View.GONE, View.VISIBLE);
	}

	/** 内容和 item 本身, 不显示 item 加载中与错误 */
	public void showItemView() {
		showItem(View.GONE, View.GONE);
	}

	private void show(int id) {
		// Children whose ids are not in this list keep whatever visibility they had.
		int[] ids = { loadingId, emptyId, errorId, serverErrorId, dataId };
		for (int i : ids) {
			View v = findViewById(i);
			if (v != null) {
				v.setVisibility(i == id ? View.VISIBLE : View.GONE);
			}
		}
	}

	private void showError(int id, int netVisibility, int errorVisibility) {
		show(id);
		// Sections are searched inside the shown page only, so the server-error page needs its own
		// network layout, error layout and retry button for them to change.
		View page = findViewById(id);
		if (page == null) {
			return;
		}
		setVisibility(page, R.id.mzw_net_error_layout, netVisibility);
		setVisibility(page, R.id.mzw_error_layout, errorVisibility);
		View retry = page.findViewById(R.id.mzw_error_retrybtn);
		if (retry != null) {
			retry.setVisibility(showRetry ? View.VISIBLE : View.GONE);
			// Reassigned on every call, including with null, which clears an earlier click
			// handler.
			retry.setOnClickListener(retryListener);
		}
	}

	private void showItem(int loadingVisibility, int errorVisibility) {
		// Item states always switch back to the content page first, so calling one while the
		// loading page is up reveals the content.
		show(dataId);
		setVisibility(this, itemLoadingId, loadingVisibility);
		setVisibility(this, itemErrorId, errorVisibility);
	}

	private static void setVisibility(View parent, int id, int visibility) {
		View v = parent.findViewById(id);
		if (v != null) {
			v.setVisibility(visibility);
		}
	}
}
