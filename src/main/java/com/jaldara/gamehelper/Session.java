/*
 * Application-wide holder that initializes, once, the config, directories, UI helper, save-file
 * database, image loader, download manager, local DAO registry and analytics, feedback and update
 * agents, then returns them through getters. initSession must run before getInstance returns
 * anything but null. Later initSession calls keep the first context and return early once the
 * inited flag is set. The nested checker tells the download manager why a save-file download may
 * not start.
 */
package com.jaldara.gamehelper;

import android.content.Context;

import com.jaldara.gamehelper.config.OnLineConfig;
import com.jaldara.gamehelper.dao.PackageMemCache;
import com.jaldara.gamehelper.utils.OptionsUtil;
import com.jaldara.lib.common.utils.CommonUtil;
import com.jaldara.lib.common.utils.GeneralUtils;
import com.jaldara.lib.common.utils.ImageUtil;
import com.jaldara.lib.common.utils.UIUtil;
import com.jaldara.lib.config.ConfigConstants;
import com.jaldara.lib.config.MzwConfig;
import com.jaldara.lib.datainterface.dao.local.BrandLocalDao;
import com.jaldara.lib.datainterface.dao.local.LocalDaoManager;
import com.jaldara.lib.datainterface.databases.DatabaseProvider;
import com.jaldara.lib.datainterface.domain.Downloadable;
import com.jaldara.lib.manager.DownloadManager;
import com.jaldara.lib.manager.DownloadManagerImpl;
import com.jaldara.lib.manager.checker.CheckErrorStatus;
import com.jaldara.lib.manager.checker.DownloadChecker;
import com.jaldara.lib.manager.dir.DirectoryManager;
import com.jaldara.lib.savefile.domain.SaveFile;
import com.jaldara.libs.dao.R;
import com.jaldara.libs.db.SaveFileDatabaseHelper;
import com.jaldara.libs.db.provider.SaveFileProvider;
import com.jaldara.libs.dir.SaveFileDirectoryContext;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.libs.UmengAgentUtil;
import com.umeng.libs.UmengFeedBackUtil;
import com.umeng.libs.UmengUpdateUtil;

public class Session {
	private Context mContext;
	private DirectoryManager mDirectoryManager;
	private OnLineConfig mOnlineConfig;
	private ImageLoader mImageLoader;
	private boolean inited = false;
	private UIUtil mUiUtil;
	private DownloadManager mDownloadManager;
	private SaveFileDatabaseHelper mSaveFileDatabaseHelper;
	private PackageMemCache mPackageMemCache;
	

	private Session(Context cxt) {
		this.mContext = cxt;

	}

	/**
	 * Each library singleton gets its init call before its getInstance call. The flag is set only
	 * after the last step, so if any step throws, the next initSession runs the whole sequence
	 * again.
	 */
	private void init() {
		if (inited) {
			return;
		}
		try {
			// Loading the class by name runs its static initialization here; if the class is
			// missing, the trace is printed and setup continues.
			Class.forName("com.jaldara.lib.network.HttpManager");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		MzwConfig.getInstance().init(mContext, null);
		// The directory manager is rooted at the app's base path before getInstance is called, so
		// the instance fetched next uses that root.
		DirectoryManager.init(new SaveFileDirectoryContext(CommonUtil
				.getBasePath(mContext)));
		this.mDirectoryManager = DirectoryManager.getInstance();
		mDirectoryManager.createAll();
		UIUtil.initUIUtil(mContext);
		this.mUiUtil = UIUtil.getInstance();
		SaveFileDatabaseHelper.initDateBase(mContext);
		this.mSaveFileDatabaseHelper = SaveFileDatabaseHelper.getInstance();
		this.mPackageMemCache=new PackageMemCache();
		// mOnlineConfig: 读取服务器端配置
		this.mOnlineConfig = OnLineConfig.getInstance();
		// mImageLoad: 图片缓存
		this.mImageLoader = ImageUtil.setImageLoad(mContext, null);

		// mDownloadManager:
		mDownloadManager = DownloadManagerImpl.getInstance(mContext);
		DatabaseProvider<SaveFile> mDatabaseProvider = new SaveFileProvider();

		// The download manager is paired with the save-file provider, the checker below and the
		// default options; the rate and version settings are applied after this init.
		mDownloadManager.init(mDatabaseProvider,
				new SaveFileCheckerImp(), OptionsUtil.getDefaultOptions());

		mDownloadManager.setUpdateRate(200L);
		mDownloadManager.setVersion(6);

		// LocalDaoManager:
		LocalDaoManager
				.registerDao(R.raw.local_brands, BrandLocalDao.class);

		// Umeng:
		UmengAgentUtil.updateUmeng(mContext, true);
		UmengFeedBackUtil.updateFeedBack(mContext);
		UmengUpdateUtil.updateAPK(mContext, true);

		inited = true;
	}

	/**
	 * Runs checks before a download starts; a non-null status tells the manager why the item
	 * cannot proceed.
	 */
	private static class SaveFileCheckerImp implements DownloadChecker {

		@Override
		public CheckErrorStatus check(Context cxt, Downloadable item,
				DownloadManager manager) {

			// Null means "no problem", so any item that is not a SaveFile always passes.
			CheckErrorStatus err = null;

			if (item instanceof SaveFile) {
				SaveFile mSaveFile = (SaveFile) item;
				// Checks run in a fixed order and the first failure wins; for example, with no
				// network and no SD card the result is NETWORK_DISABLE.
				if (!checkNetworkEnable(cxt)) {
					err = CheckErrorStatus.NETWORK_DISABLE;
				} else if (!checkSDCardEnable(cxt)) {
					err = CheckErrorStatus.SDCARD_UNMOUNTED;
				} else if (!checkSDCardMemorySize(cxt, mSaveFile)) {
					err = CheckErrorStatus.SDCARD_UNENOUGH;
				} else if (!checkGPRS(cxt, mSaveFile)) {
					err = CheckErrorStatus.NETWORK_GPRS;
				}

			}
			return err;
		}

		/**
		 * 检查网络是否可用
		 * 
		 * @param context
		 */
		private static boolean checkNetworkEnable(Context context) {
			return GeneralUtils.isNetworkEnable(context);
		}

		/**
		 * 检测SD卡是否可用
		 * 
		 * @param context
		 */
		private static boolean checkSDCardEnable(Context context) {
			return GeneralUtils.isSDCardMouted();
		}

		/**
		 * 检查SD卡容量是否足够
		 * 
		 * @param context
		 * @param item
		 */
		private static boolean checkSDCardMemorySize(Context context,
				Downloadable item) {
			if (item instanceof SaveFile) {
				SaveFile mSaveFile = (SaveFile) item;
				// The comparison is strict, so a file exactly as large as the free space fails.
				return mSaveFile.getSize() < GeneralUtils
						.getAvailableExternalMemorySize();
			}
			return true;
		}

		/**
		 * 检查是否是GPRS 是否是WIFI
		 * 
		 * @param context
		 * @param item
		 */
		private static boolean checkGPRS(Context context, Downloadable item) {
			if (item instanceof SaveFile) {
				SaveFile mSaveFile = (SaveFile) item;
				// The cast unboxes the setting, so it must be stored as a Boolean.
				boolean setting_downloadOnWifi = (Boolean) MzwConfig
						.getInstance().getValue(
								ConfigConstants.SETTINGS_DOWNLOAD_ON_WIFI
										.getKey());
				if (setting_downloadOnWifi
						&& !GeneralUtils.isWifiEnable(context)) {
					// The block applies only when the Wi-Fi-only setting is on and Wi-Fi is off. A
					// size of 1*1024*1024 (1,048,576) or more fails, while 1,048,575 passes.
					if (mSaveFile.getSize() >= 1*1024 * 1024) {

						return false;
					}
				}
			}
			return true;
		}
	}

	/**
	 * Synchronized, so concurrent callers cannot create two sessions. The first context is kept,
	 * and later calls only rerun init.
	 */
	public static synchronized void initSession(Context cxt) {
		if (__instance == null) {
			__instance = new Session(cxt);
		}
		__instance.init();
	}

	private static Session __instance = null;

	/**
	 * Returns null until initSession has been called.
	 */
	public static synchronized Session getInstance() {
		return __instance;
	}

	public Context getmContext() {
		return mContext;
	}

	public DirectoryManager getmDirectoryManager() {
		return mDirectoryManager;
	}

	public OnLineConfig getmOnlineConfig() {
		return mOnlineConfig;
	}

	public ImageLoader getmImageLoader() {
		return mImageLoader;
	}

	public boolean isInited() {
		return inited;
	}

	/**
	 * Setting this to false makes the next initSession run the full setup again.
	 */
	public void setInited(boolean inited) {
		this.inited = inited;
	}

	public UIUtil getmUiUtil() {
		return mUiUtil;
	}

	public DownloadManager getmDownloadManager() {
		return mDownloadManager;
	}

	public SaveFileDatabaseHelper getmSaveFileDatabaseHelper() {
		return mSaveFileDatabaseHelper;
	}

	public PackageMemCache getmPackageMemCache() {
		return mPackageMemCache;
	}

	
}
