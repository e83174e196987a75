/*
 * Lists the local save files of one package so they can be uploaded, built on
 * LoadSaveFileFragment. The package name travels in the fragment arguments: the four-argument
 * constructor puts it there and onCreate reads it back, so it is still there when the framework
 * recreates the fragment with the no-argument constructor. createController reads packageName, so
 * onCreate must have run first. It builds a LocalSaveFileControllerImp for that package with type
 * {-3}; results are appended to mAdapter, and failures are logged and shown as a toast.
 * otherOperate sets the upload title, the adapter's page mode and the empty-list text.
 */
package com.jaldara.gamehelper.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.arhglnvg.tjrgzdhejb.wdwdrj.R;
import com.jaldara.gamehelper.activity.IndexActivity;
import com.jaldara.gamehelper.adapter.PageEnum;
import com.jaldara.lib.savefile.domain.SaveFile;
import com.jaldara.lib.view.common.DataView;
import com.jaldara.lib.view.fragment.AbstractFragmentActivity;
import com.jaldara.lib.view.fragment.AbstractLevelFragment;
import com.jaldara.libs.controller.LocalSaveFileController;
import com.jaldara.libs.controller.impl.LocalSaveFileControllerImp;
import com.jaldara.libs.controller.listeners.AsyncBeanInfo;
import com.jaldara.libs.controller.listeners.AsyncListener2;

import java.util.List;

public class UpLoadGameFragment extends LoadSaveFileFragment {

	private static final String PKG_NAME = "pkg_name";
	private String packageName;

	public UpLoadGameFragment() {
		super();
	}

	public UpLoadGameFragment(AbstractLevelFragment preFragment, int id, AbstractFragmentActivity parent,String packageName) {
		super(preFragment, id, parent);
		// The name is stored in the arguments rather than only in a field so that it survives
		// recreation.
		Bundle bundle=new Bundle();
		bundle.putString(PKG_NAME, packageName);
		setArguments(bundle);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		packageName=getArguments().getString(PKG_NAME);
	}

	

	@Override
	LocalSaveFileController createController(DataView dataLayout,
			Context context) {
		LocalSaveFileControllerImp con = new LocalSaveFileControllerImp() ;
		con.setDataView(dataLayout) ; 
		con.setPackageName(packageName);
		con.setType(new int[]{-3});
		con.setmListener2(new AsyncListener2<SaveFile>() {

			@Override
			public void onStart() {}

			@Override
			public void onSuccess(List<SaveFile> t) {
				// Each successful batch is appended to mAdapter, which the parent fragment
				// provides.
				mAdapter.addAll(t);
			}

			@Override
			public void onFailure(AsyncBeanInfo infoBean) {
				// The throwable is logged under TAG and the failure's message is shown to the
				// user.
				Log.w(TAG, infoBean.throwable.toString()) ; 
				Toast.makeText(fragmentActivity, infoBean.strMsg, Toast.LENGTH_SHORT).show() ; 
			}

			@Override
			public void onCancel() {}
		});
		return con ; 
	
	}

	@Override
	void otherOperate() {
		// Sets up the shared layout for this screen: the upload title, upload page mode and the
		// upload empty text, and gives the adapter dataLayout.
		titleTag.setText(R.string.mzw_upload);
		mAdapter.setmPageEnum(PageEnum.upload);
		mAdapter.setDataView(dataLayout);
		emptyView.setText(R.string.mzw_backup_share_upload_empty);
	}


	

	@Override
	protected void refreshView() {
		((IndexActivity)getActivity()).getBackClickView().setVisibility(View.VISIBLE);
		((IndexActivity)getActivity()).getTitleView().setText(R.string.mzw_savefile_share_hava);	
	}
	

	
}
