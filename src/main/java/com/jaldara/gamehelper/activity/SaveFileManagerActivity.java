/*
 * Activity that shows three pager pages of save files: downloaded, local backups and the user's
 * uploads. A header bar of three labels switches pages, and the highlighted label follows the
 * current page. A bottom bar either opens BackupActivity or deletes the checked items. The isCheck
 * flag marks delete mode, and every way of leaving the page or touching the pager resets it
 * through hideDelete. getFragment finds the current page's fragment from currIndex, and setData
 * must run before the show*Page methods because it loads the colours and drawables they use.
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
import com.jaldara.gamehelper.activity.fragment.DownloadSaveFileFragment;
import com.jaldara.gamehelper.activity.fragment.MyUploadSaveFileFragment;
import com.jaldara.gamehelper.adapter.PageEnum;
import com.jaldara.gamehelper.adapter.SaveFileAdapter;
import com.jaldara.gamehelper.utils.CommonUtils;
import com.jaldara.gamehelper.utils.SimpleProgressDialog;
import com.jaldara.lib.common.utils.CommonUtil;
import com.jaldara.lib.manager.ManagerBean;
import com.jaldara.lib.savefile.domain.SaveFile;
import com.jaldara.lib.view.annotation.ViewInject;
import com.jaldara.libs.controller.listeners.AsyncBeanInfo;
import com.jaldara.libs.controller.listeners.AsyncListener;

import java.util.Map;

public class SaveFileManagerActivity extends BaseTabPagerFragmentActivity{
	public static final int PAGER_COUNT = 3;
	/**
	 * Each of these strings is both the tag and the label of a tab in getChildLayout and is the
	 * tag passed to mTabHost.setCurrentTabByTag; openCurrentTab returns download, so the download
	 * page opens first.
	 */
	private final String download = "download".intern();
	private final String backup = "backup".intern();
	private final String upload = "upload".intern();
	
	@ViewInject(id = R.id.index_tv_title_mzw, textId = R.string.mzw_savefile_manager)
	TextView  titleView;
	
	@ViewInject(clickMethod = "clickBack", id = R.id.index_img_back_mzw , visible = View.VISIBLE)
	ImageView backView;
	
	@ViewInject(id = R.id.mzw_manager_pager)
	ViewPager viewPager;
	
	@ViewInject(clickMethod = "openDownload",id = R.id.mzw_public_bar_first)
	View downloadView;
	
	@ViewInject(clickMethod = "openLocal",id = R.id.mzw_public_bar_second, visible = View.VISIBLE)
	View localView;
	
	@ViewInject(clickMethod = "openUpload",id = R.id.mzw_public_bar_third)
	View uploadView;
	
	@ViewInject(id = R.id.mzw_public_bar_first_text, textId = R.string.mzw_manager_download)
	TextView downloadTv;
	
	@ViewInject(id = R.id.mzw_public_bar_second_text, textId = R.string.mzw_manager_local)
	TextView  localTv;
	
	@ViewInject(id = R.id.mzw_public_bar_third_text, textId = R.string.mzw_manager_upload)
	TextView  uploadTv;
	
	
	@ViewInject(id = R.id.mzw_public_bar_divider, visible = View.VISIBLE)
	TextView  divider;
	
	@ViewInject(id = R.id.mzw_manager_bottom_layout, visible = View.GONE)
	ViewGroup bottomView;
	@ViewInject(id = R.id.mzw_manager_bottom_tag)
	TextView  bottomTag;

	@ViewInject(clickMethod = "clickDelete", id = R.id.head_tv_right , visible = View.VISIBLE)
	TextView  deleteView;
	
	
	Drawable backDrawable;
	Drawable deleteDrawable;
	
	/**
	 * currIndex holds the pager position last reported by OnPagerSelectedListenerImp, and
	 * getFragment reads it to choose which fragment's adapter enters or leaves delete mode.
	 */
	int currIndex = 0;
	int dividerWidth = 0;
	/**
	 * These colours stay -1 until setData reads them from resources.
	 */
	int normalColor = -1;
	int selectColor = -1;
	int bgColor = -1;
	int transparentColor = -1;
	/**
	 * isCheck is true while the current page's adapter is in PageEnum.delete mode.
	 */
	boolean isCheck = false;
	
	SimpleProgressDialog dialog  = null;
	
	/**
	 * The dialog is created on first use and then reused, so every DeleteAsyncListener from one
	 * delete click shares it; onStart shows it only when it is not already showing.
	 */
	public SimpleProgressDialog getDialog() {
		if(dialog == null){
			dialog = new SimpleProgressDialog(SaveFileManagerActivity.this,  R.string.mzw_delete_loadding);
		}
		return dialog;
	}
	
	/**
	 * The header button toggles delete mode: a click outside delete mode enters it, and a click
	 * inside it restores the normal view.
	 */
	void clickDelete(View v){
		if(!isCheck){
			showDelete();
		}else{
			hideDelete();
		}
	}
	
	/**
	 * Turns the bottom bar into a delete action for the fragment at currIndex, replacing any
	 * earlier listener such as the BackupActivity launch set in setData or showLocalPage.
	 */
	private void showDelete(){
		deleteView.setBackgroundColor(bgColor);
		final BaseNotLevelFragment fragment = getFragment();
		final SaveFileAdapter adapter = fragment.getmAdapter();
		bottomView.setVisibility(View.VISIBLE);
		bottomTag.setText(R.string.mzw_manager_delete);
		bottomTag.setCompoundDrawablesWithIntrinsicBounds(deleteDrawable, null, null, null);
		bottomView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 // The checker maps adapter positions to checked state. Each checked position
				 // starts its own deleteBackup call and removes its download-history entry in the
				 // same loop pass, whatever the listener later reports. The local isCheck only
				 // records whether any entry was checked; if none was, a toast is shown instead.
				 Map<Integer, Boolean> checker = adapter.getChecker();
				 boolean isCheck = false;
				 for(Map.Entry<Integer, Boolean> entry :checker.entrySet()){
					 if(entry.getValue()){
						 ControllerFactory.getInstance().getSaveFileController().deleteBackup(adapter.getItem(entry.getKey()) , new DeleteAsyncListener(getDialog(),adapter,fragment));
						 ManagerBean bean = Session.getInstance().getmDownloadManager().getHistoryBean(adapter.getItem(entry.getKey()));
						 Session.getInstance().getmDownloadManager().deleteHistory(bean);
						 isCheck = true;
					 }
				 }
				 if(!isCheck){
//					 需要提示
					 Toast.makeText(SaveFileManagerActivity.this, R.string.mzw_manager_delete_notice, Toast.LENGTH_SHORT).show();
				 }
			}
		});
		// Switching the adapter to PageEnum.delete and redrawing changes how the items are shown;
		// setting isCheck last marks delete mode for the other handlers.
		adapter.setmPageEnum(PageEnum.delete);
		adapter.notifyDataSetChanged();
		isCheck = true;
	}
	
	/**
	 * On the backup page the bottom bar goes back to the BackupActivity launcher that
	 * showLocalPage sets; on the other pages it is hidden. The adapter returns to PageEnum.use.
	 */
	private void hideDelete(){
		BaseNotLevelFragment fragment = getFragment();
		if(fragment instanceof BackupSaveFileFragment){
			bottomView.setVisibility(View.VISIBLE);
			deleteView.setVisibility(View.VISIBLE);
			bottomTag.setText(R.string.mzw_manager_backup);
			bottomTag.setCompoundDrawablesWithIntrinsicBounds(backDrawable, null, null, null);
			bottomView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CommonUtil.startActivity(SaveFileManagerActivity.this, BackupActivity.class);
				}
			});
		}else{
			bottomView.setVisibility(View.GONE);
		}
		deleteView.setBackgroundResource(transparentColor);
		SaveFileAdapter adapter  =  fragment.getmAdapter();
		adapter.setmPageEnum(PageEnum.use);
		adapter.notifyDataSetChanged();
		isCheck = false;
	}
	/**
	 * The cast requires every tab class to extend BaseNotLevelFragment.
	 */
	private BaseNotLevelFragment getFragment(){
		TabsAdapter pagerAdapter = (TabsAdapter) pager.getAdapter();
		BaseNotLevelFragment fragment =  (BaseNotLevelFragment) pagerAdapter.getItem(currIndex);
		return fragment;
	}
	
	void clickBack(View v){
		finish();
	}
	
	/**
	 * Leaving delete mode before the page changes resets the adapter of the page that is still
	 * current.
	 */
	void openDownload(View v){
		if(isCheck){
			hideDelete();
		}
		showDownloadPage();
	}
	
	void openLocal(View v){
		if(isCheck){
			hideDelete();
		}
		showLocalPage();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	void openUpload(View v){
		if(isCheck){
			hideDelete();
		}
		showUploadPage();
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
		// The array order fixes the pager positions: 0 download, 1 backup, 2 upload, matching the
		// switch in OnPagerSelectedListenerImp.
		TabBean[] beans = {
				new TabBean(download, download, DownloadSaveFileFragment.class, null),
				new TabBean(backup, backup, BackupSaveFileFragment.class, null),
				new TabBean(upload, upload, MyUploadSaveFileFragment.class, null)
		};
		return beans;
	}

	@Override
	public String openCurrentTab() {
		return download;
	}

	@Override
	public void setData() {
		// The touch listener returns false, so the pager still handles the swipe, but any touch
		// ends delete mode first.
		Session.initSession(this);
		pager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(isCheck){
					hideDelete();
				}
				return false;
			}
		});
		deleteView.setText(R.string.mzw_deleteall_tv);
		// dividerWidth comes from initDivider with PAGER_COUNT and is later passed to
		// changeTitleDivider to move the divider.
		dividerWidth = CommonUtils.initDivider(this, PAGER_COUNT, divider);
		normalColor = getResources().getColor(R.color.mzw_rank_text_normal);
	    selectColor = getResources().getColor(R.color.mzw_rank_text_selected);
	    bgColor     = getResources().getColor(com.jaldara.lib.R.color.mzw_public_head_bg_click);
	    transparentColor = getResources().getColor(android.R.color.transparent);
		backDrawable = getResources().getDrawable(R.drawable.mzw_manager_backup);
		backDrawable.setBounds(0, 0, backDrawable.getMinimumWidth(), backDrawable.getMinimumHeight());
		deleteDrawable= getResources().getDrawable(R.drawable.mzw_public_delete);
		deleteDrawable.setBounds(0, 0, deleteDrawable.getMinimumWidth(), deleteDrawable.getMinimumHeight());
		// The first bottom-bar action opens BackupActivity; showLocalPage, hideDelete and
		// showDelete set it again later.
		bottomView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonUtil.startActivity(SaveFileManagerActivity.this, BackupActivity.class);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In delete mode the back key only leaves delete mode and consumes the event; otherwise
		// the default handling runs.
		if(isCheck&& keyCode== KeyEvent.KEYCODE_BACK){
			hideDelete();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private class OnPagerSelectedListenerImp implements OnPagerSelectedListener {
		
		@Override
		public void onCurrentPageSelect(int position) {
			// changeTitleDivider returns the new index, which is stored before the page is shown,
			// so getFragment then refers to the selected page. Positions other than 0 to 2 only
			// move the divider.
			currIndex = CommonUtils.changeTitleDivider(dividerWidth, currIndex, position, divider, 300);
			switch (position) {
			case 0:
				showDownloadPage();
				break;
			case 1:
				showLocalPage();
				break;
			case 2:
				showUploadPage();
				break;
			}
		}
	}

	@Override
	public ViewPager getViewPager() {
		return viewPager;
	}

	@Override
	public OnPagerSelectedListener registerListener() {
		return new OnPagerSelectedListenerImp();
	}
	
	
	/**
	 * Each show*Page method highlights its own label with selectColor and the others with
	 * normalColor, sets the bottom-bar state for that page and switches mTabHost to the matching
	 * tag.
	 */
	private void showUploadPage(){
		deleteView.setVisibility(View.VISIBLE);
		bottomView.setVisibility(View.GONE);
		downloadTv.setTextColor(normalColor);
		localTv.setTextColor(normalColor);
		uploadTv.setTextColor(selectColor);
		bottomTag.setText(R.string.mzw_manager_delete);
		bottomTag.setCompoundDrawablesWithIntrinsicBounds(deleteDrawable, null, null, null);
		mTabHost.setCurrentTabByTag(upload);
	}
	
	/**
	 * Outside delete mode only the local page shows the bottom bar, and its action opens
	 * BackupActivity.
	 */
	private void showLocalPage(){
		downloadTv.setTextColor(normalColor);
		localTv.setTextColor(selectColor);
		uploadTv.setTextColor(normalColor);
		bottomView.setVisibility(View.VISIBLE);
		deleteView.setVisibility(View.VISIBLE);
		bottomTag.setText(R.string.mzw_manager_backup);
		bottomTag.setCompoundDrawablesWithIntrinsicBounds(backDrawable, null, null, null);
		bottomView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonUtil.startActivity(SaveFileManagerActivity.this, BackupActivity.class);
			}
		});
		mTabHost.setCurrentTabByTag(backup);
	}
	private void showDownloadPage(){
		deleteView.setVisibility(View.VISIBLE);
		bottomView.setVisibility(View.GONE);
		downloadTv.setTextColor(selectColor);
		localTv.setTextColor(normalColor);
		uploadTv.setTextColor(normalColor);
		bottomTag.setText(R.string.mzw_manager_delete);
		bottomTag.setCompoundDrawablesWithIntrinsicBounds(deleteDrawable, null, null, null);
		mTabHost.setCurrentTabByTag(download);
		
	}
   /**
    * The listener holds the dialog, adapter and fragment of the page where the delete started, so
    * its results update that page's list and title.
    */
   private static class DeleteAsyncListener implements AsyncListener<SaveFile> {
		private SaveFileAdapter adapter = null;
		private SimpleProgressDialog dialog;
		private BaseNotLevelFragment fragment;
		public DeleteAsyncListener(SimpleProgressDialog dialog , SaveFileAdapter adapter , BaseNotLevelFragment fragment){
			this.dialog = dialog;
			this.adapter = adapter;
			this.fragment = fragment;
		}
		@Override
		public void onStart() {
			if(!dialog.isShowing()){
				dialog.show();
			}
		}
		
		@Override
		public void onLoading(AsyncBeanInfo infoBean) {}
		@Override
		public void onSuccess(SaveFile saveFile) {
			dialog.dismiss();
			adapter.clearCheck();
			adapter.remove(saveFile);
			if(adapter.getCount() == 0){
				fragment.getDataLayout().showEmptyView();
			}
			if(fragment instanceof BackupSaveFileFragment){
				fragment.getTitleTag().setText(fragment.getString(R.string.mzw_local_savefile_num, adapter.getCount()));
			}else if(fragment instanceof DownloadSaveFileFragment){
				fragment.getTitleTag().setText(fragment.getString(R.string.mzw_download_savefile_num , adapter.getCount()));
			}else if (fragment instanceof MyUploadSaveFileFragment){
				fragment.getTitleTag().setText(fragment.getString(R.string.mzw_upload_savefile_num , adapter.getCount()));
			}
		}
		@Override
		public void onFailure(AsyncBeanInfo infoBean) {
			dialog.dismiss();
			Toast.makeText(fragment.getActivity(), infoBean.strMsg + "," + infoBean.throwable, Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public void onCancel() {
		}
	
		@Override
		public void onInitConfig() {
		}
        
    }
}
