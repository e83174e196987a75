/*
 * Shows a two-tab screen of saved game files, local and uploaded, and lets the user pick files in
 * a multi-select delete mode and delete them. The base tab activity reads the tab list, layout,
 * pager and page listener from the overrides here, and calls setData to load colors and the pager
 * touch hook. The isCheck field is the shared delete-mode flag: showDelete sets it and hideDelete
 * clears it. Switching pages, touching the pager or pressing back leaves delete mode. The bottom
 * bar's click handler starts one asynchronous delete per checked row, and DeleteAsyncListener
 * updates the list and labels as each delete finishes.
 */
package com.jaldara.gamehelper.activity;

import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.arhglnvg.tjrgzdhejb.wdwdrj.R;
import com.jaldara.gamehelper.ControllerFactory;
import com.jaldara.gamehelper.Session;
import com.jaldara.gamehelper.activity.fragment.BackupSaveFileFragment;
import com.jaldara.gamehelper.activity.fragment.BaseNotLevelFragment;
import com.jaldara.gamehelper.activity.fragment.LocalSaveFileFragment;
import com.jaldara.gamehelper.activity.fragment.MyUploadSaveFileV2Fragment;
import com.jaldara.gamehelper.adapter.PageEnum;
import com.jaldara.gamehelper.adapter.SaveFileAdapter;
import com.jaldara.gamehelper.utils.CommonUtils;
import com.jaldara.gamehelper.utils.SimpleProgressDialog;
import com.jaldara.lib.common.utils.CommonUtil;
import com.jaldara.lib.datainterface.domain.PackageItem;
import com.jaldara.lib.manager.ManagerBean;
import com.jaldara.lib.savefile.domain.SaveFile;
import com.jaldara.lib.view.annotation.ViewInject;
import com.jaldara.libs.controller.listeners.AsyncBeanInfo;
import com.jaldara.libs.controller.listeners.AsyncListener;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

public class SaveFileManagerV2Activity extends BaseTabPagerFragmentActivity{
	@ViewInject(id = R.id.index_tv_title_mzw, textId = R.string.mzw_savefile_manager)
	TextView titleView;

	@ViewInject(clickMethod = "clickBack", id = R.id.index_img_back_mzw, visible = View.VISIBLE)
	ImageView backView;
	
	@ViewInject(clickMethod = "clickDelete", id = R.id.head_tv_right, visible = View.VISIBLE, textId = R.string.mzw_deleteall_tv)
	TextView deleteView;
	
	
	@ViewInject(id = R.id.mzw_manager_bottom_layout, visible = View.GONE)
	ViewGroup bottomView;
	
	
	@ViewInject(id = R.id.mzw_manager_bottom_tag)
	TextView bottomTag;
	
	@ViewInject(id = R.id.mzw_manager_pager)
	ViewPager viewPager;
	@ViewInject(clickMethod = "openLocal", id = R.id.mzw_public_bar_first)
	View localView;
	@ViewInject(id = R.id.mzw_public_bar_first_text, textId = R.string.mzw_manager_local_v2)
    TextView localTv;
	
	@ViewInject(clickMethod = "openUpload", id = R.id.mzw_public_bar_third)
    View uploadView;
	@ViewInject(id = R.id.mzw_public_bar_third_text, textId = R.string.mzw_manager_net_v2)
    TextView uploadTv;
	
	@ViewInject(id = R.id.mzw_public_bar_divider, visible = View.VISIBLE)
	TextView divider;
	/**
	 * These tags serve as both tab id and label in getChildLayout and are also passed to
	 * setCurrentTabByTag, so the strings must stay identical in both places.
	 */
	private final String local = "local".intern();
	private final String upload = "upload".intern();
	/**
	 * Passed to initDivider to size the tab divider, so it must equal the number of tabs built in
	 * getChildLayout.
	 */
	public static final int PAGER_COUNT = 2;
	/**
	 * Index of the visible page, updated by changeTitleDivider. getFragment uses it to choose
	 * which fragment's adapter delete mode acts on.
	 */
	int currIndex = 0;
	int dividerWidth = 0;
	/**
	 * These colors stay -1 until setData reads them from resources.
	 */
	int normalColor = -1;
	int selectColor = -1;
	int bgColor = -1;
	int transparentColor = -1;
	boolean isCheck = false;
	Drawable deleteDrawable;
	
	public TextView getLocalTv() {
		return localTv;
	}
	
	public TextView getUploadTv() {
		return uploadTv;
	}

	@Override
    protected void onResume() {
        super.onResume();
    }
	SimpleProgressDialog dialog = null;
	/**
	 * Created on first use and then reused, so every DeleteAsyncListener from one bulk delete
	 * shares a single progress dialog.
	 */
	public SimpleProgressDialog getDialog(){
		if(dialog == null){
			dialog = new SimpleProgressDialog(this, R.string.mzw_delete_loadding);
		}
		return dialog;
	}
	void clickDelete(View v){
		if(!isCheck){
			deleteView.setText(R.string.mzw_deleteall_cancel_tv);
			showDelete();
		}else{
			deleteView.setText(R.string.mzw_deleteall_tv);
			hideDelete();
		}
	}
	void clickBack(View v){
		finish();
	}
	void openLocal(View v) {
		if (isCheck) {
			hideDelete();
		}
		showLocalPage();
    }
	void openUpload(View v) {
		if (isCheck) {
			hideDelete();
		}
		showUploadPage();
    }
	private void showDelete(){
		deleteView.setBackgroundColor(bgColor);
		// The fragment and adapter are captured when delete mode opens, and the click handler
		// below keeps using them.
		final BaseNotLevelFragment fragment = getFragment();
		final SaveFileAdapter adapter = fragment.getmAdapter();
		bottomView.setVisibility(View.VISIBLE);
		bottomTag.setText(R.string.mzw_manager_delete);
		bottomTag.setCompoundDrawablesWithIntrinsicBounds(deleteDrawable, null, null, null);
		bottomView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// If the captured adapter is null, the handler shows an error toast and closes the
				// screen.
				if(adapter!=null){
					Map<Integer, Boolean> checker = adapter.getChecker();
					// This local shadows the field and only records whether any row was checked.
					// For a checker of {0:true, 1:false, 2:true}, it issues two deletes and two
					// history removals and shows no toast.
					boolean isCheck = false;
					for (Map.Entry<Integer, Boolean> entry : checker.entrySet()) {
						if(entry.getValue()){
							
							// The map key is the row position in the adapter, so each checked row
							// starts its own asynchronous delete.
							ControllerFactory.getInstance()
									.getSaveFileController()
									.deleteBackup(
											adapter.getItem(entry
													.getKey()),
											new DeleteAsyncListener(
													getDialog(), adapter, fragment));
							// The matching download-history entry is removed right away, whether
							// or not the asynchronous delete later succeeds.
							ManagerBean bean = Session
									.getInstance()
									.getmDownloadManager()
									.getHistoryBean(
											adapter.getItem(entry
													.getKey()));
							Session.getInstance().getmDownloadManager()
									.deleteHistory(bean);
							isCheck = true;
						}
						
					}
					if (!isCheck) {
						Toast.makeText(
								SaveFileManagerV2Activity.this,
								R.string.mzw_manager_delete_notice,
								Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(
							SaveFileManagerV2Activity.this,
							R.string.mzw_pc_readgsv_failture_app,
							Toast.LENGTH_SHORT).show();
					finish();
				}
				
			}
		});

		// Putting the adapter in delete mode and refreshing it makes the rows selectable.
		adapter.setmPageEnum(PageEnum.delete);
		adapter.notifyDataSetChanged();

		isCheck = true;
	}
	int left = 0, right = 0, top = 0, bottom = 0;
	/**
	 * Leaving delete mode works differently per fragment. On a BackupSaveFileFragment, the bottom
	 * bar stays visible and becomes a backup entry that opens BackupActivity. On any other
	 * fragment, the bar is hidden.
	 */
	private void hideDelete(){
		BaseNotLevelFragment fragment = getFragment();
		if(fragment instanceof BackupSaveFileFragment){
			bottomView.setVisibility(View.VISIBLE);
			deleteView.setVisibility(View.VISIBLE);
			bottomTag.setText(R.string.mzw_manager_backup);
			bottomView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CommonUtil.startActivity(SaveFileManagerV2Activity.this, BackupActivity.class);
				}
			});
		}else{
			bottomView.setVisibility(View.GONE);
			}
		
		// Restore the header button background while keeping its layout and padding
		ViewGroup.LayoutParams lp = deleteView.getLayoutParams();
		// Setting a background resource can replace the view's padding with the drawable's
		// padding. The padding is read first and reapplied after the call.
		left = deleteView.getPaddingLeft();
		right = deleteView.getPaddingRight();
		top = deleteView.getPaddingTop();
		bottom = deleteView.getPaddingBottom();
		deleteView.setBackgroundResource(R.drawable.public_head_btn_selector);
		deleteView.setLayoutParams(lp);
		deleteView.setPadding(left, top, right, bottom);
		SaveFileAdapter adapter = fragment.getmAdapter();
		adapter.setmPageEnum(PageEnum.use);
		adapter.notifyDataSetChanged();
		isCheck = false;
	}
	private BaseNotLevelFragment getFragment() {
		// The cast requires every tab fragment to extend BaseNotLevelFragment.
		TabsAdapter mTabsAdapter = (TabsAdapter) pager.getAdapter();
		BaseNotLevelFragment fragment = (BaseNotLevelFragment) mTabsAdapter.getItem(
				currIndex);
		return fragment;
	}

	@Override
	    protected void onRestart() {
	        super.onRestart();
	    }

	public ViewGroup getBottomView() {
		return bottomView;
	}
	public TextView getBottomTag() {
		return bottomTag;
	}
	@Override
	public int getViewLayoutId() {
		return R.layout.activity_manager;
	}
	@Override
	public TabBean[] getChildLayout() {
		// Array order fixes the page positions: 0 is local and 1 is upload, which matches the
		// switch in onCurrentPageSelect.
		TabBean[] list = new TabBean[]{
				new TabBean(local, local, LocalSaveFileFragment.class, null),
				new TabBean(upload, upload, MyUploadSaveFileV2Fragment.class, null)
				};
		return list;
	}
	@Override
	public String openCurrentTab() {
		return local;
	}
	@Override
	public void setData() {
		Session.initSession(this);
		// Any touch on the pager exits delete mode. Returning false lets the pager still handle
		// the gesture.
		pager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(isCheck){
					hideDelete();
				}
				return false;
			}
		 });
		dividerWidth = CommonUtils.initDivider(this, PAGER_COUNT, divider);
		
		normalColor = getResources().getColor(R.color.mzw_rank_text_normal);
		selectColor = getResources().getColor(R.color.mzw_rank_text_selected);
		
		bgColor = getResources().getColor(com.jaldara.lib.R.color.mzw_public_head_bg_click);
		transparentColor =  getResources().getColor(android.R.color.transparent);
		
		deleteDrawable = getResources().getDrawable(R.drawable.mzw_public_delete);
		// The drawable's bounds are set from its minimum size before it is placed beside the
		// bottom label text.
		deleteDrawable.setBounds(0, 0, deleteDrawable.getMinimumWidth(), deleteDrawable.getMinimumHeight());
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While delete mode is on, back only leaves that mode and is consumed by returning true.
		// Otherwise the normal back handling runs.
		if(isCheck && keyCode == KeyEvent.KEYCODE_BACK){
			hideDelete();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public ViewPager getViewPager() {
		return viewPager;
	}
	@Override
	public BaseTabPagerFragmentActivity.OnPagerSelectedListener registerListener() {
		return new OnPagerSelectedListenerImp();
	}
	private class OnPagerSelectedListenerImp implements BaseTabPagerFragmentActivity.OnPagerSelectedListener{
		@Override
		public void onCurrentPageSelect(int pos) {
			// changeTitleDivider moves the divider from the old index to pos and returns the new
			// index, which is stored in currIndex.
			currIndex = CommonUtils.changeTitleDivider(dividerWidth,
					currIndex, pos, divider,300);
			// Positions other than 0 and 1 leave the header unchanged.
			switch (pos) {
			case 0:
				showLocalPage();
				break;
			case 1:
				showUploadPage();
				break;

			}
		}
		
	}
	private void showUploadPage() {
		// The upload page hides the delete button and bottom bar, so delete mode cannot be opened
		// from it.
		deleteView.setVisibility(View.GONE);
		bottomView.setVisibility(View.GONE);
		localTv.setTextColor(normalColor);
		uploadTv.setTextColor(selectColor);
		bottomTag.setText(R.string.mzw_manager_delete);
		bottomTag.setCompoundDrawablesWithIntrinsicBounds(deleteDrawable, null, null, null);
		mTabHost.setCurrentTabByTag(upload);
		// Sends this event id to the analytics service each time the upload page is shown.
		MobclickAgent.onEvent(this, "80008");
	}
	private void showLocalPage() {
		localTv.setTextColor(selectColor);
		uploadTv.setTextColor(normalColor);
		bottomView.setVisibility(View.GONE);
		deleteView.setVisibility(View.VISIBLE);
		mTabHost.setCurrentTabByTag(local);
		MobclickAgent.onEvent(this, "80007");
	}
	/**
	 * One instance is created per checked row, and all instances share the dialog, adapter and
	 * fragment captured in showDelete.
	 */
	private class DeleteAsyncListener implements AsyncListener<SaveFile>{
	
		private SaveFileAdapter adapter = null;
		private SimpleProgressDialog dialog;
		private BaseNotLevelFragment fragment;
		
		public DeleteAsyncListener(SimpleProgressDialog dialog,
				SaveFileAdapter adapter,
				BaseNotLevelFragment fragment) {
			super();
			this.dialog = dialog;
			this.adapter = adapter;
			this.fragment = fragment;
		}

		@Override
		public void onStart() {
			// The dialog is shown only if it is not already showing, since several deletes can
			// start back to back.
			if (!dialog.isShowing()) {
				dialog.show();
			}
			
		}

		@Override
		public void onInitConfig() {
			
		}

		@Override
		public void onLoading(AsyncBeanInfo infoBean) {
			
		}

		@Override
		public void onSuccess(SaveFile saveFile) {
			// Each success dismisses the shared dialog if it is still showing.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// Checks are cleared before the file is removed from the adapter.
			adapter.clearCheck();
			adapter.remove(saveFile);
			fragment.getListView().setSelection(0);
			// When the last row is removed, the fragment's data layout switches to its empty view.
			if (adapter.getCount() == 0) {
				fragment.getDataLayout().showEmptyView();
			}
			if (fragment instanceof LocalSaveFileFragment) {
				// On the local tab, the tab label is rewritten with the remaining row count.
				localTv.setText(getString(R.string.mzw_manager_local_v2_num, adapter.getCount()));
			}
			
			// If the adapter holds no other backup for this package, the package's cached
			// hasDataPackage flag is cleared. Packages missing from the memory cache are skipped.
			if(!adapter.isBackup(saveFile.getPackagename())){
				final PackageItem item = Session.getInstance().getmPackageMemCache()
						.get(saveFile.getPackagename());
				if(item!=null){
					item.setHasDataPackage(false);
				}
			}
		}

		@Override
		public void onFailure(AsyncBeanInfo infoBean) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// The failure toast shows the message and the throwable joined by a comma, using the
			// fragment's activity as the context.
			Toast.makeText(fragment.getActivity(), infoBean.strMsg + ","+infoBean.throwable, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCancel() {
			
		}

	}
}
