/*
 * Shows the signed-in user's uploaded save files in a paged list, or a login prompt when no user
 * is stored. createAndExcuteDao looks up the empty and login views, wires the login button and
 * builds a GameSaveDao for the my-upload endpoint with scroll-driven paging. It then registers a
 * receiver for login and logout broadcasts and calls updateContent, which runs again on every such
 * broadcast. onDestroy unregisters that receiver, and after each completed load the host
 * activity's upload counter is set from the DAO's total.
 */
package com.jaldara.gamehelper.activity.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.arhglnvg.tjrgzdhejb.wdwdrj.R;
import com.jaldara.gamehelper.activity.SaveFileManagerV2Activity;
import com.jaldara.gamehelper.listener.impl.SimpleOnScrollLoadMoreListener;
import com.jaldara.lib.common.utils.CommonUtil;
import com.jaldara.lib.datainterface.domain.User;
import com.jaldara.lib.savefile.domain.SaveFile;
import com.jaldara.libs.accounts.impl.MzwAccountManager;
import com.jaldara.libs.accounts.userinfo.UserLoginActivity;
import com.jaldara.libs.dao.impl.GameSaveDao;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class MyUploadSaveFileV2Fragment extends AboutDetailFragment {
	TextView emptyTv;
	ViewGroup loginGroup;
	View loginView;

	/**
	 * Any broadcast that matches the filter registered in createAndExcuteDao lands here, so
	 * logging in and logging out both re-check the stored user.
	 */
	private BroadcastReceiver accountReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			updateContent();
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	@Override
	public int getLayoutId() {
		return R.layout.frag_savefile_myshare_net;
	}

	@Override
	protected void initView() {
		super.initView();
	}

	@Override
	public void createAndExcuteDao(SaveFile saveFile) {
		// The empty view's id comes from the library's R, while the login ids come from the app's
		// R.
		emptyTv = ((TextView) view.findViewById(com.jaldara.lib.R.id.mzw_data_empty));
		loginGroup = (ViewGroup) view.findViewById(R.id.mzw_share_login_group);
	
		view.findViewById(R.id.mzw_share_login_btn).setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(context,"80009");
				CommonUtil.startActivity(getActivity(), UserLoginActivity.class);
				
			}
		});
		
		gameSaveDao = new GameSaveDao(GameSaveDao.DaoAPI.MyShareAPI, dataLayout,
				"http://api.gamehelper.example/api/mzwsfv2/mzw_sf_myupload.php");
		// Replaces the listener with HttpListenerImp2, so each completed page also refreshes the
		// activity's upload count.
		gameSaveDao.setListener(new HttpListenerImp2());
		saveFileAdapter.setOnScrollLoadMoreListener(new SimpleOnScrollLoadMoreListener<SaveFile>(gameSaveDao,
				saveFileAdapter));
		
		// reload the list whenever the user logs in or out
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.jaldara.market.login.success");
		filter.addAction("com.jaldara.market.logout.success");
		// Registered on context rather than the fragment, so onDestroy has to unregister it.
		context.registerReceiver(accountReceiver, filter);
		updateContent();
	}

	/**
	 * Depends on emptyTv, loginGroup and gameSaveDao, which createAndExcuteDao sets before it
	 * registers the receiver.
	 */
	private void updateContent() {
		User user = MzwAccountManager.getInstance().loadUser(getActivity());
		if (user != null) {
			hideLoginView();
			// Resets the text, drawable and click handler on the empty view so a signed-in user
			// sees only the plain empty message, with no tap action.
			emptyTv.setText(R.string.mzw_upload_savefile_empty);
			emptyTv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			emptyTv.setOnClickListener(null);
			// Gives the DAO the numeric user id as a string before the reload, so the request is
			// made for the current account.
			gameSaveDao.setUserId(String.valueOf(user.getUserid()));
			gameSaveDao.first(true);
		} else {
			showLoginView();
		}
	}

	private void showLoginView() {
		// Switches dataLayout to its error state and then hides the error view itself, so the
		// login group appears where the list was.
		dataLayout.showErrorView();
		dataLayout.getErrorView().setVisibility(View.GONE); 
		loginGroup.setVisibility(View.VISIBLE);
	}

	private void hideLoginView() {
		loginGroup.setVisibility(View.GONE);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		context.unregisterReceiver(accountReceiver);

	}

	protected class HttpListenerImp2 extends HttpListenerImp {

		protected HttpListenerImp2() {
			super();
		}

		@Override
		public void onComplete(int total, List<SaveFile> data) {
			super.onComplete(total, data);
			((SaveFileManagerV2Activity) getActivity()).getUploadTv().setText(
					context.getString(R.string.mzw_manager_net_v2_num, gameSaveDao.getTotalCount()));
		}

	}
}
