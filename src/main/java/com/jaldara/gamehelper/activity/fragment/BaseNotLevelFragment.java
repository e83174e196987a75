/*
 * Shared screen for local save-file lists: one fixed layout, a DataView with loading, empty and
 * content states, a SaveFileAdapter, and a controller supplied by the subclass. initData binds the
 * views and creates the adapter, then gets the controller from createController. It attaches the
 * adapter, starts the controller if there is one, and finally calls otherOperate for subclass
 * texts and adapter settings.
 */
package com.jaldara.gamehelper.activity.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ListView;
import android.widget.TextView;

import com.arhglnvg.tjrgzdhejb.wdwdrj.R;
import com.jaldara.gamehelper.adapter.SaveFileAdapter;
import com.jaldara.lib.view.common.DataView;
import com.jaldara.lib.view.fragment.AbstractFragment;
import com.jaldara.libs.controller.LocalSaveFileController;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

public abstract class BaseNotLevelFragment extends AbstractFragment {
	protected SaveFileAdapter mAdapter; // 设置数据的适配器
	protected DataView dataLayout; // 数据层
	protected TextView titleTag;
	protected ListView listView;
	protected LocalSaveFileController controller;
	protected TextView emptyView;
	@Override
	protected void initView() {
		view = LayoutInflater.from(context).inflate(R.layout.frag_savefile_style, null);
	}
	public ListView getListView() {
		return listView;
	}
	public SaveFileAdapter getmAdapter() {
		return mAdapter;
	}
	public DataView getDataLayout() {
		return dataLayout;
	}
	public TextView getTitleTag() {
		return titleTag;
	}
	@Override
	protected void release() {
		// The null check covers release before initData created the adapter.
		if (mAdapter != null) {
			mAdapter.release();
		}
	}
	public LocalSaveFileController getController() {
		return controller;
	}
	@Override
	protected void initData() {
		// 1. 绑定数据生成器
		titleTag = (TextView) view.findViewById(R.id.mzw_index_selected_text);
		// Only loading, empty and content ids are set here, so this DataView has no error state to
		// switch to.
		dataLayout = (DataView) view.findViewById(R.id.mzw_data_view_local);
		listView = (ListView) view.findViewById(R.id.mzw_data_content_local);
		emptyView = (TextView) view.findViewById(R.id.mzw_data_empty_local);
		dataLayout.setLoadingid(R.id.mzw_data_loading_local);
		dataLayout.setEmptyid(R.id.mzw_data_empty_local);
		dataLayout.setDataId(R.id.mzw_data_content_local);
		// The adapter is created before createController because the subclass callbacks write into
		// mAdapter and titleTag.
		mAdapter = new SaveFileAdapter(context);
		controller=createController(dataLayout, getActivity());
		listView.setAdapter(mAdapter);
		// Image loading pauses during scroll and fling, and scroll events are passed on to the
		// adapter.
		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true, mAdapter));
		// createController may return null. Then nothing is loaded, but otherOperate still runs.
		if (controller != null) {
			controller.excute();
		}
		otherOperate();

	}
	abstract void otherOperate();
	abstract LocalSaveFileController createController(DataView dataLayout,Context context);
	
}
