/*
 * Reads a .gsv save file whose path arrives in the fragment arguments, shows its title, and lets
 * the user restore it. The constructor puts the path into the arguments, onCreate reads it back,
 * and initData checks the file and reads it asynchronously with LocalSaveFileControllerImp. The
 * sucess field coordinates the read with the use button, and whichever of the click or the
 * finished read happens second starts excuteRestore. Every failure path shows a toast and goes
 * back through IndexActivity.onBackPressed, and both restore callbacks also go back.
 */
package com.jaldara.gamehelper.activity.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.arhglnvg.tjrgzdhejb.wdwdrj.R;
import com.jaldara.gamehelper.activity.IndexActivity;
import com.jaldara.gamehelper.config.BundleConstants;
import com.jaldara.gamehelper.utils.BackupDialogFactotry;
import com.jaldara.lib.common.utils.SystemApiUtil;
import com.jaldara.lib.manager.dir.DirType;
import com.jaldara.lib.savefile.domain.SaveFile;
import com.jaldara.lib.view.annotation.ViewInject;
import com.jaldara.lib.view.fragment.AbstractFragmentActivity;
import com.jaldara.lib.view.fragment.AbstractLevelFragment;
import com.jaldara.libs.controller.impl.LocalSaveFileControllerImp;
import com.jaldara.libs.controller.listeners.AsyncBeanInfo;
import com.jaldara.libs.controller.listeners.AsyncListener2;

import java.io.File;
import java.util.List;

@SuppressLint("ValidFragment")
public class PcCallSaveFileFragment extends BaseFragment {

	@ViewInject(id = R.id.mzw_pc_sf_inf)
	TextView infView;
	@ViewInject(clickMethod = "clickUse", id = R.id.mzw_pc_use)
	View useView;
	String gsvPath;

	/**
	 * 0 means neither the read nor a click has finished, 1 means the file is loaded and waiting
	 * for a click, and 2 means the user clicked before the read finished.
	 */
	int sucess = 0;

	private SaveFile sf;
	private BackupDialogFactotry dialogFactory;

		public PcCallSaveFileFragment() {
		}

		/**
		 * The path goes into the arguments rather than a field, so it is still there when the
		 * system recreates the fragment through the no-argument constructor.
		 */
		public PcCallSaveFileFragment(AbstractLevelFragment preFragment,
				int rootId,
				AbstractFragmentActivity fragmentActivity, String gsvPath) {
			super(preFragment, rootId, fragmentActivity);
			Bundle bundle = new Bundle();
			bundle.putString(BundleConstants.PC_PATH, gsvPath);
			super.setArguments(bundle);
		}

		/**
		 * Built lazily once and reused; a successful restore and a failed one both leave the
		 * screen.
		 */
		public BackupDialogFactotry getDialogFactory() {
			if (dialogFactory == null) {
				dialogFactory = new BackupDialogFactotry(context);
				dialogFactory
						.setRestoreCallBack(new BackupDialogFactotry.RestoreCallBack() {

							@Override
							public void onSucess() {
								((IndexActivity) getActivity()).onBackPressed();
							}

							@Override
							public void onFailture() {
								((IndexActivity) getActivity()).onBackPressed();
							}
						});
			}
			return dialogFactory;
		}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gsvPath = getArguments() != null ? getArguments().getString(
				BundleConstants.PC_PATH) : null;
	}

	/**
	 * Trace: a click while loading shows a toast and sets 2, and onSuccess then sees a nonzero
	 * state and restores at once. A click after the load finds 1 and restores directly. Further
	 * clicks in state 2 do nothing.
	 */
	void clickUse(View v) {
		if (sucess == 0) {
			Toast.makeText(context, R.string.mzw_pc_readgsv, Toast.LENGTH_SHORT)
					.show();

			sucess = 2;
		}else if (sucess == 1) {
			excuteRestore();
		}

	}
	
	/**
	 * Needs sf to be set. It is reached only after onSuccess has assigned sf, because state 1 is
	 * set only there.
	 */
	private void excuteRestore(){
		if (!SystemApiUtil.isAppInstall(context
				.getPackageManager(), sf.getPackagename())) {
			getDialogFactory()
					.restore(sf, 1);
		} else {
			// 已安装
			getDialogFactory()
					.restore(
							sf, 1);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.frag_savefile_callpc;
	}

	@Override
	protected void initData() {
		// Needs a path in the arguments, because new File throws NullPointerException when given
		// null.
		File gsv = new File(gsvPath);
		// The extension test only needs ".gsv" somewhere in the path, so "a.gsv.bak" also passes.
		if (gsv.exists() && gsv.canRead() && gsvPath.lastIndexOf(".gsv") != -1) {
			infView.setText(R.string.mzw_pc_readgsv);
			LocalSaveFileControllerImp localSaveFileControllerImp = new LocalSaveFileControllerImp();
			localSaveFileControllerImp
					.setmListener2(new AsyncListener2<SaveFile>() {

						@Override
						public void onStart() {

						}

						@Override
						public void onSuccess(List<SaveFile> t) {
							if (!PcCallSaveFileFragment.this.isAdded()) {
								// getActivity() is null once detached; context is still the activity
								Toast.makeText(context, R.string.mzw_pc_error,
										Toast.LENGTH_SHORT).show();
								((IndexActivity) context).onBackPressed();
								return;
							}
							if (t != null && t.size() > 0) {

								// Only the first parsed save file is used, even if the read
								// returns more than one.
								sf = t.get(0);
								infView.setText(getActivity().getString(
										R.string.mzw_pc_use_info, sf.getTitle()));
								// a click that came in while loading starts the restore now
								if (sucess == 0) {
									sucess = 1;

								} else {
									excuteRestore();
								}
							} else {
								Toast.makeText(context, R.string.mzw_pc_readgsv_failture,
										Toast.LENGTH_SHORT).show();
							
								((IndexActivity) getActivity()).onBackPressed();
							}
						}

						@Override
						public void onFailure(AsyncBeanInfo infoBean) {

							Toast.makeText(context, R.string.mzw_pc_readgsv_failture, Toast.LENGTH_SHORT)
									.show();

						
							((IndexActivity) context).onBackPressed();
						}

						@Override
						public void onCancel() {

						}

					});
			localSaveFileControllerImp.readGsv(gsv, DirType.DOWNLOAD);
		} else {
			Toast.makeText(context, R.string.mzw_pc_readgsv_failture, Toast.LENGTH_SHORT)
					.show();

		
			((IndexActivity) getActivity()).onBackPressed();
		}
	}

	@Override
	protected void release() {

	}

	@Override
	protected void refreshView() {
		((IndexActivity) getActivity()).getBackClickView().setVisibility(
				View.VISIBLE);
		((IndexActivity) getActivity()).getTitleView().setText(
				R.string.mzw_pc_connect_computer);
	}

}
