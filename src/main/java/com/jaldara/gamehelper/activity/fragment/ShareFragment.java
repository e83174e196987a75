/*
 * Lists package items for sharing: PackageItemDao loads them and a ShareAdapter shows them in
 * listView. initData points dataLayout's states to its child views, makes the adapter both the
 * list's data source and its item-click handler, then starts the DAO. When the DAO reports that
 * loading is done, SimpleItemLoadListener appends every item it holds to the adapter. Image
 * loading pauses while the list scrolls or flings.
 */
package com.jaldara.gamehelper.activity.fragment;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.arhglnvg.tjrgzdhejb.wdwdrj.R;
import com.jaldara.gamehelper.activity.IndexActivity;
import com.jaldara.gamehelper.adapter.ShareAdapter;
import com.jaldara.gamehelper.dao.PackageItemDao;
import com.jaldara.lib.view.annotation.ViewInject;
import com.jaldara.lib.view.common.DataView;
import com.jaldara.lib.view.fragment.AbstractFragmentActivity;
import com.jaldara.lib.view.fragment.AbstractLevelFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

public class ShareFragment extends BaseFragment {

	@ViewInject(id = R.id.mzw_index_selected_text, textId = R.string.mzw_share_app)  TextView titleTag;
	@ViewInject(id = R.id.mzw_data_content_local)  ListView listView;
	@ViewInject(id = R.id.mzw_data_view_local) 	   DataView dataLayout;

	ShareAdapter adapter;
	PackageItemDao dao;

	public ShareFragment() {
		super();
	}

	public ShareFragment(AbstractLevelFragment preFragment, int id, AbstractFragmentActivity parent) {
		super(preFragment, id, parent);
	}

	@Override
	public int getLayoutId() {
		return R.layout.frag_share;
	}

	@Override
	public void initData() {
		// Maps dataLayout's loading, empty and data states to the local child views of this
		// layout.
		dataLayout.setLoadingid(R.id.mzw_data_loading_local);
		dataLayout.setEmptyid(R.id.mzw_data_empty_local);
		dataLayout.setDataId(R.id.mzw_data_content_local);
		adapter = new ShareAdapter(context);
		adapter.setFragment(this);
		listView.setAdapter(adapter);
		// Item taps are handled by the adapter itself.
		listView.setOnItemClickListener(adapter);
		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true,adapter));
		dao = new PackageItemDao(dataLayout, getActivity());
	    // The listener is set before first() so that the callbacks from that load reach it.
	    dao.setListener(new SimpleItemLoadListener());
	    dao.first();
	}
	
	@Override
	protected void release() {
		
	}

	@Override
	protected void refreshView() {
		((IndexActivity)getActivity()).getBackClickView().setVisibility(View.VISIBLE);
		((IndexActivity)getActivity()).getTitleView().setText(R.string.mzw_savefile_share);	
	}
	
	void clickTest(View view){
		
	}

	private class SimpleItemLoadListener implements PackageItemDao.ItemLoadListener{

		@Override
		public void onPepare() {
		}

		@Override
		public void onLoaded() {
			// Each load completion appends the DAO's current items to whatever the adapter already
			// holds.
			adapter.addAll(dao.getItems());
		}

		@Override
		public void onError() {
		}
		
	}
}
