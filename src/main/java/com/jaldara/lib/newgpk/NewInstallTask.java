/*
 * Installs a game on a background thread, from either a plain .apk or a .gpk archive whose
 * manifest, app and data files are unpacked before the app is installed. doInBackground runs
 * installGpk, which returns a status code. onPostExecute treats 1000 as success, 2000 as cancel, 0
 * as no action and any other code as an error, and it clears the temporary unpack directory on a
 * separate thread. The listener given to execute receives the stage callbacks and the progress
 * passed through publish and onProgressUpdate. stop sets a flag that installGpk polls between
 * steps.
 */
package com.jaldara.lib.newgpk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import com.jaldara.lib.common.security.Base;
import com.jaldara.lib.common.security.SecurityUtils;
import com.jaldara.lib.common.utils.GeneralUtils;
import com.jaldara.lib.common.utils.PreferencesUtils;
import com.jaldara.lib.common.utils.RootUtils;
import com.jaldara.lib.config.ConfigConstants;
import com.jaldara.lib.config.MzwConfig;
import com.jaldara.lib.datainterface.domain.GameItem;
import com.jaldara.lib.gpk.domain.Mainifest;
import com.jaldara.lib.gpk.utils.FileUtils;
import com.jaldara.lib.gpk.utils.ParseUtils;
import com.jaldara.lib.gpk.utils.ShellUtils;
import com.jaldara.lib.manager.ManagerBean;
import com.jaldara.lib.mount.IMount;
import com.jaldara.lib.mount.Mount;

import java.io.File;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class NewInstallTask extends
		AsyncTask<NewInstallListener<ManagerBean>, Long, Integer> {

	private Context context;
	private ManagerBean bean;
	/**
	 * Cancel flag set by stop and read by the worker thread; it is atomic so the write is visible
	 * across threads.
	 */
	private AtomicBoolean stoped;
	private String gpkPath;
	private boolean verify;
	/**
	 * Asks for a root silent install; install clears it when that attempt fails, so onSuccess
	 * reports the fallback as not silent.
	 */
	private boolean silent;
	private NewInstallListener<ManagerBean> installListener;
	/**
	 * Holds the throwable caught by installGpk's outer handler and passes it to onError; it stays
	 * null for error codes returned without an exception.
	 */
	private Throwable ex;
	/**
	 * Unpack directory for a .gpk; it stays null on the .apk path, so DeleteThread then has
	 * nothing to remove.
	 */
	private File tempFile;
	private String packageName;

	// 标记是否采用系统默认安装方式，用于删除temp暂存目录
	private boolean launchSystemInstall;

	public NewInstallTask(Context context, ManagerBean bean,
			 String gpkPath, boolean verify,
			String packageName, boolean silent) {
		this.context = context;
		this.bean = bean;
		this.gpkPath = gpkPath;
		this.verify = verify;
		this.packageName = packageName;
		this.silent = silent;
		this.stoped = new AtomicBoolean(false);
	}

	@Override
	protected void onCancelled() {
	}

	@Override
	protected Integer doInBackground(NewInstallListener<ManagerBean>... params) {
		// Only the first listener passed to execute is used. It is stored so that onPostExecute
		// and onProgressUpdate, which run on the main thread, can reach it.
		installListener = params[0];
		return installGpk(installListener);
	}

	public boolean isStoped() {
		return stoped.get();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Integer result) {
		try {
			// A result of 0 means the listener stopped the flow in continueProcess, so nothing is
			// deleted and no callback fires.
			if (result == 0) {

			} else if (result == 1000) {
				// 如果不是系统安装器安装，那么需要删除gpk包的临时解压目录
				if (launchSystemInstall) {
					// The launched system installer still reads application.apk after this task
					// ends, so only the other unpacked files are removed.
					new DeleteThread(false).start();
				} else {
					new DeleteThread(true).start();
				}
				installListener.onSuccess(bean, silent);
			} else if (result == 2000) {
				// 安装取消
				new DeleteThread(true).start();
				installListener.onCancel(bean);
			} else {
				new DeleteThread(true).start();
				installListener.onError(result, ex, bean);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 判断本地签名和游戏gpk签名md5比较
	 * 
	 * @param gameSign
	 * @return
	 */
	private boolean isEquallySignature(String gameSign, String packageName) {
		// Returns true (no mismatch) when the package has no signature or no local signature could
		// be read, so only two non-empty MD5 strings that differ block the install.
		boolean isEqual = true;
		if (!TextUtils.isEmpty(gameSign)) {
			String localSignatureMD5 = getSignatureMD5(packageName);
			if (!TextUtils.isEmpty(localSignatureMD5)) {
				return localSignatureMD5.equals(gameSign);
			}
		}
		return isEqual;
	}

	private String getSignatureMD5(String packageName) {
		String res = "";
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo;
		try {
			// Reads the installed app's first signature. If the package is not installed, res
			// stays empty, which isEquallySignature treats as a match.
			packageInfo = pm.getPackageInfo(packageName,
					PackageManager.GET_SIGNATURES);
			res = SecurityUtils.getMd5(
					packageInfo.signatures[0].toCharsString(), "UTF-8");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return res;
	}

	/**
	 * 安装gpk
	 * 
	 * @param installListener
	 * @return
	 */
	@SuppressLint("NewApi")
	public int installGpk(NewInstallListener<ManagerBean> installListener) {
		try {
			// Reset on each run because defaultInstall sets it, and onPostExecute uses it to
			// decide whether the unpacked apk must be kept.
			launchSystemInstall = false;

			// 准备安装回调
			installListener.onPrepare(silent, bean);
			// SD卡是否挂载
			if (!Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				// 返回状态错误
				return 1007;
			} else {

				File file = null;

				GameItem item = (GameItem) bean.getItem();
				// 比较签名
				if (!isEquallySignature(item.getSignature(), packageName))
					return 1014;
				// 创建临时文件夹
				File tempDir = new File(Environment.getExternalStorageDirectory()
				// 根目录
						.getAbsolutePath() + "/android/data/"
						+ context.getPackageName() + "/gpk/");
				if (!tempDir.exists())
					tempDir.mkdirs();

				// 拿包名作为目录名称
				String id = bean.getItem().getPackagename();
				// The unpack directory and the data folder are both named by this id, for example
				// com.example.game; it falls back to the current millis when the item has no
				// package name.
				if (TextUtils.isEmpty(id)) {
					// 如果对象包名没有则获取当前系统时间戳作为文件名称
					id = String.valueOf(System.currentTimeMillis());
				}
				// 选择安装
				file = new File(gpkPath);
				// 判断文件是否存在
				if (!file.exists()) {
					// 文件不存在
					return 1001;
				} else {
					// A plain .apk skips unpacking, verification and data copying, and goes
					// straight to installation.
					if (gpkPath.endsWith(".apk")) {
						return installApk(file, installListener);
					} else {
						// 删除临时 文件夹
						tempFile = new File(tempDir, id);
						// Starts from an empty unpack directory so files from an earlier attempt
						// are not taken for this package's files.
						if (tempFile.exists()) {
							// 如果临时文件 已经存在
							FileUtils.deleteFile(tempFile);
						} else {
							// 如果不存在,直接创建
							tempFile.mkdirs();
						}

						// 先解压出 mainfest 文件
						NewZipUtils.zipToFile(
								file.getAbsolutePath(),
								tempFile.getAbsolutePath(), "mainifest.dat",
								NewInstallTask.this);
						// 判断是否取消了安装任务
						if (isStoped())
							return 2000;
						// 解压出 application 文件
						NewZipUtils.zipToFile(file.getAbsolutePath(),
								tempFile.getAbsolutePath(), "application.apk",
								NewInstallTask.this);
						// 判断是否取消了安装任务
						if (isStoped())
							return 2000;
						// 解压数据 文件夹 获取解压目录
						File mainifest = new File(tempFile.getAbsolutePath()
								+ "/mainifest.dat");
						// The manifest is stored encoded: it is Base-decoded, decrypted by
						// SecurityUtils, read as GBK text and then parsed into a Mainifest.
						byte[] maibytes = FileUtils.readFile(mainifest
								.getAbsolutePath());
						maibytes = SecurityUtils
								.decrypt(Base.decode(maibytes));
						Mainifest mainif = ParseUtils
								.jsonTransMainifest(new String(maibytes,
										"gbk"));
						String apkPath = tempFile.getAbsolutePath()
								+ "/application.apk";

						// The listener receives the manifest and the unpacked apk path before any
						// data is copied; if continueProcess returns false, the status is 0, which
						// onPostExecute ignores.
						installListener.onLoadAttributes(bean, mainif,
								apkPath);
						// 是否继续安装流程
						if (!installListener.continueProcess())
							return 0;
						// 计算数据包大小
						long dataSize = NewZipUtils.calcuteDataSize(file
								.getAbsolutePath());

						bean.setSize(dataSize);

						// When verify is set, any check result other than CHECK_OK is returned as
						// the status and reaches onError.
						if (verify) {
							// 校验
							int checkGpk = ParseUtils.checkGpk(context,
									mainif, file);
							if (checkGpk != ParseUtils.CHECK_OK)
								return checkGpk;
						}
						// 判断是否取消了安装任务
						if (isStoped())
							return 2000;
						installListener.verifyComplete(bean);
						// 获取数据文件存放目录 /Android/obb/ 下
						String datpath = mainif.getCopyPath().replace("\\", "/");// 路径位置


						// Example: copy path /sdcard/Android with an entry Android/obb/... and id
						// com.example.game gives /sdcard/Android/obb/com.example.game/. An empty
						// result leaves realDataPath equal to the copy path.
						String dataPachage =  getRealDataPath(gpkPath,id);
					    String realDataPath = datpath + dataPachage;
						
						//判断是否取消了安装任务
						if(isStoped()) 
							return 2000;
					
						MzwConfig defaultConfig = MzwConfig.getInstance();
						boolean externalMount =(Boolean) defaultConfig.getValue(ConfigConstants.SETTINGS_EXTERNAL_MOUNT.getKey());
						// The data path is bind-mounted only when an external card exists and the
						// external-mount setting is on; a JSON record of the size and paths used
						// is then saved under the package name.
						if(!TextUtils.isEmpty(GeneralUtils.getExternalSDCard(context))&&externalMount){
							
							IMount mount = new Mount();
							
							/** 判断是否是外置卡，如果是就进行外置卡绿色存储的处理 **/
							realDataPath = Mount.checkMountPath(realDataPath);
							String bindExPath = mount.runBind(context, bean.getItem().getPackagename(),realDataPath);
					

							// An empty bind result still records the intended path, then the
							// install fails with 1013.
							if(TextUtils.isEmpty(bindExPath)){
								PreferencesUtils.savePrefString(context, bean.getItem().getPackagename(),
										"{\"size\":" + dataSize
											+",\"paths\":[\"" + realDataPath +"\"]}");
												
								return 1013;
							}
							
							// The literal emptystr means the bind gave no extra path, so only
							// realDataPath is recorded; otherwise both paths are stored.
							if(bindExPath.equals("emptystr")){
								PreferencesUtils.savePrefString(context, bean.getItem().getPackagename(),
										"{\"size\":" + dataSize
											+",\"paths\":[\"" + realDataPath +"\"]}");
								
							}else{
								PreferencesUtils.savePrefString(context, bean.getItem().getPackagename(),
										"{\"size\":" + dataSize
											+",\"paths\":[\"" + realDataPath+"\",\""+bindExPath +"\"]}");
							}
							
						}
						// Cuts the path at its last slash, so /sdcard/Android/ becomes
						// /sdcard/Android. A path with no slash makes substring throw, which ends
						// in status 1006.
						datpath = datpath.substring(0, datpath.lastIndexOf("/"));
						// 计算空间大小
						if(!TextUtils.isEmpty(GeneralUtils.getExternalSDCard(context))&&externalMount){
							
							// The data size must be strictly less than the free space on the
							// target storage: the external card when mounting is active, otherwise
							// primary external storage. Equal sizes already fail with 1009.
							if (dataSize >= GeneralUtils.getExSdcardFreeSize(context))
								return 1009;
						}else if (dataSize >= GeneralUtils
								.getAvailableExternalMemorySize()) {
							return 1009;
						}
						

						// 解压数据包
						NewZipUtils.zipToDirectory(file.getAbsolutePath(),
								datpath, installListener, dataSize,
								NewInstallTask.this);
						// 判断是否取消了安装任务
						if (isStoped()) {
							// On cancel after copying, only the folder named by id is removed, and
							// only under an Android/data or Android/obb path; for example
							// /sdcard/Android/obb/com.example.game is removed.
							if (datpath.toLowerCase().contains("/android/data")
									|| datpath.toLowerCase().contains(
											"/android/obb")) {
								File dataFile = new File(datpath
										+ "/" + id);
								if (dataFile!=null && dataFile.exists())
									FileUtils.deleteFile(dataFile);
							}
							return 2000;
						}
						// A failing onInstallApk callback is only logged, so it cannot stop the
						// install.
						try {
							installListener.onInstallApk(bean);
						} catch (Exception e) {
							e.printStackTrace();
						}

						// 安装apk
						install(tempFile, id, installListener, context);
						// 删除临时 文件夹所有文件，但是不删除客户端apk
						if (tempFile.exists())
							FileUtils.deleteFileNotApk(tempFile);
						// Also reached when the system installer was only launched, so 1000 means
						// the installation has started, not that it has finished.
						return 1000;
					}
				}
			}
		} catch (Throwable e) {
			// Any throwable, including unpack, decrypt or cast failures, is stored in ex and
			// reported as 1006.
			e.printStackTrace();
			this.ex = e;
			return 1006;
		}

	}

	/**
	 * 解析压缩文件，遍历获取数据包名称
	 * 
	 * @param filePath
	 * @return
	 * @throws Throwable
	 */
	public static final String getRealDataPath(String filePath, String id) throws Throwable {

		// Returns the data-folder suffix for the first recognized entry, scanning entries in
		// archive order. An archive with no android/obb or android/data entry, or one that cannot
		// be read, gives an empty string.
		ZipFile zf = null;
		try {
			zf = new ZipFile(filePath);
			Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) zf.entries();
			String catalogue = "";
			ZipEntry ze = null;
			while (entries.hasMoreElements()) {
				ze = entries.nextElement();
				catalogue = ze.getName().replace("\\", "/"); // 将\\换成/
				
				// The fixed package files are skipped so that only data entries decide the folder.
				if(catalogue.equals("application.apk")||catalogue.equals("icon.png")||catalogue.equals("mainifest.dat")){
					
					continue;
				}
				// 解析文件夹
				String _catalogue = catalogue.toLowerCase();
				// The match ignores case: an entry Android/OBB/x.obb with id com.example.game
				// gives /obb/com.example.game/.
				if(_catalogue.startsWith("android/obb")){
					
					return "/obb/"+id+"/";
				}else if(_catalogue.startsWith("android/data")){
					
					// Entries for this one package map to its own name instead of id.
					if(_catalogue.contains("com.glu.android.gwallet")){
						return "/data/com.glu.android.gwallet/";
						
					}
					return "/data/"+id+"/";
				}
			}
		}catch (Throwable e) {
			
			e.printStackTrace();
		} finally {
			if (zf != null) {
				zf.close();
			}
		}
		
		return "";
	}

	/**
	 * 停止安装
	 */
	public void stop() {
		stoped.set(true);
	}

	/**
	 * 安装apk文件
	 * 
	 * @param file
	 * @param id
	 * @param installListener
	 * @param context
	 */
	private void install(File file, String id,
			NewInstallListener<ManagerBean> installListener, Context context) {
		File apkFile = new File(file.getAbsolutePath() + "/application.apk");
		// A silent install needs both root and the silent request; if the attempt fails, silent is
		// cleared and the system installer is launched instead.
		if (RootUtils.haveRoot() && silent) {
			// 先尝试静默安装，失败则使用系统安装器
			int rst = ShellUtils.installSilent(context,
					apkFile.getAbsolutePath(), packageName, true);
			if (rst != ShellUtils.INSTALL_OK) {
				silent = false;
				defaultInstall(installListener, apkFile, context);
			}
		} else {
			defaultInstall(installListener, apkFile, context);
		}
	}

	/**
	 * 安装apk
	 * 
	 * @param file
	 * @param listener
	 * @return
	 */
	private int installApk(File file,
			NewInstallListener<ManagerBean> listener) {
		try {

			// Uses the same root-then-fallback order as install. The listener receives
			// onInstallApk only on the silent path, and 1000 is returned whether the silent
			// install succeeded or the system installer was launched.
			if (RootUtils.haveRoot() && silent) {
				listener.onInstallApk(bean);
				// 先尝试静默安装，失败则使用系统安装器
				int rst = ShellUtils.installSilent(context,
						file.getAbsolutePath(), packageName, true);
				if (rst != ShellUtils.INSTALL_OK) {
					defaultInstall(listener, file, context);
				}
			} else {
				defaultInstall(listener, file, context);
			}
			return 1000;
		} catch (Throwable e) {

			e.printStackTrace();
			return 1006;
		}

	}

	/**
	 * 启动系统安装器安装
	 * 
	 * @param listener
	 * @param file
	 * @param context
	 */
	private void defaultInstall(NewInstallListener<ManagerBean> listener,
			File file, Context context) {
		// Setting this flag makes onPostExecute keep application.apk, which the installer activity
		// opens from the file URI after this task returns.
		launchSystemInstall = true;
		listener.onLaunchSystemInstall(bean);
		Intent intent = new Intent();
		// Required by Android when starting an activity from a context that may not be an
		// Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction("android.intent.action.VIEW");
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * Public wrapper around the protected publishProgress; the four values reach onProgressUpdate
	 * in this order and are passed on to the listener with the bean.
	 */
	public void publish(long progress, long totalSize, long currentItemSize, long currentItemLoadedLength) {
		publishProgress(progress, totalSize, currentItemSize, currentItemLoadedLength);
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		installListener.onProgress(values[0], values[1], values[2], values[3],
				bean);
	}

	/**
	 * Deletes the unpack directory off the main thread. A deleteApk of false keeps the unpacked
	 * apk for a launched system installer.
	 */
	private class DeleteThread extends Thread {
		private boolean deleteApk;

		public DeleteThread(boolean deleteApk) {
			this.deleteApk = deleteApk;
		}

		@Override
		public void run() {
			// Does nothing when tempFile is null, as on the .apk path, or when the directory is
			// already gone.
			if (tempFile != null && tempFile.exists())
				try {
					if (deleteApk)
						FileUtils.deleteFile(tempFile);
					else
						FileUtils.deleteFileNotApk(tempFile);
				} catch (Throwable e) {
					// Deletion errors are only logged, since the install result has already been
					// reported.
					e.printStackTrace();
				}
		}
	}

}
