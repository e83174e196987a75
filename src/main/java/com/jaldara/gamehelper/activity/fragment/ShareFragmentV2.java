/*
 * Shows the same shareable package items in a pinned-header list and keeps the loaded items in
 * mList, so the adapter can be rebuilt from it. The DAO's load callback stores its items in mList
 * and fills ShareAdapterV2, and onResume clears and refills the adapter from mList on each return.
 * A listener on the shared download manager, registered in initData and removed in release, acts
 * when a download's status becomes DOWNLOADED. It then shows a toast with the app name, marks the
 * cached PackageItem for that package as having a data package with a new operate time, and moves
 * that item to the top of mList before refilling the adapter.
 */
package com.jaldara.gamehelper.activity.fragment;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.Toast;

import com.arhglnvg.tjrgzdhejb.wdwdrj.R;
import com.jaldara.gamehelper.Session;
import com.jaldara.gamehelper.activity.IndexActivity;
import com.jaldara.gamehelper.adapter.ShareAdapterV2;
import com.jaldara.gamehelper.dao.PackageItemDao;
import com.jaldara.lib.datainterface.domain.PackageItem;
import com.jaldara.lib.manager.DownloadStatus;
import com.jaldara.lib.manager.ManagerBean;
import com.jaldara.lib.manager.listener.DownloadWraperListener;
import com.jaldara.lib.savefile.domain.SaveFile;
import com.jaldara.lib.view.annotation.ViewInject;
import com.jaldara.lib.view.common.DataView;
import com.jaldara.lib.view.fragment.AbstractFragmentActivity;
import com.jaldara.lib.view.fragment.AbstractLevelFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import za.co.immedia.pinnedheaderlistview.PinnedHeaderListView;

@SuppressLint("ValidFragment")
public class ShareFragmentV2 extends BaseFragment {

	@ViewInject(id = R.id.mzw_data_content_local)  PinnedHeaderListView listView;
	@ViewInject(id = R.id.mzw_data_view_local) 	   DataView dataLayout;

	ShareAdapterV2 adapter;
	PackageItemDao dao;
	
	/**
	 * The item list in display order; the adapter is always refilled from it, so a reorder here
	 * sets what is shown.
	 */
	List<PackageItem>  mList =new ArrayList<PackageItem>();
	
	public ShareFragmentV2() {
		super();
	}

	public ShareFragmentV2(AbstractLevelFragment preFragment, int id, AbstractFragmentActivity parent) {
		super(preFragment, id, parent);
	}

	
	
	/**
	 * Returns the field itself, so callers read and change the same list this fragment uses.
	 */
	public List<PackageItem> getmList() {
		return mList;
	}

	@Override
	public void onResume() {
		super.onResume();
		// adapter is null until initData runs; after that, each resume refills it so changes made
		// to mList while paused are shown.
		if(adapter!=null){
			adapter.clear();	
			if(mList.size()>0){
				adapter.addAll(mList);
			}
			adapter.notifyDataSetChanged();
		}
		
	}

	@Override
	public int getLayoutId() {
		return R.layout.mzw_public_dataview_local_v2;
	}

	@SuppressWarnings({"deprecation" })
	@Override
	public void initData() {
		dataLayout.setLoadingid(R.id.mzw_data_loading_local);
		dataLayout.setEmptyid(R.id.mzw_data_empty_local);
		dataLayout.setDataId(R.id.mzw_data_content_local);
		adapter = new ShareAdapterV2(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(adapter);
		// No scroll listener is passed on, so this only pauses image loading during scroll and
		// fling.
		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true,null));
		dao = new PackageItemDao(dataLayout, getActivity());
	    dao.setListener(new SimpleItemLoadListener());
	    dao.first();
	    // Paired with unregisterWrapListener in release, so the download manager stops calling
	    // this fragment once it is released.
	    Session.getInstance().getmDownloadManager().registerWrapListener(listener);
	}
	
	@Override
	protected void release() {
		// The listener is removed before mList is dropped, so a late status change no longer
		// reaches the list.
		Session.getInstance().getmDownloadManager().unregisterWrapListener(listener);	
		mList.clear();
		mList=null;
	}

	@Override
	protected void refreshView() {
		((IndexActivity)getActivity()).getBackClickView().setVisibility(View.VISIBLE);
		((IndexActivity)getActivity()).getTitleView().setText(R.string.mzw_savefile_share);	
	}

	private class SimpleItemLoadListener implements PackageItemDao.ItemLoadListener{

		@Override
		public void onPepare() {
		}

		@Override
		public void onLoaded() {
			// mList takes the list that the DAO returns, and the adapter is filled from it.
			mList=dao.getItems();
			adapter.addAll(mList);
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onError() {
		}
		
	}
	

	 DownloadWraperListener listener= new DownloadWraperListener() {
			@Override
			public void onUrlLoaded(ManagerBean bean) {
				
			}
			
			@Override
			public void onProgress(ManagerBean bean, long progress, long len, String speed,String percent) {
			
			}
			
			@Override
			public void onError(long downloadVersion, int status, int type, ManagerBean bean) {
			
			}
			
			@Override
			public void onDataChanged() {
			
			}
			
			@Override
			public void onDriveChanged(ManagerBean bean) {
				
			}

			@Override
			public void onChangeStatus(int status, ManagerBean bean) {
				// The status is looked up from the download manager for the bean's item rather
				// than taken from the status argument.
				DownloadStatus downStatus=Session.getInstance().getmDownloadManager().getStatus(bean.getItem());
				if(downStatus==DownloadStatus.DOWNLOADED){
					// The bean's item must be a SaveFile for this cast to hold.
					SaveFile sf=(SaveFile) bean.getItem();
					Toast.makeText(context, context.getString(R.string.mzw_download_appname,sf.getAppName()), Toast.LENGTH_SHORT).show();
					// The cached item is matched by the save file's package name; if none matches,
					// item is null.
					PackageItem item=Session.getInstance().getmPackageMemCache().get(sf.getPackagename());
					if(item!=null){
						item.setHasDataPackage(true);
			    		item.setOperateTime(System.currentTimeMillis());
					}
					adapter.clear();
					// move the updated item to the top
					if(mList.remove(item)){
						mList.add(0, item);
					}
					
					if(mList.size()>0){
						adapter.addAll(mList);
					}
					adapter.notifyDataSetChanged();
				}
				
			}
		};		
	
}
