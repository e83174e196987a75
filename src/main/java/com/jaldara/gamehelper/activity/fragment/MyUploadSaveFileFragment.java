/*
 * Lists the local saves of type -2 that belong to the logged-in user. The controller's results are
 * kept in saveFiles, and updateContent filters them by the current user's id into the adapter, or
 * shows a login prompt when no user is signed in. A broadcast receiver registered in otherOperate
 * reruns that filter on login and logout without reloading from the controller, and onDestroy
 * unregisters it.
 */
package com.jaldara.gamehelper.activity.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.arhglnvg.tjrgzdhejb.wdwdrj.R;
import com.jaldara.gamehelper.adapter.PageEnum;
import com.jaldara.lib.common.utils.CommonUtil;
import com.jaldara.lib.datainterface.domain.User;
import com.jaldara.lib.savefile.domain.SaveFile;
import com.jaldara.lib.view.common.DataView;
import com.jaldara.libs.accounts.impl.MzwAccountManager;
import com.jaldara.libs.accounts.userinfo.UserLoginActivity;
import com.jaldara.libs.controller.LocalSaveFileController;
import com.jaldara.libs.controller.impl.LocalSaveFileControllerImp;
import com.jaldara.libs.controller.listeners.AsyncBeanInfo;
import com.jaldara.libs.controller.listeners.AsyncListener2;

import java.util.ArrayList;
import java.util.List;

/**
 * 我上传的游戏存档
 */
public class MyUploadSaveFileFragment extends BaseNotLevelFragment {

	/**
	 * Every save the controller returned, for all users; the adapter holds only the current user's
	 * share of it.
	 */
	private List<SaveFile> saveFiles=new ArrayList<SaveFile>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	LocalSaveFileController createController(DataView dataLayout,
			Context context) {
		LocalSaveFileControllerImp controller=new LocalSaveFileControllerImp();
		controller.setDataView(dataLayout);
		controller.setPackageName(null);
		// Only type -2, the saves a successful upload stores, a subset of what LocalSaveFileFragment loads.
		int[] types={-2};
		controller.setType(types);
		controller.setmListener2(new AsyncListener2<SaveFile>() {
			
			@Override
			public void onSuccess(List<SaveFile> t) {
				// Results are appended rather than replaced, then filtered through updateContent.
				saveFiles.addAll(t);
				updateContent();
			}
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onFailure(AsyncBeanInfo infoBean) {
				Toast.makeText(fragmentActivity, infoBean.strMsg, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onCancel() {
				
			}
		});
		return controller;
	}
	
	@Override
	void otherOperate() {
		titleTag.setText(R.string.mzw_upload_savefile);
		mAdapter.setmPageEnum(PageEnum.use);
		mAdapter.setDataView(dataLayout);
		emptyView.setText(R.string.mzw_upload_savefile_empty);
		IntentFilter filter = new IntentFilter();  
        filter.addAction("com.jaldara.market.login.success");  
        filter.addAction("com.jaldara.market.logout.success");
        // Both account actions go to the same receiver, since either one changes which saves
        // should be visible.
        context.registerReceiver(accountReceiver, filter);
	}
	
	private void updateContent(){
		User user=MzwAccountManager.getInstance().loadUser(getActivity());
		if(user!=null){
			// rebuild the list for the current user so repeated updates don't duplicate entries
			mAdapter.clear();
			for(SaveFile sf:saveFiles){
				// Example: with saves owned by users 7, 7 and 9 and user 7 logged in, two entries
				// are shown and the title count reads 2.
				if(sf.getUid()==user.getUserid()){
					mAdapter.add(sf);
				}
			}
			titleTag.setText(getString(R.string.mzw_upload_savefile_num,mAdapter.getCount()));
			emptyView.setText(R.string.mzw_upload_savefile_empty);
			// Removes the login click handler that the logged-out branch may have set on the
			// shared empty view.
			emptyView.setOnClickListener(null);
			if(mAdapter.getCount()==0){
				dataLayout.showEmptyView();
			}else{
				dataLayout.showContentView();
			}
		}else{
			// With no user, the adapter is not cleared, but the empty view with a login prompt is
			// shown instead; tapping it opens UserLoginActivity.
			dataLayout.showEmptyView();
			emptyView.setText(R.string.mzw_myupload_login);
			emptyView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CommonUtil.startActivity(getActivity(), UserLoginActivity.class);
				}
			});
		}
	}
	
	private BroadcastReceiver accountReceiver=new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			updateContent();
		}
		
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in otherOperate.
		context.unregisterReceiver(accountReceiver);
	}
}
