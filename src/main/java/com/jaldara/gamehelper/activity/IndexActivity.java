/*
 * Hosts the main screen as a stack of level fragments in the index_content container, with
 * IndexFragment as the root added by initFragment. On creation it sets up the session and
 * controller factory, records network and install analytics events, and then checks the launching
 * intent against three external entry points in a fixed order: a PC save-path link, an existing
 * save file on disk, and a game search link. Back presses follow each fragment's previous link and
 * retitle the header to match. Leaving from the root needs two presses within two seconds.
 */
package com.jaldara.gamehelper.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.arhglnvg.tjrgzdhejb.wdwdrj.R;
import com.arhglnvg.tjrgzdhejb.wdwdrj.ew.h;
import com.jaldara.gamehelper.ControllerFactory;
import com.jaldara.gamehelper.MenuUtils;
import com.jaldara.gamehelper.Session;
import com.jaldara.gamehelper.activity.fragment.GameSaveFileFragment;
import com.jaldara.gamehelper.activity.fragment.IndexFragment;
import com.jaldara.gamehelper.activity.fragment.PcCallSaveFileFragment;
import com.jaldara.gamehelper.activity.fragment.SearchFragment;
import com.jaldara.gamehelper.activity.fragment.ShareFragment;
import com.jaldara.gamehelper.config.BundleConstants;
import com.jaldara.gamehelper.config.Constants;
import com.jaldara.gamehelper.utils.NetUtil;
import com.jaldara.gamehelper.utils.SimpleProgressDialog;
import com.jaldara.lib.common.utils.CommonUtil;
import com.jaldara.lib.common.utils.PreferencesUtils;
import com.jaldara.lib.common.utils.SystemApiUtil;
import com.jaldara.lib.manager.dir.DirType;
import com.jaldara.lib.savefile.domain.SaveFile;
import com.jaldara.lib.view.annotation.ViewInject;
import com.jaldara.lib.view.fragment.AbstractFragmentActivity;
import com.jaldara.lib.view.fragment.AbstractLevelFragment;
import com.jaldara.libs.bean.Sultgame;
import com.jaldara.libs.controller.impl.LocalSaveFileControllerImp;
import com.jaldara.libs.controller.listeners.AsyncBeanInfo;
import com.jaldara.libs.controller.listeners.AsyncListener2;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;

public class IndexActivity extends AbstractFragmentActivity {

	private static final String TAG = "IndexActivity";
	@ViewInject(id = R.id.head_tv_right, clickMethod = "clickManager", textId = R.string.mzw_manager_tv)
	TextView managerView;
	@ViewInject(id = R.id.index_img_back_mzw, clickMethod = "clickBack", visible = View.GONE)
	ImageView backClickView;
	@ViewInject(id = R.id.index_tv_title_mzw, textId = R.string.mzw_savefile_manager_space)
	TextView titleView;
	/**
	 * count and previousTime drive the double-press exit in finishActivity: count is 1 while a
	 * first press is pending, and previousTime records when that press happened.
	 */
	private int count = 0;
	private long previousTime;

	/**
	 * Searched for anywhere in the intent's data string; everything after it is taken as the save
	 * file path.
	 */
	final String PC_CMD = "mzw://gsvpath?";
	private SimpleProgressDialog progressDialog;

	/**
	 * The Constants.update preference defaults to true, so while it is unset or true the notice
	 * dialog is shown with type 1 instead of the manager screen.
	 */
	void clickManager(View view) {
		
		boolean isFirst = PreferencesUtils.loadPrefBoolean(IndexActivity.this, Constants.update, true);

		if(isFirst) {
			getDialog().type = 1;
			getDialog().show();
		}else {
			MobclickAgent.onEvent(IndexActivity.this, "60005");
			
			CommonUtil.startActivity(IndexActivity.this,
					SaveFileManagerV2Activity.class);
		}
	}

	void clickBack(View view) {
		onBackPressed();
	}

	/**
	 * Lazily built by getDialog with the init notice text; it is separate from progressDialog,
	 * which is used while reading save files.
	 */
	SimpleProgressDialog dialog;

	public SimpleProgressDialog getDialog() {
		if (dialog == null) {
			dialog = new SimpleProgressDialog(this);
			dialog.setInfo(R.string.mzw_init_notice);
		}
		return dialog;
	}

	public void setDialog(SimpleProgressDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onBackPressed() {
		// A save-file fragment closes the activity outright whatever its previous link is. A
		// fragment with no previous link goes to the double-press exit. Any other fragment is
		// replaced by its previous one, and only four fragment types restyle the header, so other
		// types keep the current title.
		if (currentFragment == null) {
			finish();
		} else {
			AbstractLevelFragment fragment = currentFragment.getPrevious();
			if (currentFragment instanceof GameSaveFileFragment) {
				finish();
			} else if (fragment == null) {
				finishActivity();
			} else {
				replace(fragment);
				if (fragment instanceof IndexFragment) {
					backClickView.setVisibility(View.GONE);
					titleView.setText(R.string.mzw_savefile_manager_space);
				} else if (fragment instanceof ShareFragment) {
					backClickView.setVisibility(View.VISIBLE);
					titleView.setText(R.string.mzw_savefile_share);
				} else if (fragment instanceof SearchFragment) {
					backClickView.setVisibility(View.VISIBLE);
					titleView.setText(R.string.mzw_search);
				} else if(fragment instanceof PcCallSaveFileFragment){
					backClickView.setVisibility(View.VISIBLE);
					titleView.setText(R.string.mzw_pc_connect_computer);
				}
			}

		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public View getManagerView() {
		return managerView;
	}

	public void setManagerView(TextView managerView) {
		this.managerView = managerView;
	}

	public ImageView getBackClickView() {
		return backClickView;
	}

	public void setBackClickView(ImageView backClickView) {
		this.backClickView = backClickView;
	}

	public TextView getTitleView() {
		return titleView;
	}

	public void setTitleView(TextView titleView) {
		this.titleView = titleView;
	}

	@Override
	protected void onCreate(Bundle state) {
		Session.initSession(this);

		ControllerFactory.getInstance();

		// managerView is dereferenced only after super.onCreate, so the injected view has to be
		// bound by then.
		super.onCreate(state);
		// 长按管理打开旧版的存档管理(SaveFileManagerActivity)
		managerView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				CommonUtil.startActivity(IndexActivity.this, SaveFileManagerActivity.class);
				return true;
			}
		});
		writeUmengAgent();
		// Only the first matching entry point runs.
		checkOpenByThird(getIntent());

		h.a((Context) this);
	}

	// Opens the first matching entry point for an intent sent by another app
	private void checkOpenByThird(Intent intent) {
		if (intent == null) {
			return;
		}

		// The order matters: a gsvpath link is claimed here before openGsvFile could treat the
		// same URI as a file path.
		if (openPcFile(intent))
			return;

		if (openGsvFile(intent))
			return;

		if (openSearchWord(intent))
			return;
	}

	boolean openPcFile(Intent intent) {
		if (intent != null) {
			String data = intent.getDataString();

			if (data != null) {
				int index = data.indexOf(PC_CMD);

				if (index != -1) {
					MobclickAgent.onEvent(this, "00003");
					String gsvPath = data.substring(PC_CMD.length() + index);
					replace(new PcCallSaveFileFragment(states
							.get(R.id.index_content), R.id.index_content, this,
							gsvPath));
					return true;
				}
			}
		}
		return false;
	}

	private boolean openGsvFile(Intent intent) {
		if (intent != null) {
			Uri uri = intent.getData();

			if (uri != null) {
				String path = uri.getPath();
				// Any URI whose path names an existing file is treated as a save file and read
				// asynchronously from the user directory type.
				File file = new File(path);

				if (file.exists()) {
					LocalSaveFileControllerImp controller = new LocalSaveFileControllerImp();
					controller.setmListener2(new AsyncListener2<SaveFile>() {

						@Override
						public void onSuccess(List<SaveFile> files) {
							getProgressDialog().dismiss();
							// On a null or empty result, sf stays null and the detail screen is
							// still started, and that screen finishes itself when no save file
							// arrives.
							SaveFile sf = null;
							if(files!=null&&files.size()>0){
								sf = files.get(0);
							}
							MobclickAgent.onEvent(IndexActivity.this, "60003");
							CommonUtil.startActivity(IndexActivity.this,
									SaveFileDetailActivity.class,
									BundleConstants.detailPage, sf);
							

						}

						@Override
						public void onStart() {
							getProgressDialog()
									.setInfo(R.string.mzw_readsavefile_info);
							getProgressDialog().show();
						}

						@Override
						public void onFailure(AsyncBeanInfo infoBean) {
							getProgressDialog().dismiss();
							MobclickAgent
							.onEvent(IndexActivity.this, "60004");
							// The failure message comes from the controller's AsyncBeanInfo and is
							// shown as it is.
							Toast.makeText(IndexActivity.this,
									infoBean.strMsg,
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onCancel() {

						}
					});
					controller.readGsv(file, DirType.USER);
					// This returns true as soon as the read starts, not when it succeeds, so the
					// search check is skipped even if reading later fails.
					return true;
				}
			}
		}
		return false;
	}

	private boolean openSearchWord(Intent intent) {
		if (intent != null) {
			Uri uri = intent.getData();

			if (uri != null) {

				String scheme = uri.getScheme();
				String host = uri.getHost();

				if ("mzw".equals(scheme) && "gsvsearch".equals(host)) {
					String packageName = uri
							.getQueryParameter(BundleConstants.PACKAGENAME);
					String versionCode = uri
							.getQueryParameter(BundleConstants.VERSIONCODE);

					String appName = uri
							.getQueryParameter(BundleConstants.APPNAME);

					Sultgame game = new Sultgame();
					game.setAppname(appName);
					game.setPackagename(packageName);
					game.setAppversion(versionCode);
					replace(new GameSaveFileFragment(states
							.get(R.id.index_content), R.id.index_content, this,
							game));

					return true;
				}
			}
		}
		return false;
	}

	private void writeUmengAgent() {
		// The network type is stored in the static NetUtil.netType field, where other code can
		// read it. Only mobile and wifi connections log an event.
		NetUtil.netType = NetUtil.getNetType(IndexActivity.this);
		switch (NetUtil.netType) {
		case Mobile:
			MobclickAgent.onEvent(this, "00004");
			break;
		case Wifi:
			MobclickAgent.onEvent(this, "00003");
			break;
		default:
			break;
		}

		if (SystemApiUtil.isAppInstall(getPackageManager(), Constants.jaldara_package)) {
			MobclickAgent.onEvent(this, "00005");
		}

	}

	/**
	 * The progress dialog is shared by the openGsvFile callbacks, with onStart setting its text
	 * before showing it.
	 */
	public SimpleProgressDialog getProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new SimpleProgressDialog(this);
		}
		return progressDialog;
	}

	@Override
	public int getRootContentId() {
		return R.id.index_content;
	}

	@Override
	public int getViewLayoutId() {
		return R.layout.act_index;
	}

	@Override
	protected void initFragment() {
		// A null previous link makes IndexFragment the root, so pressing back on it reaches
		// finishActivity.
		IndexFragment indexFragment = new IndexFragment(null,
				R.id.index_content, this);
		add(indexFragment);

	}

	@Override
	protected void finishActivity() {
		super.finishActivity();
		Log.d(TAG, "finishActivity");
		
		// With a first press at time t, count becomes 1 and a toast appears. A second press at
		// t+1500 falls within 2000 ms, so the activity finishes and the backup service is stopped.
		// A second press at t+3000 instead resets count to 0, shows the toast again and restarts
		// the window.
		if ((System.currentTimeMillis() - previousTime) > 2000) {
			count = 0;
		} else if (count == 1) {
			this.finish();
			Intent intent = new Intent("com.jaldara.gamehelper.backup_start");
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			this.stopService(intent);

			finish();
			return;
		}

		if (count == 0) {
			count = 1;
			previousTime = System.currentTimeMillis();
			Toast.makeText(this, R.string.mzw_exit_msg, Toast.LENGTH_LONG)
					.show();
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// currentFragment may be null here, and any Throwable is caught so that saving state
		// continues without rootId.
		try {
			outState.putInt("rootId", currentFragment.getRootId());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onChange(int rootId) {
		super.onChange(rootId);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		CommonUtil.exit(IndexActivity.this);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and rebuilt each time it is prepared, so MenuUtils never adds
		// duplicate items.
		menu.clear();
		MenuUtils.createMenu(menu, this);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// MenuUtils handles the item first, and then the superclass result is returned.
		MenuUtils.onOptionSelected(item, this);
		return super.onOptionsItemSelected(item);
	}

}
