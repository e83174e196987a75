/*
 * Runs the save-file dialogs on the single `dialog` inherited from DownloadDialogFactory: backup
 * with an optional upload, restore, sharing an uploaded save, and entering a comment. Each flow
 * swaps the dialog's title, content view, buttons and back-key callback, then starts asynchronous
 * work. Its listener objects (SimpleAsyncListener, UpLoadListener, RestoreAsyncListener,
 * ShareListener) then rewrite the shared progress text, progress bar and buttons as the work
 * reports back. A successful backup can chain straight into an upload, and a successful upload
 * offers a share of the new server id. The shareCancelled and uploadCancelled flags let the error
 * callbacks tell a user cancel apart from a real failure.
 */
package com.jaldara.gamehelper.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.arhglnvg.tjrgzdhejb.wdwdrj.R;
import com.baidu.android.common.logging.Log;
import com.jaldara.gamehelper.ControllerFactory;
import com.jaldara.gamehelper.Session;
import com.jaldara.gamehelper.activity.fragment.ShareFragment;
import com.jaldara.gamehelper.activity.fragment.UpLoadGameFragment;
import com.jaldara.lib.common.utils.DataListener;
import com.jaldara.lib.common.utils.GeneralUtils;
import com.jaldara.lib.common.utils.SystemApiUtil;
import com.jaldara.lib.datainterface.domain.PackageItem;
import com.jaldara.lib.datainterface.domain.Result;
import com.jaldara.lib.datainterface.domain.User;
import com.jaldara.lib.manager.ManagerBean;
import com.jaldara.lib.network.ExecuteRequest;
import com.jaldara.lib.network.HttpError;
import com.jaldara.lib.network.PostRequest;
import com.jaldara.lib.network.PostRequest.PostContent;
import com.jaldara.lib.network.SimpleHttpListener;
import com.jaldara.lib.savefile.domain.SaveFile;
import com.jaldara.lib.savefile.options.ModelOptions;
import com.jaldara.lib.view.common.DataView;
import com.jaldara.lib.view.dialog.SimpleDialog.CallBackforBackKey;
import com.jaldara.lib.view.fragment.AbstractFragmentActivity;
import com.jaldara.libs.accounts.impl.MzwAccountManager;
import com.jaldara.libs.bean.UploadResult;
import com.jaldara.libs.controller.listeners.AsyncBeanInfo;
import com.jaldara.libs.controller.listeners.AsyncListener;
import com.jaldara.libs.dao.impl.ShareSaveFileDao;
import com.jaldara.libs.dao.impl.UpLoadGameSaveV2Dao;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements OnClickListener so the instance itself can be passed as a button handler in the final
 * states of several flows; its onClick only forwards to the parent's onClick.
 */
public class BackupDialogFactotry extends DownloadDialogFactory implements OnClickListener {

	private static final String TAG = "mzw_test";
	
	/**
	 * Created on the first hideInputMethod call from the dialog's context, then reused.
	 */
	private InputMethodManager imm = null;
	/**
	 * Filled lazily by getmActivityManager; restore() uses it to check whether the game's process
	 * is running.
	 */
	private ActivityManager mActivityManager = null;
    /**
     * Filled lazily by getmPackageManager; restore() uses it for the install check and the version
     * check.
     */
    private PackageManager mPackageManager = null;
    /**
     * Built once by getShareSaveFileDao and reused by every share and retry, so only the listener
     * and id change between requests.
     */
    private ShareSaveFileDao shareSaveFileDao = null;
    
    //是否跳过shareDao的重新连接。true 取消
	private AtomicBoolean shareCancelled = new AtomicBoolean(false);
	/**
	 * A single counter on the factory, shared by every RestoreAsyncListener it creates.
	 */
	int restoreRetryCount = 0;
	/**
	 * Set to true just before stopHTTP on a user cancel, so UpLoadListener.onError shows the
	 * cancel message instead of an error; every handled error path sets it back to false.
	 */
	private AtomicBoolean uploadCancelled = new AtomicBoolean(false);
	
	/**
	 * onBackupComplete fires from SimpleAsyncListener.onSuccess even when an upload follows.
	 * onUpLoadComplete fires only after the server result has been copied into the save file and
	 * the file has been added to the history.
	 */
	public static interface CallBack{
		void onBackupComplete(SaveFile saveFile);
		void onUpLoadComplete(SaveFile saveFile);
	}
	
	/**
	 * Called only when the share response's first result has code 1.
	 */
	public static interface ShareCallBack{
		void onComplete();
	}
	
	/**
	 * Called after restore() finds the local save unusable and has removed its history entry,
	 * either from the button or from the back key.
	 */
	public static interface NotExistCallBack{
		void saveFileIsNotExit(SaveFile saveFile);
	}
	
	private CallBack callBack;

	/**
	 * Receives the trimmed comment from openComment, and only when it is non-empty.
	 */
	public static interface CommentCallBack {
		void sendComment(String txt);
	}
	
	public RestoreCallBack getRestoreCallBack() {
		return restoreCallBack;
	}

	public void setRestoreCallBack(RestoreCallBack restoreCallBack) {
		this.restoreCallBack = restoreCallBack;
	}
	

	public NotExistCallBack getNotExistCallBack() {
		return notExistCallBack;
	}

	public void setNotExistCallBack(NotExistCallBack notExistCallBack) {
		this.notExistCallBack = notExistCallBack;
	}
	
	public void setShareCallBack(ShareCallBack shareCallBack){
		this.shareCallBack = shareCallBack;
	}
	
	public ActivityManager getmActivityManager() {
        if (mActivityManager==null) {
            mActivityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        }
        return mActivityManager;
    }

    public PackageManager getmPackageManager() {
        if (mPackageManager==null) {
            mPackageManager = context.getPackageManager();
        }
        return mPackageManager;
    }
	
	/**
	 * The constructor's context, used for toasts, string formatting, analytics events and package
	 * lookups.
	 */
	private Context context;
	
	/**
	 * The progress text and bar sit in mProgressView, one view shared by backup, upload and
	 * restore, so each flow resets the text, max and progress before it is shown.
	 */
	private TextView progressTv;
	private ProgressBar progressBar;
	private Button uploadExistingBtn,shareBtn;
	
	/**
	 * Inflated once in the constructor and swapped in and out of the same dialog, so typed text
	 * lasts between openings unless a flow resets it.
	 */
	private View mProgressView,editView,mChoiceView,mSendCommentView;
	private EditText titleEditText , descriptionEditText, commentEditText;
	
	private UpLoadGameSaveV2Dao uploadV2Dao;
	private RestoreCallBack restoreCallBack;
	private ShareCallBack shareCallBack;
	private NotExistCallBack notExistCallBack;
	
	public CallBack getCallBack() {
		return callBack;
	}

	public void setCallBack(CallBack callBack) {
		this.callBack = callBack;
	}

	/**
	 * Inflates the four content views and looks up their child widgets once. Every later flow only
	 * re-attaches these same instances to the dialog.
	 */
	public BackupDialogFactotry(Context context){
		super(context);
		this.context = context;
		
		LayoutInflater inflater = LayoutInflater.from(context);
		editView = inflater.inflate(R.layout.mzw_dialog_description, null);
		mProgressView =inflater.inflate(R.layout.mzw_dialog_bakcup_progress, null);
		mChoiceView = inflater.inflate(R.layout.mzw_dialog_backup_choice, null);
		mSendCommentView = inflater.inflate(R.layout.mzw_dialog_commentdescription, null);
		
		titleEditText = (EditText) editView.findViewById(R.id.mzw_dialog_savefile_title);
		descriptionEditText = (EditText) editView.findViewById(R.id.mzw_dialog_savefile_description);
		progressTv= (TextView) mProgressView.findViewById(R.id.mzw_dialog_progress_tv);
		progressBar = (ProgressBar) mProgressView.findViewById(R.id.mzw_dialog_progress);
		
		shareBtn = (Button) mChoiceView.findViewById(R.id.mzw_dialog_choice_btn1);
		uploadExistingBtn = (Button) mChoiceView.findViewById(R.id.mzw_dialog_choice_btn2);
		commentEditText = (EditText) mSendCommentView.findViewById(R.id.mzw_dialog_comment_description);
	}
	
	/**
	 * The confirm button trims the text first, so input of only spaces becomes "" and shows a
	 * toast while the dialog stays open. Otherwise it hands the comment to the callback, hides the
	 * keyboard and dismisses. The dialog is shown only when it is not already visible.
	 */
	public void openComment(final CommentCallBack callBack) {
		dialog.createOrUpdate(R.string.mzw_dialog_comment_title,
				mSendCommentView, null);
		dialog.showButton1();
		dialog.showButton2();
		dialog.setButton1(R.string.mzw_dialog_comment_confirm_btn,
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						String comment = commentEditText.getText().toString()
								.trim();
						if (TextUtils.isEmpty(comment)) {
							Toast.makeText(context,
									R.string.mzw_dialog_comment_empty,
									Toast.LENGTH_SHORT).show();
						} else {
							callBack.sendComment(comment);
							hideInputMethod();
							dialog.dismiss();
						}
					}
				});
		dialog.setButton2(R.string.mzw_dialog_comment_cancel_btn,
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		dialog.setBottomViewVisibility(true);
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}
	
	public EditText getCommentEditText() {
		return commentEditText;
	}

	/**
	 * Returns the trimmed current text. It returns null only when commentEditText is null, which
	 * the constructor's lookup decides.
	 */
	public String getComment() {
		if (commentEditText != null) {
			return commentEditText.getText().toString().trim();
		}
		return null;
	}
	
	/**
	 * The bottom button bar is hidden because mChoiceView carries its own two buttons. isupLoad is
	 * passed on to backup() to decide whether an upload follows.
	 */
	public void openChoice(final ShareFragment fragment,final PackageItem item ,final boolean isupLoad) {
		dialog.createOrUpdate(R.string.mzw_dialog_choice_title,mChoiceView, null);
		// shareBtn starts the backup flow. uploadExistingBtn opens UpLoadGameFragment for the package.
		shareBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				backup(item,isupLoad);
			}
		});
		uploadExistingBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The fragment must be attached to an AbstractFragmentActivity, or this cast
				// throws ClassCastException.
				AbstractFragmentActivity activity = (AbstractFragmentActivity)fragment.getActivity();
				activity.replace(new UpLoadGameFragment(fragment, fragment.getRootId(), activity, item.getPackageName()));
				dialog.dismiss();
			}
		});
		dialog.setBottomViewVisibility(false);
		dialog.show();
	}
	
	/**
	 * Step one of a backup. The editor is prefilled with the app name and an empty description.
	 * "Next" only checks that the title is not empty, without trimming, so a title of spaces
	 * passes. It then switches to the progress view before excuteBackup, so the backup listener's
	 * callbacks land in the visible progress view.
	 */
	public void backup(final PackageItem item,final boolean isupLoad){
		MobclickAgent.onEvent(this.context, "80011");
		// On back, the focus and the description are reset so the editor is in a known state the
		// next time it opens.
		dialog.createOrUpdate(R.string.mzw_dialog_backup_step1, editView, new CallBackforBackKey() {
			@Override
			public void extraOperate() {
				titleEditText.setFocusable(true);
				titleEditText.requestFocus();
				titleEditText.setSelection(titleEditText.getText().toString().length());
				descriptionEditText.setText(R.string.mzw_empty);
				MobclickAgent.onEvent(context, "80013");
			}
		});
		dialog.showButton1();
		dialog.setButton1(R.string.mzw_dialog_next, new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(TextUtils.isEmpty(titleEditText.getText().toString())){
					Toast.makeText(context, R.string.mzw_dialog_title_notice, Toast.LENGTH_SHORT).show();
				}else{
					MobclickAgent.onEvent(context, "80012");
					showBackupProgress();
					excuteBackup(item,v,isupLoad);
				}
			}
		});
		dialog.showButton2();
		dialog.setButton2(R.string.mzw_dialog_cancel, new OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(context, "80013");
				dialog.dismiss();
				// Cancel puts the package name into the title, but the next backup() call
				// overwrites it with the app name before showing.
				titleEditText.setText(item.getPackageName());
				titleEditText.setFocusable(true);
				titleEditText.requestFocus();
				descriptionEditText.setText(R.string.mzw_empty);
			}
		});
		dialog.setBottomViewVisibility(true);
		titleEditText.setText(item.getAppName());
		descriptionEditText.setText(R.string.mzw_empty);
		titleEditText.setFocusable(true);
		titleEditText.requestFocus();
		titleEditText.setSelection(titleEditText.getText().length());
		dialog.show();
	}
	
	/**
	 * Runs a chain of checks and stops at the first that needs the user. If the game is not
	 * installed, it offers a download. If check is 1 and the versions differ, it asks the user to
	 * confirm. If no data folders exist, it asks the user to start the game first. If check is not
	 * 0 and the game is running, it offers to kill it. If the local file is unusable, it drops the
	 * history entry. Otherwise it starts the restore. Confirming a version mismatch calls
	 * restore(sf, 2), and killing the game calls restore(sf, 0).
	 */
	public void restore(final SaveFile sf , final int check){
    	
    	/**
    	 * 判断存档的游戏是否安装
    	 */
    	boolean isInstall = SystemApiUtil.isAppInstall(getmPackageManager(), sf.getPackagename());
    	if(isInstall){
    		
    		/**
        	 * 判断版本信息是否一致
        	 */
        	boolean isVersionRight = true;
        	// The version is compared only when check is 1. For example, installed code 5 against
        	// saved code 4 stops here, and the confirm button re-enters with 2, which skips this
        	// comparison.
        	if(check==1 && SystemApiUtil.versionCode(this.getmPackageManager(), sf.getPackagename())!=sf.getVersionCode()){
        		isVersionRight = false;
        		dialog.createOrUpdate(R.string.mzw_notice, R.string.mzw_restore_version_wrong);
        		dialog.showButton1();
        		dialog.setButton1(R.string.mzw_restore_version_confirm, new OnClickListener() {
    				@Override
    				public void onClick(View arg0) {
    					restore(sf, 2);
    				}
    			});
        		dialog.showButton2();
        		dialog.setButton2(R.string.mzw_restore_version_cancel, new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
					}
				});
	    		dialog.show();
        	}
    		
        	/**
        	 * 判断游戏是否初次运行。 通过判断是否存在此文件来判断
        	 * 
        	 */
        	if(isVersionRight){
        		// The game counts as run before if any one of shared_prefs, cache or files exists
        		// under dataRoot/<package>.
        		boolean isFirst = true;
            	File dataDir = new File(ModelOptions.getDefault().dataRoot, sf.getPackageName());
    			File shared_prefs = new File(dataDir, "shared_prefs");
    			File caches = new File(dataDir, "cache");
    			File files = new File(dataDir, "files");
    			
    			if (shared_prefs.exists() || caches.exists() || files.exists()) {
    				isFirst = false;
    			}
    			
    			if(isFirst){
    				
    				dialog.createOrUpdate(R.string.mzw_notice, R.string.mzw_dialog_start_first);
    	    		dialog.showButton1();
    	    		dialog.showButton2();
    	    		dialog.setButton1(R.string.mzw_dialog_btn_start, new OnClickListener() {
    					@Override
    					public void onClick(View arg0) {
    						try {
    							GeneralUtils.startApp(context, sf.getPackagename());
    							dialog.dismiss();
    						} catch (Exception e) {
    							e.printStackTrace();
    						}
    					}
    				});
    	    		dialog.setButton2(R.string.mzw_dialog_back, new OnClickListener() {
    					@Override
    					public void onClick(View arg0) {
    						try {
    							dialog.dismiss();
    						} catch (Exception e) {
    							e.printStackTrace();
    						}
    					}
    				});
    	    		dialog.show();

    			}else{
    				/**
    	        	 * 判断游戏是否已经运行，如果运行，杀死游戏
    	        	 */
    	            if (check!=0 && SystemApiUtil.isRunningAppProcessInfo(this.getmActivityManager(), sf.getPackagename())) {
    	            	// The kill button re-enters with check 0, so this running test is skipped
    	            	// on the next pass even if the process has not exited yet.
    	            	dialog.createOrUpdate(R.string.mzw_notice, R.string.mzw_runing_content_notice);
    	        		dialog.showButton1();
    	        		dialog.showButton2();
    	        		dialog.setButton1(R.string.mzw_runing_button1_notice, new OnClickListener() {
    	    				@Override
    	    				public void onClick(View arg0) {
    	    					SystemApiUtil.killAppByApi(dialog.getContext(), sf.getPackagename());
    	    					restore(sf,0);
    	    				}
    	    			});
    	        		dialog.setButton2(R.string.mzw_runing_button2_notice, new OnClickListener() {
    						@Override
    						public void onClick(View arg0) {
    							dialog.dismiss();
    						}
    					});
    	        		dialog.show();
    	            }else{
    	            	/**
    	            	 * 判断本地存档是否存在
    	            	 */
    	            	boolean isExist = true;
    	            	File pathFile = new File(sf.getLocalPath());
    	            	// The file must exist, be readable and contain ".gsv" anywhere in its
    	            	// path, because lastIndexOf is not anchored to the end. For example,
    	            	// "/a/b.gsv.bak" passes.
    	            	if(!(pathFile.exists() && sf.getLocalPath().lastIndexOf(".gsv")!=-1 && pathFile.canRead())){
    	            		isExist = false;
    	            	}
    	            	if (!isExist) {
    	            		dialog.createOrUpdate(R.string.mzw_notice, R.string.mzw_restore_savefile_wrone);
    	        			// The back key does the same cleanup as the button below: it removes
    	        			// the history entry and notifies notExistCallBack.
    	        			dialog.setCallBack(new CallBackforBackKey() {
    	    					@Override
    	    					public void extraOperate() {
    	    						ManagerBean bean=Session.getInstance().getmDownloadManager().getHistoryBean(sf);
    	    						if(bean!=null){
    	    							Session.getInstance().getmDownloadManager().deleteHistory(bean);
    	    						}
    	    						if(notExistCallBack!=null){
    	    							notExistCallBack.saveFileIsNotExit(sf);
    	    						}
    	    					}
    	    				});
    	        			dialog.showButton1();
    	            		dialog.hideButton2();
    	        			dialog.setButton1(R.string.mzw_dialog_savefile_cancel, new OnClickListener() {
    						@Override
    						public void onClick(View arg0) {
    							ManagerBean bean=Session.getInstance().getmDownloadManager().getHistoryBean(sf);
	    						if(bean!=null){
	    							Session.getInstance().getmDownloadManager().deleteHistory(bean);
	    						}
								dialog.dismiss();
								if(notExistCallBack!=null){
    	    						notExistCallBack.saveFileIsNotExit(sf);
    	    					}
							}
    					});
    	        			dialog.show();
    	            	}else{
    	            		// A no-op back-key callback is passed for the restore progress view.
    	            		dialog.createOrUpdate(R.string.mzw_restore_title_notice,mProgressView, new CallBackforBackKey() {
								@Override
								public void extraOperate() {
									
								}
    	            		});
    	            		progressTv.setText(R.string.mzw_restore_notice);
    	            		progressBar.setMax(100);
    	            		progressBar.setProgress(0);
    	            		// The bottom buttons stay hidden until RestoreAsyncListener.onSuccess
    	            		// makes the bar visible again.
    	            		dialog.getmLayoutBottom().setVisibility(View.INVISIBLE);
    	            		// The restore is started before the dialog is shown, with its own retries.
    	            		restoreRetryCount = 0;
    	            		excuteRestore(sf);
    	            		dialog.show();
    	            	}
    	            }
    			}
        	}
    	}else{
    		/**
        	 * 提示用户没有安装此应用。
        	 */
    		dialog.createOrUpdate(R.string.mzw_restore_title_notice, R.string.mzw_restore_appuninstall, null, null);
    		// The download button dismisses first and then hands the dialog and save file to
    		// CommonUtils.downloadGameByMzw.
    		dialog.showButton1();
    		dialog.showButton2();
    		dialog.setButton1(R.string.mzw_dialog_download_game, new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					CommonUtils.downloadGameByMzw(dialog, sf);
				}
			});
    		dialog.setButton2(R.string.mzw_dialog_back, new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});
    		dialog.show();
    	}
	
    }

	/**
	 * Used as the button handler in several final states, so those buttons do whatever the
	 * parent's onClick does.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
	}
	
	/**
	 * Each call, including each retry from onFailure, builds a new RestoreAsyncListener around the
	 * same save file.
	 */
	public void excuteRestore(SaveFile saveFile){
		MobclickAgent.onEvent(this.context, "90001");		
		ControllerFactory.getInstance().getSaveFileController().restoreSaveFile(saveFile,new RestoreAsyncListener(saveFile));
	}
	
	/**
	 * A new DAO is built for each upload and stored in uploadV2Dao, so the cancel handlers always
	 * stop the most recent upload.
	 */
	public void excuteUpLoad(SaveFile saveFile){
		uploadV2Dao = createUpLoadV2Dao(null, saveFile, new UpLoadListener(saveFile));
		uploadV2Dao.first(true);
	}
	
	/**
	 * Builds the SaveFile from the current editor text and the package's name and version. Author,
	 * mail and uid are filled only when loadUser returns a user, and the long user id is narrowed
	 * to int. Type -3 is set here, and UpLoadListener.onComplete later changes it to -2 on a
	 * successful upload.
	 */
	public void excuteBackup(PackageItem item,View v,boolean isupLoad){
		
		SaveFile sf = new SaveFile();
		sf.setTitle(titleEditText.getText().toString());
		sf.setDescription(descriptionEditText.getText().toString());
		sf.setPackageName(item.getPackageName());
		sf.setVersionCode(item.getVersionCode());
		sf.setVersionName(item.getVersionName());
		User user = MzwAccountManager.getInstance().loadUser(v.getContext());
		if(user!=null){
			sf.setAuthor(user.getUsername());
			sf.setMail(user.getMail());
			sf.setUid((int) user.getUserid());
		}
		sf.setType(-3);
		ControllerFactory.getInstance().getSaveFileController().backupSaveFile(sf,new SimpleAsyncListener(sf,isupLoad));
		
	}
	
	/**
	 * The DAO and its ShareListener are built on the first call only; later calls only change the
	 * DAO's id. excuteShare without a listener gives it a new ShareListener for its id, which the
	 * retry buttons use.
	 */
	private ShareSaveFileDao getShareSaveFileDao(String id) {
		if (shareSaveFileDao == null) {
			shareSaveFileDao = new ShareSaveFileDao(null,"http://api.savegame.example/api/sfv2/sf_share.php");
			shareSaveFileDao.setListener(new ShareListener(id));
		}
		return shareSaveFileDao;
	}

	/**
	 * Only rewires the buttons; each caller sets the info text first. Back clears shareCancelled
	 * and dismisses, and retry sends the same id again.
	 */
	private void showRetryDialog(final String id) {
		dialog.showButton1();
		dialog.setButton1(R.string.mzw_dialog_back, new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				shareCancelled.set(false);
				dialog.dismiss();
			}
		});

		dialog.setButton2(R.string.mzw_dialog_upload_retry,
				new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						retryShare(id);
					}
				});
	}
	
	/**
	 * Re-sends without touching the listener, so the retry reports to whichever listener the
	 * shared DAO holds at that moment.
	 */
	private void retryShare(String id) {
		getShareSaveFileDao(id).clear();
		getShareSaveFileDao(id).setId(id);
		getShareSaveFileDao(id).first(true);
	}

	
	/**
	 * The order is clear, then set the listener, then set the id, and only then first(true), which
	 * sends the request. Calls with any id all go through the one shared DAO.
	 */
	public void excuteShare(String id,SimpleHttpListener<Result> listener){

		getShareSaveFileDao(id).clear();
		// A non-null listener replaces ShareListener on the shared DAO; without one, a
		// ShareListener keeps this id for its retry.
		if (listener != null) {
			getShareSaveFileDao(id).setListener(listener);
		} else {
			getShareSaveFileDao(id).setListener(new ShareListener(id));
		}
		getShareSaveFileDao(id).setId(id);
		getShareSaveFileDao(id).first(true);
	}
	
	/**
	 * Step two of a backup. Button1 is hidden and button2 cancels through the controller and shows
	 * a "cancelling" text. SimpleAsyncListener.onStart later replaces both button2 and the
	 * back-key callback. A touch outside the dialog does not cancel it.
	 */
	private void showBackupProgress (){
		
		dialog.createOrUpdate(R.string.mzw_dialog_backup_step2,mProgressView, new CallBackforBackKey() {
			@Override
			public void extraOperate() {
				ControllerFactory.getInstance().getSaveFileController().cancelBackup();
				progressTv.setText(R.string.mzw_dialog_progress_prepare);
        		progressBar.setMax(100);
        		progressBar.setProgress(0);
			}
		});
		progressTv.setText(R.string.mzw_dialog_progress_prepare);
		progressBar.setMax(100);
		progressBar.setProgress(0);
		dialog.hideButton1();
		dialog.setButton2(R.string.mzw_cancel, new OnClickListener() {
			@Override
			public void onClick(View v) {
				ControllerFactory.getInstance().getSaveFileController().cancelBackup();
				progressTv.setText(R.string.mzw_dialog_cancle_prepare);
			}
		});
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	/**
	 * A title of -1 selects the default step-three title. The back key stops the upload and
	 * deletes the save file's local copy. The cancel button only stops the upload, and
	 * UpLoadListener.onError does the deletion because it deletes on every error.
	 */
	public void showUpLoadProgress(int title , final SaveFile saveFile){
		
		if(title == -1){
			title = R.string.mzw_dialog_backup_step3;
		}
		dialog.createOrUpdate(title, mProgressView,  new CallBackforBackKey() {
			@Override
			public void extraOperate() {
				if (uploadV2Dao != null) {
					uploadCancelled.set(true);
					uploadV2Dao.stopHTTP();

				}
				if (saveFile != null) {
					deleteFile(saveFile);
				}
			}
		});
		progressBar.setMax(100);
		progressBar.setProgress(0);
		dialog.hideButton2();
		dialog.setButton1(R.string.mzw_cancel, new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (uploadV2Dao!=null) {
					uploadCancelled.set(true);
					uploadV2Dao.stopHTTP();
				}
				progressTv.setText(R.string.mzw_dialog_cancle_upload_prepare);
			}
		});
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	/**
	 * Keeps the save id so that every failure path can offer a retry of the same share.
	 */
	public class ShareListener implements SimpleHttpListener<Result> {
		private String id;
		
		public ShareListener(String id) {
			super();
			this.id = id;
		}

		@Override
		public void onPrepare() {
			// Cleared at each start so that a cancel left over from an earlier request cannot turn
			// this request's error into a cancel message.
			shareCancelled.set(false);
			dialog.setInfo(R.string.mzw_dialog_shareing);
			dialog.setCallBack(new CallBackforBackKey() {
				@Override
				public void extraOperate() {
					shareCancelled.set(true);
					shareSaveFileDao.stopHTTP();
				}
			});
			dialog.hideButton1();
			dialog.setButton2(R.string.mzw_cancel, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					shareCancelled.set(true);
					shareSaveFileDao.stopHTTP();
				}
			});
			if (!dialog.isShowing()) {
				dialog.show();
			}
		}

		@Override
		public void onError(int resultCode, Throwable ex, Object obj) {
			// Removes the back-key handler, so pressing back after a result no longer stops the
			// HTTP request.
			dialog.setCallBack(null);
			// A user cancel goes through stopHTTP and arrives here as an error; the flag decides
			// which message to show and is cleared once read.
			if (shareCancelled.get()) {
				shareCancelled.set(false);
				dialog.setInfo(R.string.mzw_dialog_cancle_upload_cancel_sucess);
				dialog.hideButton1();
				dialog.setButton2(R.string.mzw_dialog_back, new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			} else {
				// The code is looked up first in the client error table, then in the server table,
				// and finally a generic message is used. All three paths offer a retry.
				if (HttpError.httpErrorDict.containsKey(resultCode)) {
					dialog.setInfo(HttpError.httpErrorDict.get(resultCode));
					showRetryDialog(id);
				} else if (HttpError.httpServerErrorDict.containsKey(resultCode)) {
					dialog.setInfo(HttpError.httpServerErrorDict.get(resultCode));
					showRetryDialog(id);
				} else {
					dialog.setInfo(R.string.mzw_dialog_progress_share_error_unkonw_code);
					showRetryDialog(id);
				}
			}
		}

		@Override
		public void onCompleting(int len, List<Result> obj) {
		}

		@Override
		public void onComplete(int count, List<Result> list) {
			dialog.setCallBack(null);
			// Reads only the first result, so the list must hold at least one. Code 1 means
			// success; any other code shows the server's error message with a retry.
			Result result = list.get(0);
			if (result.getCode() == 1) {
				dialog.setInfo(R.string.mzw_dialog_share_sucess);
				dialog.hideButton1();
				dialog.setButton2(R.string.mzw_dialog_back,new OnClickListener() {
					@Override
					public void onClick(View v) {
						shareCancelled.set(false);
						dialog.dismiss();
					}
				});
				if(shareCallBack!=null){
					shareCallBack.onComplete();
				}
			} else {
				dialog.setInfo(result.getErrmsg());
				showRetryDialog(id);
			}
		}

		@Override
		public void onCancel() {
			// Clears the back-key callback and the cancel flag, then shows the cancel message with
			// a single back button.
			dialog.setCallBack(null);
			shareCancelled.set(false);
			dialog.setInfo(R.string.mzw_dialog_cancle_upload_cancel_sucess);
			dialog.hideButton1();
			dialog.setButton2(R.string.mzw_dialog_back, new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
		
	}
	
	/**
	 * Does nothing for an empty path. It deletes the file only if it exists and logs the path
	 * either way.
	 */
	private void deleteFile(SaveFile sf){
		if (!TextUtils.isEmpty(sf.getLocalPath())) {
			final File file = new File(sf.getLocalPath());
			if (file.exists()) {
				Log.i(TAG, "delete:" + file.getAbsolutePath());
				file.delete();

			} else {
				Log.i(TAG, "empty" + file.getAbsolutePath());
			}
		}
	}

	/**
	 * count is the number of progress callbacks whose position equals the total. Progress text is
	 * drawn only once count is non-zero.
	 */
	private class UpLoadListener implements DataListener {

		int count;
		private SaveFile saveFile;
		
		public UpLoadListener(SaveFile saveFile) {
			super();
			this.saveFile = saveFile;
		}

		@Override
		public void onPrepare() {
			Log.d(TAG, "UPLOAD - onPrepare");
			// Reset for each upload, so one upload's count does not carry into the next.
			count = 0;
			hideInputMethod();
			progressTv.setText(R.string.mzw_dialog_progress_upload_prepare);
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(0);
			progressBar.setMax(100);
			dialog.hideButton1();
			dialog.setButton2(R.string.mzw_cancel, new OnClickListener() {

				@Override
				public void onClick(View v) {
					// This cancel deletes the local file before stopping the HTTP request; onError
					// then deletes again, which does nothing once the file is gone.
					deleteFile(saveFile);
					uploadCancelled.set(true);
					uploadV2Dao.stopHTTP();

				}
			});
		}

		@Override
		public void onError(int resultCode, Throwable arg1, Object arg2) {
			Log.d(TAG, "UPLOAD - onError");
			progressBar.setVisibility(View.GONE);
			// The local backup file is deleted on every error, whether the user cancelled or the
			// request failed.
			deleteFile(saveFile);
			if (uploadCancelled.get()) {
				MobclickAgent.onEvent(context, "80002");
				progressTv.setText(R.string.mzw_cancel_sucess);
				dialog.hideButton1();
				dialog.setButton2(com.jaldara.libs.dao.R.string.mzw_dialog_userinfo_confirm,BackupDialogFactotry.this);
				Toast.makeText(context, R.string.mzw_cancel_sucess,Toast.LENGTH_SHORT).show();
				uploadCancelled.set(false);
			} else {
				if (HttpError.httpErrorDict.containsKey(resultCode)) {
					MobclickAgent.onEvent(context, "80004");
					progressTv.setText(HttpError.httpErrorDict.get(resultCode));
					dialog.hideButton1();
					dialog.setButton2(R.string.mzw_dialog_confirm,BackupDialogFactotry.this);
					uploadCancelled.set(false);
				} else if (HttpError.httpServerErrorDict.containsKey(resultCode)) {
					MobclickAgent.onEvent(context, "80003");
					progressTv.setText(HttpError.httpServerErrorDict.get(resultCode));
					dialog.hideButton1();
					dialog.setButton2(R.string.mzw_dialog_confirm,BackupDialogFactotry.this);
					// Unlike the client-error branch above, this branch and the next also clear
					// the back-key callback.
					dialog.setCallBack(null);
					uploadCancelled.set(false);
				} else {
					MobclickAgent.onEvent(context, "80005");
					progressTv.setText(context.getString(R.string.mzw_dialog_progress_upload_error_unkonw_code,resultCode));
					dialog.hideButton1();
					dialog.setButton2(R.string.mzw_dialog_confirm,BackupDialogFactotry.this);
					dialog.setCallBack(null);
					uploadCancelled.set(false);

				}
				
				if (!dialog.isShowing()) {
					dialog.show();
				}
			}
			
		}


		@Override
		public void onCompleting(Object arg0) {
			Log.d(TAG, "UPLOAD - onCompleting");
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onComplete(Object arg0) {
			// Expects the request's "datas" extra to be a List<UploadResult> and uses only its
			// first item; a different type throws ClassCastException.
			final UploadResult result = ((List<UploadResult>) ((ExecuteRequest) arg0).getOutExtends("datas")).get(0);
			progressBar.setVisibility(View.GONE);
			if (result.getCode()==1) {
				Log.d(TAG, "UPLOAD - onComplete" + result.getCode());
				MobclickAgent.onEvent(context, "80001");
				// On success the save file is filled from the server reply, stamped with the
				// current time and added to the download history, all before the callback is
				// notified, so the callback sees the complete record.
				saveFile.setType(-2);
				saveFile.setId(result.getId());
				saveFile.setUid(Integer.valueOf(result.getUid()));
				saveFile.setDownloadPath(result.getDownloadPath());
				saveFile.setBaiduUrl(result.getBaiduUrl());
				saveFile.setIcon(result.getIcon());
				saveFile.setSize(result.getSize());
				saveFile.setDateTimeMillis(System.currentTimeMillis());
				saveFile.setGameAppId(result.getGameAppid());
				saveFile.setGameId(result.getGameId());
				Session.getInstance().getmDownloadManager().addHistory(saveFile);
				progressTv.setText(R.string.mzw_dialog_complete_upload);
				dialog.showButton1();
				dialog.setButton1(R.string.mzw_dialog_share, new OnClickListener() {
					@Override
					public void onClick(View v) {
						MobclickAgent.onEvent(context, "80014");
						// The share uses the id the server just returned. Passing null makes
						// excuteShare attach a new ShareListener for that id.
						excuteShare(saveFile.getId(),null);
					}
				});
				dialog.showButton2();
				dialog.setButton2(R.string.mzw_dialog_confirm,BackupDialogFactotry.this);
				if (callBack!=null) {
					callBack.onUpLoadComplete(saveFile);
				}
				dialog.setCallBack(null);
			} else {
				MobclickAgent.onEvent(context, "80005");
				deleteFile(saveFile);
				progressTv.setText(result.getErrorMsg());
				dialog.hideButton1();
				dialog.showButton2();
				dialog.setButton2(R.string.mzw_dialog_cancel,BackupDialogFactotry.this);
				dialog.setCallBack(null);
			}
			// Shows the dialog in both outcomes, so the result appears even if the dialog was
			// hidden meanwhile.
			dialog.show();
			
		}

		@Override
		public void onCancel() {
			Log.d(TAG, "UPLOAD - onCancel");
			// Clears the flag so the next upload starts uncancelled.
			uploadCancelled.set(false);
			progressTv.setText(R.string.mzw_dialog_cancle_upload_cancel_sucess);
		}

		@Override
		public void onProgress(long pos, long total) {
			Log.d(TAG, "UPLOAD - onProgress:" + pos + ",len:" + total);
			// For example, calls of (0,100) and then (100,100) raise count to 1 on the second
			// call. From then on every callback, including later ones such as (20,200), updates
			// the text and the bar.
			if (pos==total) {
				count++;
			}
			if(count!=0){
				progressTv.setText(context.getString(R.string.mzw_dialog_progress_upload_loadding_num,Formatter.formatFileSize(context, pos),Formatter.formatFileSize(context, total)));
				progressBar.setProgress((int)pos);
				progressBar.setMax((int)total);
			}
			
		}

	}

	/**
	 * Starts from empty parameter and content maps; the DAO gets the save file, the user from
	 * loadUser, the data view and the listener.
	 */
	private UpLoadGameSaveV2Dao createUpLoadV2Dao(DataView dataView,SaveFile saveFile,DataListener dataListener) {
		HashMap<String, PostContent> postContents = new HashMap<String, PostContent>();
		HashMap<String, String> postParameters = new HashMap<String, String>();
		PostRequest postRequest = new PostRequest(
				"http://upload.savegame.example/api/sf_upload_2.php", postParameters, postContents);
		
		UpLoadGameSaveV2Dao dao = new UpLoadGameSaveV2Dao(saveFile, MzwAccountManager.getInstance().loadUser(context), dataView,postRequest);
		dao.setListener(dataListener);
		return dao;
	}

	/**
	 * Holds the SaveFile built in excuteBackup and whether an upload should follow once the backup
	 * succeeds.
	 */
	private class SimpleAsyncListener implements AsyncListener<SaveFile>{

		private boolean isupLoad = false;
		private SaveFile sf = null;
		
		public SimpleAsyncListener(SaveFile sf,boolean isupLoad){
			this.sf=sf;
			this.isupLoad=isupLoad;
		}
		@Override
		public void onStart() {
			hideInputMethod();
			progressTv.setText(R.string.mzw_dialog_progress_prepare);
			progressBar.setVisibility(View.VISIBLE);
    		progressBar.setProgress(0);
    		progressBar.setMax(100);
			dialog.hideButton1();
			dialog.setButton2(R.string.mzw_cancel,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							MobclickAgent.onEvent(context, "80015");
							ControllerFactory.getInstance().getSaveFileController().cancelBackup();
						}
					});
			// Back during a backup deletes sf's local file, if a path is set, and then cancels
			// through the controller.
			dialog.setCallBack(new CallBackforBackKey() {
				@Override
				public void extraOperate() {
					deleteFile(sf);
					MobclickAgent.onEvent(context, "80015");
					ControllerFactory.getInstance().getSaveFileController().cancelBackup();
				}
			});
			
		}

		@Override
		public void onLoading(AsyncBeanInfo infoBean) {
			// The float division keeps the fraction: 3 of 8 gives 0.375 × 100 = 37.5, cast to 37.
			// A count of 0 gives Infinity or NaN, which the int cast turns into Integer.MAX_VALUE
			// or 0.
			int percent = (int) (((float)infoBean.current/infoBean.count)*100);
			progressTv.setText(context.getString(R.string.mzw_dialog_progress_loading,percent,"%"));
			progressBar.setProgress((int)infoBean.current);
			progressBar.setMax((int)infoBean.count);
			
		}

		@Override
		public void onSuccess(SaveFile saveFile) {
			// Fires before any upload starts, so onBackupComplete is called even when an upload
			// follows.
			if(callBack!=null){
				callBack.onBackupComplete(saveFile);
			}
			try {
				// Blocks the calling thread for 200 ms. An interrupt is only printed, and the flow
				// goes on.
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// The upload dialog is set up first so that UpLoadListener's callbacks update the
			// upload progress view. Without an upload, the dialog just shows success with a close
			// button.
			if(isupLoad){
				progressTv.setText(R.string.mzw_backup_notice_prepare);
				showUpLoadProgress(-1,saveFile);
				excuteUpLoad(saveFile);
			}else{
				progressTv.setText(R.string.mzw_backup_notice_sucess);
				dialog.setTitle(R.string.mzw_dialog_backup_step3_2);
				dialog.hideButton1();
				dialog.setButton2(R.string.mzw_dialog_progress_complte, new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			}
			
		}

		@Override
		public void onFailure(AsyncBeanInfo infoBean) {
			// Shows the controller's failure message; the remaining button forwards to the
			// parent's onClick.
			progressTv.setText(infoBean.strMsg);
			dialog.hideButton1();
			dialog.showButton2();
			dialog.setButton2(R.string.mzw_dialog_cancel,BackupDialogFactotry.this);
			
		}

		@Override
		public void onInitConfig() {
			progressTv.setText(context.getString(R.string.mzw_dialog_progress_init_config));
		}

		@Override
		public void onCancel() {
			progressTv.setText(R.string.mzw_cancel_sucess);
			// Reuses a string from the dao library's resources for the confirm label.
			dialog.setButton2(com.jaldara.libs.dao.R.string.mzw_dialog_userinfo_confirm,BackupDialogFactotry.this);
			Toast.makeText(context, R.string.mzw_cancel_sucess,Toast.LENGTH_SHORT).show();
		}
	}
	
	private class RestoreAsyncListener implements AsyncListener<SaveFile>{

		SaveFile sf = null;
		
		public RestoreAsyncListener(SaveFile sf){
			this.sf=sf;
		}
		
		@Override
		public void onStart() {
			// Repeats the reset restore() already did, because retries from onFailure go through
			// here again.
			progressTv.setText(R.string.mzw_restore_notice);
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(0);
    		progressBar.setMax(100);
    		dialog.getmLayoutBottom().setVisibility(View.INVISIBLE);
		}

		@Override
		public void onLoading(AsyncBeanInfo infoBean) {
			// Uses the same percent formula as SimpleAsyncListener.onLoading and keeps the bottom
			// bar hidden while loading.
			int percent = (int) (((float)infoBean.current/infoBean.count)*100);
			progressTv.setText(context.getString(R.string.mzw_restore_notice_progress,percent,"%"));
    		progressBar.setProgress((int)infoBean.current);
    		progressBar.setMax((int)infoBean.count);
    		dialog.getmLayoutBottom().setVisibility(View.INVISIBLE);
		}

		@Override
		public void onSuccess(final SaveFile saveFile) {
			// Shows the bottom bar again, which restore() and onStart had hidden.
			dialog.getmLayoutBottom().setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			progressTv.setText(R.string.mzw_restore_notice_sucess);
			dialog.showButton1();
			dialog.showButton2();
			dialog.setButton1(R.string.mzw_restore_notice_sucess_open, new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog is dismissed before the game starts. If startApp throws, the
					// catch shows a toast and restoreCallBack is not notified.
					try {
						dialog.dismiss();
						GeneralUtils.startApp(context, saveFile.getPackagename());
						if(restoreCallBack!=null){
							restoreCallBack.onSucess();
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(context, R.string.mzw_restore_notice_open_error, Toast.LENGTH_SHORT).show();
					}
				}
			});
			dialog.setButton2(R.string.mzw_restore_notice_sucess_cancel, new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closing without opening the game still reports success to restoreCallBack.
					dialog.dismiss();
					if(restoreCallBack!=null){
						restoreCallBack.onSucess();
					}
				}
			});
		}

		@Override
		public void onFailure(AsyncBeanInfo infoBean) {
			Log.i(TAG, "restore onFailure");
			// Retries while the counter is 0, 1 or 2, so a restore is tried at most four times
			// (the first run plus three retries) before the toast and onFailture. restore() sets
			// the counter back to 0 for each restore it starts.
			if (restoreRetryCount<=2) {
				excuteRestore(sf);
				restoreRetryCount++;
			}else{
				Toast.makeText(context, infoBean.strMsg, Toast.LENGTH_SHORT).show();
				if(restoreCallBack!=null){
					restoreCallBack.onFailture();
				}
			}
		}

		@Override
		public void onInitConfig() {
			progressTv.setText(context.getString(R.string.mzw_dialog_progress_init_config));
		}

		@Override
		public void onCancel() {
		}
		
	}
	
	/**
	 * Hides the keyboard for the first focused field, checked in the order description, title,
	 * comment. If none of them has focus, nothing happens.
	 */
	private void hideInputMethod() {
		if (imm==null) {
			imm = (InputMethodManager)dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		
		if (descriptionEditText.isFocused()) {
			imm.hideSoftInputFromWindow(descriptionEditText.getWindowToken(), 0);
		}else if (titleEditText.isFocused()) {
			imm.hideSoftInputFromWindow(titleEditText.getWindowToken(), 0);
		}else if (commentEditText.isFocused()) {
			imm.hideSoftInputFromWindow(commentEditText.getWindowToken(), 0);
		}
	}
	
	/**
	 * onSucess fires from either success button; onFailture fires only after the retries in
	 * onFailure run out.
	 */
	public static interface RestoreCallBack{
		void onSucess();
		void onFailture();
	}
	
}
