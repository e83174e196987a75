/*
 * Binds a list of save-file records to row views in one of four page modes (download, use, delete,
 * upload) and turns row clicks into detail screens, uploads, restores or downloads. Each row's
 * views share one ViewHolder stored as their tag, so click handlers and download callbacks read
 * the row's current position from it. A DownloadWraperListener registered on the session's
 * download manager relabels the operate button of any visible row whose item changes state. Owners
 * should call setmListView so callbacks can find rows, setDataView for the empty view after
 * uploads, and release() when done.
 */
package com.jaldara.gamehelper.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.arhglnvg.tjrgzdhejb.wdwdrj.R;
import com.jaldara.gamehelper.Session;
import com.jaldara.gamehelper.activity.SaveFileDetailActivity;
import com.jaldara.gamehelper.config.BundleConstants;
import com.jaldara.gamehelper.utils.BackupDialogFactotry;
import com.jaldara.gamehelper.utils.DownloadDialogFactory;
import com.jaldara.lib.common.utils.CommonUtil;
import com.jaldara.lib.common.utils.ImageUtil;
import com.jaldara.lib.common.utils.SystemApiUtil;
import com.jaldara.lib.datainterface.domain.PackageItem;
import com.jaldara.lib.manager.DownloadManagerImpl;
import com.jaldara.lib.manager.DownloadStatus;
import com.jaldara.lib.manager.ManagerBean;
import com.jaldara.lib.manager.checker.CheckErrorStatus;
import com.jaldara.lib.manager.listener.DownloadWraperListener;
import com.jaldara.lib.savefile.domain.SaveFile;
import com.jaldara.lib.savefile.utils.DateUtil;
import com.jaldara.lib.view.adapter.ArrayListAdapter;
import com.jaldara.lib.view.common.DataView;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 存档列表适配器
 */
public class SaveFileAdapter extends ArrayListAdapter<SaveFile> implements
		View.OnClickListener {

	
	/**
	 * Selects how getView draws the checkbox and operate button and how onClick treats the operate
	 * button; when it is changed, the list must be redrawn for rows to follow.
	 */
	PageEnum mPageEnum=null;
	private DataView dataView;
	/**
	 * Check state of the delete page keyed by list position, not by item, so it must be cleared or
	 * rebuilt when items are removed or reordered.
	 */
	private Map<Integer,Boolean> checker;
	/**
	 * Shared by getDialogFactory and getListenerDialogFactory; whichever of them runs first
	 * creates it, and its callbacks are the only ones installed.
	 */
	private BackupDialogFactotry dialogFactory;
	boolean isShowCompleteContent=true;
	private ListView mListView;
	private int normalColor;
	private int downloaddingColor;
	private final String STATUS=TAG;
	/** the one listener of this adapter on the shared download manager, until release() */
	private final DownloadListener downloadListener = new DownloadListener();
	/**
	 * Registers the listener at once, so download events reach this adapter until release()
	 * removes it.
	 */
	public SaveFileAdapter(Context context, PageEnum pageEnum) {
		super(context);
		this.mPageEnum = pageEnum;
		Session.getInstance().getmDownloadManager()
				.registerWrapListener(downloadListener);
		normalColor=context.getResources().getColor(R.color.mzw_public_white);
		downloaddingColor=context.getResources().getColor(R.color.mzw_item_downloadding);
	}
	
	/**
	 * Returns true when any listed save file has the given package name, by a linear scan over the
	 * current items.
	 */
	public boolean isBackup(String packageName){
		for (SaveFile sf : mList) {
			if(packageName.equals(sf.getPackagename())){
				return true;
			}
		}
		return false;
	}

	/**
	 * Resets every recorded box to unchecked but keeps the keys, so positions seen before stay in
	 * the map with false.
	 */
	public void clearCheck(){
		if(checker!=null){
			for (Map.Entry<Integer,Boolean> entry : checker.entrySet()) {
				entry.setValue(false);
			}
		}
		
	}


	public SaveFileAdapter(Context context) {
		this(context, PageEnum.download);
	}

	/** Called when the screen of this adapter is destroyed. */
	public void release() {
		Session.getInstance().getmDownloadManager().unregisterWrapListener(downloadListener);
	}




	public void setmPageEnum(PageEnum mPageEnum) {
		this.mPageEnum = mPageEnum;
	}



	public DataView getDataView() {
		return dataView;
	}

	public void setDataView(DataView dataView) {
		this.dataView = dataView;
	}

	/**
	 * Creates the backing map lazily and wraps it in a new synchronized view on each call; both
	 * views lock and write the same underlying map.
	 */
	public Map<Integer,Boolean> getChecker() {
		if(checker==null){
			checker=new LinkedHashMap<Integer, Boolean>();
		}
		return Collections.synchronizedMap(checker);
	}

	/**
	 * Lazily builds the dialog factory used for download errors; confirming dialog type 5, which
	 * onError shows for the mobile-network check, restarts the download taken from the clicked
	 * view's tag.
	 */
	public BackupDialogFactotry getDialogFactory() {
		if (dialogFactory == null) {
			dialogFactory = new BackupDialogFactotry(mContext);
			dialogFactory.setListener(new DownloadDialogFactory.DialogConfirmListener() {

				@Override
				public void callBack(int status, View v) {
					if (status == 5) {
						Session.getInstance().getmDownloadManager()
								.start(((SaveFile) v.getTag()), false);
					}
				}
			});
			// A missing save file only forces a redraw, so each row reads its state again.
			dialogFactory.setNotExistCallBack(new BackupDialogFactotry.NotExistCallBack() {

				@Override
				public void saveFileIsNotExit(SaveFile sf) {
					notifyDataSetChanged();
				}
			});
		}
		return dialogFactory;
	}
	
	/**
	 * Builds the factory used by the operate button; besides the download restart it installs a
	 * CallBack that removes an uploaded item and shows the empty view once the list is empty.
	 */
	private BackupDialogFactotry getListenerDialogFactory() {
		if (dialogFactory == null) {
			dialogFactory = new BackupDialogFactotry(mContext);
			dialogFactory.setListener(new DownloadDialogFactory.DialogConfirmListener() {

				@Override
				public void callBack(int status, View v) {
					if (status == 5) {
						Session.getInstance().getmDownloadManager()
								.start(((SaveFile) v.getTag()), false);
					}
				}
			});
			dialogFactory.setCallBack(new BackupDialogFactotry.CallBack() {
				
				@Override
				public void onUpLoadComplete(SaveFile sf) {
					remove(sf);
					if(isEmpty()&&dataView!=null){
						dataView.showEmptyView();
					}
				}
				
				@Override
				public void onBackupComplete(SaveFile sf) {
				}
			});
			dialogFactory.setNotExistCallBack(new BackupDialogFactotry.NotExistCallBack() {

				@Override
				public void saveFileIsNotExit(SaveFile sf) {
					notifyDataSetChanged();
				}
			});
		}
		return dialogFactory;
	}
	

	
	public ListView getmListView() {
		return mListView;
	}

	public void setmListView(ListView mListView) {
		this.mListView = mListView;
	}
	

	/**
	 * The three helpers below give the operate button its text, background and text color for
	 * not-downloaded, in-progress and downloaded states; callbacks and getView both use them so a
	 * row looks the same either way.
	 */
	private void downloadBtn(ViewHolder holder){
		holder.operateBtn.setText(R.string.savefile_download);
		holder.operateBtn.setBackgroundResource(com.jaldara.lib.R.drawable.mzw_savefile_download_selector);
		holder.operateBtn.setTextColor(normalColor);
	}
	
	private void downloaddingBtn(ViewHolder holder,String text){
		holder.operateBtn.setText(text);
		holder.operateBtn.setBackgroundResource(R.drawable.mzw_savefile_downloading_selector);
		holder.operateBtn.setTextColor(downloaddingColor);
	}
	
	private void downloadedBtn(ViewHolder holder){
		holder.operateBtn.setText(R.string.savefile_downloaded);
		holder.operateBtn.setBackgroundResource(com.jaldara.lib.R.drawable.mzw_savefile_use_selector);
		holder.operateBtn.setTextColor(normalColor);
	}
	
	/**
	 * Recycles rows through the holder in the view tag; position is reassigned on every bind
	 * because a recycled holder may have belonged to another row.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.mzw_public_item2, null);
			viewHolder = createHolder(convertView, position);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.position = position;
		viewHolder.titleTv.setText(getItem(position).getTitle());
		if(TextUtils.isEmpty(getItem(position).getDescription())){
			viewHolder.contentTv.setText(R.string.savefile_content_default);
		}else{
			viewHolder.contentTv
			.setText(mContext.getString(R.string.savefile_content, getItem(position).getDescription()));
			
		}
		// In download mode, finished history wins over an active download; a STARTED download
		// shows the last percent text or "0%" when none is stored, STARTING shows the connecting
		// text, and any other active state offers a redownload.
		switch (mPageEnum) {
		case download:
			if(Session.getInstance().getmDownloadManager().isHistoryItem(getItem(position))){
				downloadedBtn(viewHolder);
			}else if(Session.getInstance().getmDownloadManager().isDownloadItem(getItem(position))){
				if(Session.getInstance().getmDownloadManager().getStatus(getItem(position))==DownloadStatus.STARTED){//正在下载
					String progressText = Session
							.getInstance()
							.getmDownloadManager()
							.getDownloadBean(getItem(position)).getPreviousPercentText();
					if(TextUtils.isEmpty(progressText)){
						progressText = defaultPercent;
					}
					downloaddingBtn(viewHolder,progressText);
				}else if(Session.getInstance().getmDownloadManager().getStatus(getItem(position))==DownloadStatus.STARTING){
					downloaddingBtn(viewHolder,mContext.getString(R.string.savefile_downloadding_connect));
				}else{
					downloaddingBtn(viewHolder,mContext.getString(R.string.savefile_redownload));
				}
			}else{
				downloadBtn(viewHolder);
			}
			viewHolder.deleteCk.setVisibility(View.GONE);
			viewHolder.operateBtn.setVisibility(View.VISIBLE);
			break;
		case use:
			viewHolder.deleteCk.setVisibility(View.GONE);
			viewHolder.operateBtn.setVisibility(View.VISIBLE);
			downloadedBtn(viewHolder);
			break;
		case delete:
			viewHolder.deleteCk.setVisibility(View.VISIBLE);
			viewHolder.operateBtn.setVisibility(View.INVISIBLE);
			// Missing or false entries are stored as false here, so the checkbox click handler
			// finds a value for every row it can bind.
			if(getChecker().get(position)!=null&&getChecker().get(position)){
				viewHolder.deleteCk.setImageResource(R.drawable.public_checkbox_check);
			}else{
				getChecker().put(position, false);
				viewHolder.deleteCk.setImageResource(R.drawable.public_checkbox_uncheck);
			}
			break;
		case upload:
			viewHolder.deleteCk.setVisibility(View.GONE);
			viewHolder.operateBtn.setText(R.string.mzw_item_upload);
			break;

		default:
			break;
		}

		// Icon, author and time are filled the same way in every mode.
		dataToView(position, viewHolder);
		
		// Tagging all three clickable views with the holder lets onClick find the row through
		// v.getTag() without extra lookups.
		viewHolder.operateBtn.setTag(viewHolder);
		viewHolder.deleteCk.setTag(viewHolder);
		viewHolder.detailView.setTag(viewHolder);
		viewHolder.operateBtn.setOnClickListener(this);
		viewHolder.deleteCk.setOnClickListener(this);
		viewHolder.detailView.setOnClickListener(this);
		return convertView;
	}

	
	/**
	 * Shown when a started download has no saved percent text yet.
	 */
	public static final String defaultPercent="0%";
	
	
	private void dataToView(int position, ViewHolder viewHolder) {
		if(!TextUtils.isEmpty(getItem(position).getIcon())){
			ImageUtil.getBitmap(
					getItem(position).getIcon(), viewHolder.saveFileIcon,
					null,
					ImageUtil.getCustomizeOption(R.drawable.mzw_general_nopic),R.drawable.mzw_general_nopic,
					null);
		}else if(SystemApiUtil.isAppInstall(mContext.getPackageManager(), getItem(position).getPackageName())){
			ImageUtil.getBitmap(
					"package://"+getItem(position).getPackageName(), viewHolder.saveFileIcon,
					null,
					ImageUtil.getCustomizeOption(R.drawable.mzw_general_nopic),-1,
					null);
		}else{
			ImageUtil.getBitmap(
					"gsv://"+getItem(position).getIconCachePath(), viewHolder.saveFileIcon,
					null,
					ImageUtil.getCustomizeOption(R.drawable.mzw_general_nopic),-1,
					null);
		}
		SaveFile sf = mList.get(viewHolder.position);
		if(TextUtils.isEmpty(getItem(position).getAuthor())){
			viewHolder.authorTv.setText(mContext.getString(R.string.savefile_time_info_default));
		}else{
			viewHolder.authorTv.setText(mContext.getString(R.string.savefile_time_info,
					getItem(position).getAuthor()));
		}
		
		viewHolder.timeTv.setText(DateUtil.converTime2(sf
				.getDateTimeMillis()));
	}


	private ViewHolder createHolder(View convertView, int position) {
		ViewHolder holder = new ViewHolder();
		holder.saveFileIcon = (ImageView) convertView
				.findViewById(R.id.public_icon_item);
		holder.titleTv = (TextView) convertView
				.findViewById(R.id.public_title_item);
		holder.operateBtn = (Button) convertView
				.findViewById(R.id.public_operate);
		
		holder.timeTv = (TextView) convertView
				.findViewById(R.id.public_time_item);
		holder.contentTv = (TextView) convertView
				.findViewById(R.id.public_content_item);
		holder.authorTv = (TextView) convertView
				.findViewById(R.id.public_author_item);
		holder.deleteCk=(ImageView) convertView
				.findViewById(R.id.public_delete);
		holder.detailView=(ViewGroup) convertView
				.findViewById(R.id.public_layout_all);
		return holder;
	}


	/**
	 * Dispatches on the clicked view's id; the holder in its tag gives the position into the list
	 * at the moment of the last bind.
	 */
	@Override
	public void onClick(View v) {
		ViewHolder viewHolder=(ViewHolder) v.getTag();
		switch (v.getId()) {
		case R.id.public_layout_all:
			SaveFile sf = getItem(viewHolder.position);
			
			// Before opening the detail screen, type is set to -2 with the local path for a
			// finished download, -1 for a download in the manager, and 0 otherwise.
			if(Session.getInstance().getmDownloadManager().isHistoryItem(getItem(viewHolder.position))){
				ManagerBean mb = Session.getInstance().getmDownloadManager().getHistoryBean(sf);
				sf.setType(-2);
				sf.setLocalPath(mb.getItem().getSavePath());
			}else if(Session.getInstance().getmDownloadManager().isDownloadItem(getItem(viewHolder.position))){
				sf.setType(-1);
			}else{
				sf.setType(0);
			}
			CommonUtil.startActivity(mContext,
					SaveFileDetailActivity.class, BundleConstants.detailPage, sf);
			break;
		// On the upload page the item is uploaded; a finished download is restored from its saved
		// path; anything else is downloaded after the address checks below.
		case R.id.public_operate:{
				SaveFile saveFile = mList.get(viewHolder.position);
				if(mPageEnum==PageEnum.upload){
					// 上传页: 上传这个本地存档, 成功后从列表移除
					getListenerDialogFactory().showUpLoadProgress(-1, null);
					getListenerDialogFactory().excuteUpLoad(saveFile);
				}else if(Session.getInstance().getmDownloadManager().isHistoryItem(saveFile)){
					ManagerBean mb = Session.getInstance().getmDownloadManager().getHistoryBean(saveFile);
					saveFile.setLocalPath(mb.getItem().getSavePath());
					getListenerDialogFactory().restore(saveFile,1);
				}else{
					// 无下载地址且上传未满3小时，或下载地址无效
					if((TextUtils.isEmpty(saveFile.getBaiduUrl())&&System.currentTimeMillis()-saveFile.getDateTimeMillis()<=10800000L)||
							(!TextUtils.isEmpty(saveFile.getBaiduUrl())&&saveFile.getBaiduUrl().indexOf("http://")==-1&&saveFile.getBaiduUrl().indexOf("https://")==-1)){
						Toast.makeText(mContext, R.string.mzw_download_error2, Toast.LENGTH_SHORT).show();
						break;
					}
					//先删除-->再下载
					ManagerBean bean = Session.getInstance().getmDownloadManager().getHistoryBean(saveFile);
					if(Session.getInstance().getmDownloadManager().isExists(saveFile)){
						Session.getInstance().getmDownloadManager().deleteHistory(bean);
					}
					
					// Registers the listener again right before starting, so this download's
					// progress reaches the row's button.
					Session.getInstance().getmDownloadManager().registerWrapListener(downloadListener);
					Session.getInstance().getmDownloadManager().start(saveFile);
				}
			
			}
			break;
		case R.id.public_delete:
			
			// Relies on getView in delete mode having stored an entry for this position; the
			// stored value is flipped together with the checkbox image.
			if(getChecker().get(viewHolder.position)){
				viewHolder.deleteCk.setImageResource(R.drawable.public_checkbox_uncheck);
				getChecker().put(viewHolder.position, false);
			}else{
				viewHolder.deleteCk.setImageResource(R.drawable.public_checkbox_check);
				getChecker().put(viewHolder.position, true);
			}
			break;

		default:
			break;
		}
		
	
	}

	/**
	 * Bridges download-manager events to the visible rows; events for rows not on screen are
	 * dropped, and getView picks up their state on the next bind.
	 */
	private class DownloadListener implements DownloadWraperListener{

		

		@Override
		public void onChangeStatus(int operator, ManagerBean mBean) {
			ViewHolder holder = getDownloadHolder(mBean);
			if (holder != null) {
				updateDownloadingView(holder,mBean,operator);
			}
		}

		@Override
		public void onProgress(ManagerBean bean, long pointer,
				long preViousPointer, String speed, String percent) {
			Log.d(TAG,pointer+","+preViousPointer+","+percent);
			
			ViewHolder holder = getDownloadHolder(bean);
			if (holder != null) {
				// A previous progress of zero means no bytes yet, so the connecting text is shown;
				// otherwise the fresh percent is shown unless no previous percent text exists, in
				// which case a default progress text is used.
				if(bean.getPreviousProgress() > 0L){
					if(TextUtils.isEmpty(bean.getPreviousPercentText())){
						downloaddingBtn(holder,mContext.getString(R.string.savefile_downloadding_profress_default));
					}else{
						downloaddingBtn(holder,percent);
					}
				}else{
					downloaddingBtn(holder,mContext.getString(R.string.savefile_downloadding_connect));
				}
			}
		}

		@Override
		public void onError(long downloadVersion, int downloadErrorCode,int checkErrorCode, ManagerBean bean) {
			ViewHolder holder = getDownloadHolder(bean);
			if (holder != null) {
				// Check failures map to dialog types 3 (no network), 5 (mobile network), 6
				// (storage full) and 4 (storage unmounted) by comparing the error code with
				// CheckErrorStatus ordinals; any other check failure restarts the download at
				// once, and non-check errors only relabel the button.
				if(downloadErrorCode == DownloadManagerImpl.ERROR_CHECK){//弹框提示
					if (checkErrorCode == CheckErrorStatus.NETWORK_DISABLE.ordinal()) {// 没网络
						getDialogFactory().showDialog(3, (SaveFile) bean.getItem());
					} else if (checkErrorCode == CheckErrorStatus.NETWORK_GPRS.ordinal()) {// 2G3G网络
						getDialogFactory().showDialog(5, (SaveFile) bean.getItem());
					} else if (checkErrorCode == CheckErrorStatus.SDCARD_UNENOUGH.ordinal()) {// sd卡空间不足
						getDialogFactory().showDialog(6, (SaveFile) bean.getItem());
					} else if (checkErrorCode == CheckErrorStatus.SDCARD_UNMOUNTED.ordinal()) {// sd卡不可用
						getDialogFactory().showDialog(4, (SaveFile) bean.getItem());
					} else {// 其他错误
						Session.getInstance().getmDownloadManager().start(bean.getItem(), false);
					}
				}else{
					downloaddingBtn(holder,mContext.getString(R.string.savefile_redownload_error));
				}
			}
		}

		@Override
		public void onDataChanged() {
		}

		@Override
		public void onUrlLoaded(ManagerBean bean) {
		}

		@Override
		public void onDriveChanged(ManagerBean bean) {
		}

		
	}
	
	/**
	 * Scans only the ListView's current children and compares their items with the event's item by
	 * equals, so it returns null for off-screen rows or before setmListView; any exception, such
	 * as a stale position after items were removed, is caught and also yields null.
	 */
	private ViewHolder getDownloadHolder(ManagerBean bean){
		try {
			if (mListView != null) {
				ViewHolder viewHolder;
				Object tag;
				int count=mListView.getChildCount();
				for (int i = 0; i < count; i++) {
						tag = mListView.getChildAt(i).getTag();
						if (tag instanceof ViewHolder) {
							viewHolder = (ViewHolder) tag;
							SaveFile sf = mList.get(viewHolder.position);
							if (sf.equals(bean.getItem())) {
								return viewHolder;
							}
						}
					}
				}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	
	/**
	 * Reads the status again from the manager instead of using operator; waiting, starting and
	 * started all show the connecting text, stopped and error offer a redownload, and a finished
	 * download also marks the cached package entry as having a data package.
	 */
	private void updateDownloadingView(ViewHolder holder,ManagerBean bean,int operator){
		SaveFile sf = (SaveFile)bean.getItem();
		DownloadStatus status = Session.getInstance().getmDownloadManager().getStatus(sf);
		Log.d(STATUS,"---------->"+status.toString());
			switch(status){
			case NULL:
				downloadBtn(holder);
				break;
			case STARTED:
			case STARTING:
			case WAIT:
				downloaddingBtn(holder,mContext.getString(R.string.savefile_downloadding_connect));
				break;
			case STOPED:
			case ERROR:
				downloaddingBtn(holder,mContext.getString(R.string.savefile_redownload));
				break;
			case DOWNLOADED:
					PackageItem item = Session.getInstance().getmPackageMemCache()
							.get(sf.getPackagename());
					if(item!=null){
						item.setHasDataPackage(true);
					}
					downloadedBtn(holder);
					break;
			default:
				break;
			}
	}
	


	/**
	 * Holds one row's views plus the position it was last bound to; it is the tag of the row and
	 * of its three clickable views.
	 */
	public static class ViewHolder {
		public ImageView saveFileIcon;
		public Button operateBtn;
		public TextView titleTv;
		public TextView timeTv;
		public TextView contentTv;
		public TextView authorTv;
		public ImageView deleteCk;
		public ViewGroup detailView;
		public int position;

	}

}
