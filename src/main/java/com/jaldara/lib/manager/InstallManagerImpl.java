/*
 * Runs package installs one at a time through a process-wide singleton. install and stop hand
 * small commands to a thread pool, and under a shared lock these move beans between a wait queue
 * and a running list. startNext promotes queued beans while fewer than LIMIT run, posting each to
 * the handler, where a NewInstallTask is built and executed. The task reports through the internal
 * ManagerListener, which updates the bean's status fields, holds a wake lock and reposts each
 * event by name to registered listeners on the handler thread. Success, error or cancel frees the
 * running slot and triggers the next start: directly in a non-main process, otherwise by starting
 * a service with an install action.
 */
package com.jaldara.lib.manager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.jaldara.lib.common.security.Base;
import com.jaldara.lib.common.security.SecurityUtils;
import com.jaldara.lib.config.ConfigConstants;
import com.jaldara.lib.config.MzwConfig;
import com.jaldara.lib.datainterface.domain.GameItem;
import com.jaldara.lib.gpk.domain.Mainifest;
import com.jaldara.lib.gpk.utils.FileUtils;
import com.jaldara.lib.gpk.utils.ParseUtils;
import com.jaldara.lib.manager.command.ListenerCommand;
import com.jaldara.lib.newgpk.NewInstallListener;
import com.jaldara.lib.newgpk.NewInstallTask;
import com.jaldara.lib.newgpk.NewZipUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InstallManagerImpl implements InstallManager {
	private static final String TAG = InstallManagerImpl.class.getSimpleName();
	private static InstallManagerImpl INSTANCE = null;
	/**
	 * With a limit of one, installs run strictly one after another; the six-thread pool only
	 * carries the short queue commands.
	 */
	private static final int LIMIT = 1;
	private List<NewInstallListener<ManagerBean>> listeners;
	private NewInstallListener<ManagerBean> installListener;
	private Context context;
	private ExecutorService executor;
	private Handler handler;
	/**
	 * Both collections are guarded by lock. InstallCommand only queues a bean found in neither,
	 * and startNext moves it from the queue to the running list, so a bean sits in at most one of
	 * them.
	 */
	private Queue<ManagerBean> waitTasks = null;
	private LinkedList<ManagerBean> runningTasks = null;
	private Object lock;
	private PowerManager powerManager;

	private InstallManagerImpl(Context context) {
		this.context = context;
		this.waitTasks = new LinkedList<ManagerBean>();
		this.runningTasks = new LinkedList<ManagerBean>();
		// new Handler() binds to the looper of the thread that first calls getInstance; install
		// work and listener callbacks are posted there.
		this.handler = new Handler();
		this.executor = Executors.newFixedThreadPool(6);
		this.lock = new Object();
		// task threads report while callers register and unregister
		this.listeners = new CopyOnWriteArrayList<NewInstallListener<ManagerBean>>();
		this.installListener = new ManagerListener();
		this.powerManager = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
	}

	/**
	 * Synchronized so concurrent first calls create a single instance; the context from the first
	 * call is the one kept and later contexts are ignored.
	 */
	public synchronized static InstallManagerImpl getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new InstallManagerImpl(context);
		}
		return INSTANCE;
	}

	@Override
	public void registerListener(NewInstallListener<ManagerBean> l) {
		// The contains check keeps one entry per listener, so each event reaches it once.
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}

	@Override
	public void unregisterListener(NewInstallListener<ManagerBean> l) {
		listeners.remove(l);
	}

	/**
	 * Returns at once; queuing happens on a pool thread, so the bean's status becomes WAIT only
	 * after this call returns.
	 */
	public void install(ManagerBean bean) {
		runSubThreadCommand(new InstallCommand(bean));
	}

	public void stop(ManagerBean bean) {
		runSubThreadCommand(new StopCommand(bean));
	}

	private void runMainThreadCommand(Runnable runnable) {
		this.handler.post(runnable);
	}

	private void runSubThreadCommand(Runnable runnable) {
		this.executor.execute(runnable);
	}

	private class StopCommand implements Runnable {
		private ManagerBean bean;

		public StopCommand(ManagerBean bean) {
			this.bean = bean;
		}

		@Override
		public void run() {
			// A running bean is asked to stop through its NewInstallTask and is left in
			// runningTasks here. A queued bean is removed and onCancel fires, which also starts
			// the next item. A bean in neither collection is ignored.
			synchronized (lock) {
				if (runningTasks.contains(bean)) {
					NewInstallTask installTask = bean.getInstallTask();
					if (installTask != null) {
						installTask.stop();
					}
				} else {
					if (waitTasks.contains(bean)) {
						waitTasks.remove(bean);
						installListener.onCancel(bean);
					}
				}
			}
		}
	}

	private class InstallCommand implements Runnable {
		private ManagerBean bean;

		public InstallCommand(ManagerBean bean) {
			this.bean = bean;
		}

		@Override
		public void run() {
			if (bean != null) {
				synchronized (lock) {
					// A bean already queued or running returns without notifying, so a repeated
					// install request does nothing.
					if (!runningTasks.contains(bean)
							&& !waitTasks.contains(bean)) {
						bean.setInstallStatus(InstallStatus.WAIT);
						waitTasks.offer(bean);
					} else {
						return;
					}
				}
				// Called with null, so no running slot is freed; it only triggers startNext or the
				// install service.
				notifyInstall(null);
			}
		}
	}

	private class ManagerListener implements NewInstallListener<ManagerBean> {
		/**
		 * Each listener gets its own ListenerCommand, given the method name and arguments and
		 * posted to the handler, so listeners run on the handler thread. A failure posting to one
		 * listener is logged and does not stop the rest.
		 */
		private void notifyListener(String method, Object... args) {
			for (NewInstallListener<ManagerBean> listener : listeners) {
				try {
					runMainThreadCommand(new ListenerCommand(listener, method,
							args));
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onSuccess(ManagerBean bean, Boolean silent) {
			// NULL marks the bean idle again; notifyInstall drops it from runningTasks before
			// listeners hear of success, freeing the slot for the next queued bean.
			bean.setInstallStatus(InstallStatus.NULL);
			notifyInstall(bean);
			notifyListener("onSuccess", bean, silent);
			try {
				// Releases the wake lock acquired in onPrepare; errors while releasing are only
				// logged.
				WakeLock wakeLock = bean.getWakeLock();
				if (wakeLock != null) {
					wakeLock.release();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError(Integer code, Throwable ex, ManagerBean bean) {
			bean.setInstallStatus(InstallStatus.ERROR);
			bean.setErrorCode(code);
			notifyInstall(bean);
			// Listeners always receive a non-null code and Throwable. A null code becomes 0 and a
			// null exception a plain Throwable, while a given exception becomes the cause of a new
			// Throwable.
			code = code == null ? 0 : code;
			ex = ex == null ? new Throwable("error") : new Throwable(ex);
			notifyListener("onError", code, ex, bean);
			try {
				WakeLock wakeLock = bean.getWakeLock();
				if (wakeLock != null) {
					wakeLock.release();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onProgress(Long progress, Long totalSize,
				Long currentItemSize, Long currentItemLoadedLength,
				ManagerBean bean) {
			bean.setInstallStatus(InstallStatus.UNPACKING);
			bean.setPreviousLen(totalSize);
			bean.setPreviousProgress(progress);
			StringBuffer sb = new StringBuffer();
			String sizeText = sb
					.append(Formatter.formatFileSize(context, progress))
					.append("/")
					.append(Formatter.formatFileSize(context, totalSize))
					.toString();
			// Divided in double to avoid integer division: 512 of 1024 bytes gives 0.5 * 100 = 50,
			// shown as "50%". Results above 100 show as "100%". With totalSize 0 and progress
			// above 0 the quotient is infinite, the cast yields Integer.MAX_VALUE and the text is
			// "100%"; 0 of 0 is NaN, which casts to 0.
			int percent = (int) (((double) progress / totalSize) * 100);
			String percentText = percent > 100 ? "100%" : (percent + "%");
			bean.setPreviousSizeText(sizeText);
			bean.setPreviousPercentText(percentText);
			notifyListener("onProgress", progress, totalSize, currentItemSize,
					currentItemLoadedLength, bean);
		}

		@Override
		public void verifyComplete(ManagerBean bean) {
			bean.setInstallStatus(InstallStatus.UNPACKING);
			notifyListener("verifyComplete", bean);
		}

		@Override
		public void onPrepare(Boolean silent, ManagerBean bean) {
			// Clears any error code left by an earlier failure. A save path ending in .apk is
			// marked INSTALLINGAPK, any other path starts as VERIFYING.
			bean.setErrorCode(0);
			if (bean.getItem().getSavePath().endsWith(".apk")) {
				bean.setInstallStatus(InstallStatus.INSTALLINGAPK);
			} else {
				bean.setInstallStatus(InstallStatus.VERIFYING);
			}
			notifyListener("onPrepare", silent, bean);
			try {
				// A SCREEN_DIM wake lock keeps the device awake during the install. It is stored
				// on the bean so onSuccess, onError or onCancel can release it.
				WakeLock wakeLock = powerManager.newWakeLock(
						PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
				bean.setWakeLock(wakeLock);
				wakeLock.acquire();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onCancel(ManagerBean bean) {
			bean.setInstallStatus(InstallStatus.NULL);
			// Also reached from StopCommand for a bean that was only queued; notifyInstall then
			// has nothing to remove but still starts the next queued item.
			notifyInstall(bean);
			notifyListener("onCancel", bean);
			try {
				WakeLock wakeLock = bean.getWakeLock();
				if (wakeLock != null) {
					wakeLock.release();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onLoadAttributes(ManagerBean bean, Mainifest mainifest,
				String apkPath) {
			notifyListener("onLoadAttributes", bean, mainifest, apkPath);
		}

		@Override
		public boolean continueProcess() {
			return true;
		}

		@Override
		public void onInstallApk(ManagerBean bean) {
			// onInstallApk sets the silent flag and onLaunchSystemInstall clears it, so the flag
			// shows which of the two came last.
			bean.setSilent(true);
			bean.setInstallStatus(InstallStatus.INSTALLINGAPK);
			notifyListener("onInstallApk", bean);
		}

		@Override
		public void notifyData() {
			notifyListener("notifyData");
		}

		@Override
		public void onLaunchSystemInstall(ManagerBean bean) {
			bean.setSilent(false);
			notifyListener("onLaunchSystemInstall", bean);
		}
	}

	private void notifyInstall(ManagerBean bean) {
		// Only the success, error and cancel callbacks pass a bean; removing it here is what frees
		// the single running slot.
		if (bean != null) {
			synchronized (lock) {
				runningTasks.remove(bean);
			}
		}
		// The main process, whose name equals the package name, starts a service with action
		// "<package>_install", limited to this package. Other processes start the next queued bean
		// themselves.
		String currentProcName = getProcessName();
		// 如果是主进程
		if (currentProcName.equals(context.getPackageName())) {
			String installAction = context.getPackageName()
					+ "_install";
			Intent intent = new Intent(installAction);
			intent.setPackage(context.getPackageName());
			context.startService(intent);
		} else {
			startNext();
		}
	}

	/**
	 * Scans the running app processes for this pid and returns null when it is not listed.
	 */
	private String getProcessName() {
		int pid = android.os.Process.myPid();
		ActivityManager mActivityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
				.getRunningAppProcesses()) {
			if (appProcess.pid == pid) {
				return appProcess.processName;
			}
		}
		return null;
	}

	@Override
	public boolean isWait(ManagerBean bean) {
		return bean.getInstallStatus() == InstallStatus.WAIT;
	}

	@Override
	public boolean isRunning(ManagerBean bean) {
		InstallStatus status = bean.getInstallStatus();
		// Every status other than WAIT, ERROR and NULL counts as running, including VERIFYING,
		// UNPACKING and INSTALLINGAPK.
		return status != InstallStatus.WAIT && status != InstallStatus.ERROR
				&& status != InstallStatus.NULL;
	}

	private class RunWaitItemsCommand implements Runnable {
		@Override
		public void run() {
			try {
				startNext();
			} catch (Throwable e) {
				e.printStackTrace();
			}

		}
	}

	private void startNext() {
		synchronized (lock) {
			// With LIMIT 1 this starts at most one bean. A polled bean already in runningTasks is
			// dropped from the queue, not requeued.
			while (runningTasks.size() < LIMIT) {
				ManagerBean startBean = waitTasks.poll();
				if (startBean == null) {
					break;
				} else {
					if (!runningTasks.contains(startBean)) {
						runningTasks.add(startBean);
						// InstallThread runs on the handler thread, not on the pool, so the task
						// is created and executed there.
						runMainThreadCommand(new InstallThread(startBean));
					}
				}
			}
		}
	}

	private class InstallThread implements Runnable {
		private ManagerBean bean;

		public InstallThread(ManagerBean bean) {
			this.bean = bean;
		}

		@Override
		public void run() {
			try {
				String id = bean.getItem().getPackagename();
				String savePath = bean.getItem().getSavePath();
				// Verification needs both the global GPK-verify setting and the bean's own flag: a
				// true setting with isVerify false gives false. A missing setting unboxes from
				// null and throws, which is reported as error 1006.
				boolean verify = (Boolean) MzwConfig.getInstance().getValue(
						ConfigConstants.SETTINGS_GPKVERIFY.getKey());
				verify = bean.isVerify() ? verify : false;
				boolean silentInstall = (Boolean) MzwConfig.getInstance()
						.getValue(
								ConfigConstants.SETTINGS_SILENTINSTALL.getKey());
				NewInstallTask task = new NewInstallTask(context, bean,
						savePath, verify, id, silentInstall);
				bean.setInstallTask(task);
				task.execute(installListener);
			} catch (Exception e) {
				e.printStackTrace();
				installListener.onError(1006, e, bean);
			}
		}
	}

	@Override
	public void notifyData() {
		installListener.notifyData();
	}

	@Override
	public int getRunningCount() {
		// Read without the lock, so the count can lag a concurrent change.
		return runningTasks.size();
	}

	@Override
	public Mainifest parseGPK(ManagerBean bean) {
		Mainifest mainifest = null;
		try {
			// Scratch space under external storage at android/data/<package>/gpk/, created if
			// absent.
			File tempDir = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/android/data/"
					+ context.getPackageName()
					+ "/gpk/");
			if (!tempDir.exists()) {
				tempDir.mkdirs();
			}
			// An item that is not a GameItem makes the cast throw, and the method returns null.
			GameItem item = (GameItem) bean.getItem();
			String savePath = item.getSavePath();
			File gpkFile = new File(savePath);
			// A missing package file yields null before any scratch folder is made.
			if (!gpkFile.exists()) {
				mainifest = null;
			} else {
				String name = bean.getItem().getPackagename();
				// Without a package name, the current time in milliseconds names the folder.
				if (TextUtils.isEmpty(name)) {
					name = String.valueOf(System.currentTimeMillis());
				}
				File tempFolder = new File(tempDir, name);
				// An existing folder of that name is passed to FileUtils.deleteFile; otherwise it
				// is created.
				if (tempFolder.exists()) {
					FileUtils.deleteFile(tempFolder);
				} else {
					tempFolder.mkdirs();
				}
				// Only the entries named mainifest.dat and icon.png are requested from the
				// package.
				NewZipUtils.zipToFile(gpkFile.getAbsolutePath(),
						tempFolder.getAbsolutePath(), "mainifest.dat");
				NewZipUtils.zipToFile(gpkFile.getAbsolutePath(),
						tempFolder.getAbsolutePath(), "icon.png");
				String mfPath = tempFolder.getAbsolutePath() + "/"
						+ "mainifest.dat";
				// The manifest is decoded with Base, decrypted with SecurityUtils, read as GBK
				// text and parsed as JSON, in that order.
				byte[] data = SecurityUtils.decrypt(Base
						.decode(FileUtils.readFile(mfPath)));
				String json = new String(data, "gbk");
				mainifest = ParseUtils.jsonTransMainifest(json);
				// App size is the length of the package file in bytes, not of any unpacked
				// content.
				long appSize = gpkFile.length();
				mainifest.setAppSize(appSize);
				// 图标解析
				String iconPath = tempFolder.getAbsolutePath() + "/"
						+ "icon.png";
				Bitmap bm = null;
				// An unreadable icon does not fail the call; the manifest is still returned.
				try {
					bm = BitmapFactory.decodeFile(iconPath);
					mainifest.setIcon(bm);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The extracted files and the folder are deleted afterwards; the results of
				// deletion are ignored.
				new File(iconPath).delete();
				new File(mfPath).delete();
				tempFolder.delete();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return mainifest;
	}

	@Override
	public void runWaitItems() {
		// Runs startNext on a pool thread, with failures logged, so the queue can restart without
		// a bean finishing.
		runSubThreadCommand(new RunWaitItemsCommand());
	}
}
