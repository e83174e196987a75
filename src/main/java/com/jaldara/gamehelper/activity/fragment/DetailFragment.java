/*
 * Shows one save file's details and drives its single action button through the shared download
 * manager. setData fills in the texts and icon, and compares the installed game with the save's
 * package and version. It then tells the activity whether a game download is needed, registers a
 * download listener and draws the button; the listener redraws the button whenever the manager
 * reports on this save, and release unregisters it. A click restores a usable save, refuses a save
 * without a valid link, or starts the download. The comment button posts through SendCommentDao
 * once a user is logged in.
 */
package com.jaldara.gamehelper.activity.fragment;

import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.arhglnvg.tjrgzdhejb.wdwdrj.R;
import com.jaldara.gamehelper.Session;
import com.jaldara.gamehelper.activity.SaveFileDetailActivity;
import com.jaldara.gamehelper.utils.BackupDialogFactotry;
import com.jaldara.gamehelper.utils.DownloadDialogFactory;
import com.jaldara.lib.common.utils.CommonUtil;
import com.jaldara.lib.common.utils.ImageUtil;
import com.jaldara.lib.common.utils.SystemApiUtil;
import com.jaldara.lib.datainterface.domain.Result;
import com.jaldara.lib.datainterface.domain.User;
import com.jaldara.lib.manager.DownloadManager;
import com.jaldara.lib.manager.DownloadManagerImpl;
import com.jaldara.lib.manager.DownloadStatus;
import com.jaldara.lib.manager.ManagerBean;
import com.jaldara.lib.manager.listener.DownloadWraperListener;
import com.jaldara.lib.network.SimpleHttpListener;
import com.jaldara.lib.savefile.domain.SaveFile;
import com.jaldara.lib.savefile.utils.DateUtil;
import com.jaldara.libs.accounts.impl.MzwAccountManager;
import com.jaldara.libs.accounts.userinfo.UserLoginActivity;
import com.jaldara.libs.dao.impl.SendCommentDao;

import java.util.List;

/**
 * 存档详情页签: 存档的图标、标题、游戏和版本、作者、大小、时间、说明, 以及和列表里一样的下载或使用按钮.
 * 本机没装这个游戏或版本不同时, 界面上的"下载游戏"才可用(setUpdate). "我要评论"给这个存档发表评论.
 */
public class DetailFragment extends BaseDetailFragment implements View.OnClickListener {

	private Button actionBtn;
	/**
	 * Set by every showStatus call; when true, onClick restores the save instead of downloading
	 * it.
	 */
	private boolean use;
	private BackupDialogFactotry dialogFactory;
	private DownloadListener listener;

	@Override
	public int getLayoutId() {
		return R.layout.frag_detail;
	}

	/**
	 * Download manager shared through Session; registration, status checks and starts all go
	 * through it.
	 */
	private DownloadManager manager() {
		return Session.getInstance().getmDownloadManager();
	}

	private BackupDialogFactotry getDialogFactory() {
		if (dialogFactory == null) {
			// Created on first use and then kept, so its confirm listener is set only once and
			// reused for the restore, warning and comment dialogs.
			dialogFactory = new BackupDialogFactotry(context);
			// 移动网络下用户确认后仍下载
			dialogFactory.setListener(new DownloadDialogFactory.DialogConfirmListener() {
				@Override
				public void callBack(int status, View v) {
					// Status 5 is the mobile-network warning, whose confirm button means download
					// anyway, so the save is passed to start with false as the second argument;
					// the other statuses only inform.
					if (status == 5) {
						manager().start(saveFile, false);
					}
				}
			});
		}
		return dialogFactory;
	}

	@Override
	public void setData(SaveFile sf) {
		if (sf == null) {
			return;
		}
		// A remote icon URL takes priority; otherwise a cached icon path is loaded with the
		// SCHEME_GSV prefix; with neither, the icon view is left untouched.
		if (!TextUtils.isEmpty(sf.getIcon())) {
			ImageUtil.getBitmap(sf.getIcon(), (ImageView) view.findViewById(R.id.mzw_detail_icon));
		} else if (!TextUtils.isEmpty(sf.getIconCachePath())) {
			ImageUtil.getBitmap(ImageUtil.SCHEME_GSV + sf.getIconCachePath(),
					(ImageView) view.findViewById(R.id.mzw_detail_icon));
		}
		text(R.id.mzw_detail_title, sf.getTitle());
		text(R.id.mzw_detail_version, getString(R.string.mzw_detail_version, sf.getAppName(), sf.getVersionName()));
		text(R.id.mzw_detail_author, TextUtils.isEmpty(sf.getAuthor()) ? getString(R.string.savefile_time_info_default)
				: getString(R.string.savefile_time_info, sf.getAuthor()));
		text(R.id.mzw_detail_size, getString(R.string.mzw_detail_size, Formatter.formatFileSize(context, sf.getSize())));
		text(R.id.mzw_detail_countortime, getString(R.string.mzw_detail_time, DateUtil.converTime2(sf.getDateTimeMillis())));
		text(R.id.mzw_detail_inf_tv, TextUtils.isEmpty(sf.getDescription()) ? getString(R.string.savefile_content_default)
				: sf.getDescription());

		// 本机的游戏: 没装(1)或版本不同(2)时可去下载游戏
		int update = 0;
		int notice = R.string.mzw_dialog_detail_inf3;
		// Example: a package that is not installed gives update 1 with notice inf1; installed
		// version code 10 against a save built for 12 gives update 2 with inf2; an equal version
		// keeps 0 and inf3.
		if (!SystemApiUtil.isAppInstall(context.getPackageManager(), sf.getPackagename())) {
			update = 1;
			notice = R.string.mzw_dialog_detail_inf1;
		} else if (SystemApiUtil.versionCode(context.getPackageManager(), sf.getPackagename()) != sf.getVersionCode()) {
			update = 2;
			notice = R.string.mzw_dialog_detail_inf2;
		}
		((TextView) view.findViewById(R.id.mzw_detail_tag)).setText(notice);
		((SaveFileDetailActivity) getActivity()).setUpdate(sf, update);

		actionBtn = (Button) view.findViewById(R.id.mzw_detail_download);
		actionBtn.setOnClickListener(this);
		view.findViewById(R.id.mzw_detail_my_comment).setOnClickListener(this);
		// A new listener is made on each setData call; release removes the one currently held in
		// listener.
		listener = new DownloadListener();
		manager().registerWrapListener(listener);
		// A null percent makes an in-progress download show the connecting text until the first
		// progress report arrives.
		showStatus(null);
	}

	private void text(int id, String text) {
		((TextView) view.findViewById(id)).setText(text);
	}

	/**
	 * 下载过的或本地的存档可使用, 在下载的显示进度, 否则可下载
	 */
	private void showStatus(String percent) {
		DownloadManager manager = manager();
		use = false;
		// A finished download supplies the local path that the restore dialog later reads from
		// saveFile.
		if (manager.isHistoryItem(saveFile)) {
			saveFile.setLocalPath(manager.getHistoryBean(saveFile).getItem().getSavePath());
			use = true;
		} else if (saveFile.getType() < -1 && !TextUtils.isEmpty(saveFile.getLocalPath())) {
			use = true;
		}
		if (use) {
			actionBtn.setText(R.string.mzw_detail_use);
			actionBtn.setBackgroundResource(com.jaldara.lib.R.drawable.mzw_savefile_use_selector);
		} else if (manager.isDownloadItem(saveFile)) {
			DownloadStatus status = manager.getStatus(saveFile);
			if (status == DownloadStatus.STOPED || status == DownloadStatus.ERROR) {
				actionBtn.setText(R.string.savefile_redownload);
			} else {
				actionBtn.setText(percent != null ? percent : getString(R.string.savefile_downloadding_connect));
			}
			actionBtn.setBackgroundResource(R.drawable.mzw_savefile_downloading_selector);
		} else {
			actionBtn.setText(R.string.mzw_detail_download);
			actionBtn.setBackgroundResource(com.jaldara.lib.R.drawable.mzw_savefile_download_selector);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.mzw_detail_my_comment) {
			comment();
			return;
		}
		// A usable save opens the restore dialog instead of starting a download.
		if (use) {
			getDialogFactory().restore(saveFile, 1);
			return;
		}
		// 无下载地址且上传未满3小时，或下载地址无效
		if ((TextUtils.isEmpty(saveFile.getBaiduUrl()) && System.currentTimeMillis() - saveFile.getDateTimeMillis() <= 10800000L)
				|| (!TextUtils.isEmpty(saveFile.getBaiduUrl()) && saveFile.getBaiduUrl().indexOf("http://") == -1
						&& saveFile.getBaiduUrl().indexOf("https://") == -1)) {
			Toast.makeText(context, R.string.mzw_download_error2, Toast.LENGTH_SHORT).show();
			return;
		}
		manager().start(saveFile);
	}

	/**
	 * 未登录时先去登录; 登录后在评论框里写, 以这个玩家的名义发表到这个存档下
	 */
	private void comment() {
		// Without a stored user the player is sent to login and nothing is posted.
		final User user = MzwAccountManager.getInstance().loadUser(context);
		if (user == null) {
			CommonUtil.startActivity(context, UserLoginActivity.class);
			Toast.makeText(context, R.string.mzw_share_login, Toast.LENGTH_SHORT).show();
			return;
		}
		getDialogFactory().openComment(new BackupDialogFactotry.CommentCallBack() {
			@Override
			public void sendComment(String txt) {
				// Built per send from the save id, the user's id and the typed text;
				// CommentListener turns each stage of the request into a toast.
				SendCommentDao dao = new SendCommentDao(saveFile.getId(), user.getUserid(), txt);
				dao.setListener(new CommentListener());
				dao.first(true);
			}
		});
	}

	@Override
	protected void release() {
		// Pairs with registerWrapListener in setData, so the manager stops calling into this
		// fragment.
		if (listener != null) {
			manager().unregisterWrapListener(listener);
		}
	}

	/** 发表评论的结果 */
	private class CommentListener implements SimpleHttpListener<Result> {

		private void tell(int text) {
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onPrepare() {
			tell(R.string.mzw_dialog_comment_loadding);
		}

		@Override
		public void onError(int code, Throwable error, Object errorMsg) {
			tell(R.string.mzw_dialog_comment_faitrue);
		}

		@Override
		public void onCompleting(int total, List<Result> datas) {
		}

		@Override
		public void onComplete(int total, List<Result> datas) {
			// Success needs a non-empty result whose first code is 1; an empty list or any other
			// code counts as failure.
			tell(!datas.isEmpty() && datas.get(0).getCode() == 1 ? R.string.mzw_dialog_comment_sucess
					: R.string.mzw_dialog_comment_faitrue);
		}

		@Override
		public void onCancel() {
		}
	}

	private class DownloadListener implements DownloadWraperListener {

		private boolean mine(ManagerBean bean) {
			// isAdded avoids touching views after the fragment leaves its activity; equals keeps
			// only the events for this save.
			return isAdded() && saveFile.equals(bean.getItem());
		}

		@Override
		public void onChangeStatus(int status, ManagerBean bean) {
			if (mine(bean)) {
				showStatus(null);
			}
		}

		@Override
		public void onProgress(ManagerBean bean, long progress, long len, String speed, String percent) {
			if (mine(bean)) {
				showStatus(percent);
			}
		}

		@Override
		public void onError(long downloadVersion, int errorCode, int type, ManagerBean bean) {
			if (!mine(bean)) {
				return;
			}
			// 检查没通过时提示原因: 没网络 3, 移动网络 5, 没SD卡 4, 空间不够 6
			if (errorCode == DownloadManagerImpl.ERROR_CHECK && type < 4) {
				// Example: type 1 selects 5, the mobile warning, whose confirm button calls start;
				// type < 4 keeps the index inside the four-entry table, and any other case shows
				// the retry text instead.
				getDialogFactory().showDialog(new int[] { 3, 5, 4, 6 }[type], saveFile);
			} else {
				actionBtn.setText(R.string.savefile_redownload_error);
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
}
