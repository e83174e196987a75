/*
 * Base for save-file list screens: initData binds the list, empty and loading views into a
 * DataView, creates a SaveFileAdapter, asks the subclass for a LocalSaveFileController through
 * createController, starts it, then hands over to otherOperate for subclass-specific setup. The
 * adapter is built before the controller, so subclass controller callbacks that fill mAdapter find
 * it in place, and release frees the adapter's resources.
 */
package com.jaldara.gamehelper.activity.fragment;

import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.arhglnvg.tjrgzdhejb.wdwdrj.R;
import com.jaldara.gamehelper.adapter.SaveFileAdapter;
import com.jaldara.lib.view.common.DataView;
import com.jaldara.lib.view.fragment.AbstractFragmentActivity;
import com.jaldara.lib.view.fragment.AbstractLevelFragment;
import com.jaldara.libs.controller.LocalSaveFileController;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

/**
 * 加载游戏存档
 */
public abstract class LoadSaveFileFragment extends BaseFragment {

	protected DataView dataLayout;
	protected ListView listView;
	protected LocalSaveFileController controller;
	protected TextView emptyView;
	protected TextView titleTag;
	protected SaveFileAdapter mAdapter;
	
	public LoadSaveFileFragment() {
		super();
	}
	
	public LoadSaveFileFragment(AbstractLevelFragment parentFragment, int rootId,
			AbstractFragmentActivity fragmentActivity) {
		super(parentFragment, rootId, fragmentActivity);
	}
	
	@Override
	public int getLayoutId() {
		 return R.layout.frag_savefile_style;
	}
	
	@Override
	protected void release() {
		if (mAdapter != null) {
			mAdapter.release();
		}
	}

	@Override
	public void initData() {
		titleTag=(TextView)view.findViewById(R.id.mzw_index_selected_text);
		dataLayout = (DataView)view.findViewById(R.id.mzw_data_view_local);
		listView=(ListView)view.findViewById(R.id.mzw_data_content_local);
		emptyView=(TextView)view.findViewById(R.id.mzw_data_empty_local);
		// The DataView switches between loading, empty and content states by these ids, so they
		// must match the list and empty views looked up just above.
		dataLayout.setLoadingid(R.id.mzw_data_loading_local);
		dataLayout.setEmptyid(R.id.mzw_data_empty_local);
		dataLayout.setDataId(R.id.mzw_data_content_local);
		mAdapter=new SaveFileAdapter(context);
		controller=createController(dataLayout,getActivity());
		listView.setAdapter(mAdapter);
		// Image loading pauses while the list scrolls or flings, and scroll events are passed on
		// to the adapter as well.
		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true,
				mAdapter));
		// A subclass may return null from createController; loading is then skipped, but
		// otherOperate still runs.
		if(controller!=null){
			controller.excute();
		}
		otherOperate();
	}

	abstract void otherOperate();
	
	/**
	 * 创建本地游戏控制器
	 */
	abstract LocalSaveFileController createController(DataView dataLayout,Context context);
}
