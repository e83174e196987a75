/*
 * Lists save files saved by downloading, using the shared list screen of BaseNotLevelFragment.
 * createController builds a local controller with a null package name and the type filter {-2}. On
 * success its listener replaces the adapter rows and puts the count into the title, and on failure
 * it toasts the message. otherOperate sets the download header and empty texts and puts the
 * adapter into PageEnum.use mode.
 */
package com.jaldara.gamehelper.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.arhglnvg.tjrgzdhejb.wdwdrj.R;
import com.jaldara.gamehelper.adapter.PageEnum;
import com.jaldara.lib.savefile.domain.SaveFile;
import com.jaldara.lib.view.common.DataView;
import com.jaldara.libs.controller.LocalSaveFileController;
import com.jaldara.libs.controller.impl.LocalSaveFileControllerImp;
import com.jaldara.libs.controller.listeners.AsyncBeanInfo;
import com.jaldara.libs.controller.listeners.AsyncListener2;

import java.util.List;

public class DownloadSaveFileFragment extends BaseNotLevelFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	LocalSaveFileController createController(DataView dataLayout, Context context) {
		LocalSaveFileControllerImp localSaveFileControllerImp=new LocalSaveFileControllerImp();
		localSaveFileControllerImp.setDataView(dataLayout);
		localSaveFileControllerImp.setPackageName(null);
		int[] types={-2};
		localSaveFileControllerImp.setType(types);
		localSaveFileControllerImp.setmListener2(new AsyncListener2<SaveFile>() {
			
			@Override
			public void onSuccess(List<SaveFile> t) {
				// Clearing first makes each result replace the list instead of appending to it.
				mAdapter.clear();
				mAdapter.addAll(t);
				// The title shows the size of the returned list, e.g. 5 files give the string
				// filled with 5.
				titleTag.setText(getString(R.string.mzw_download_savefile_num, t.size()));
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
		return localSaveFileControllerImp;
	}
	@Override
	void otherOperate() {
		titleTag.setText(R.string.mzw_download_savefile);
		mAdapter.setmPageEnum(PageEnum.use);
		mAdapter.setDataView(dataLayout);
		emptyView.setText(R.string.mzw_download_savefile_empty);
	}
	

}
