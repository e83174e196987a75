/*
 * Process-wide download manager. start puts an item into downloads as WAIT, and runWaitItems
 * starts one Task thread per waiting item until running reaches limit. Each Task resolves the URL,
 * streams the file into downloadPath and, on success, moves the bean into history and saves it
 * through the DatabaseProvider. The downloads and history lists, the running map and status
 * changes are guarded by the instance monitor, while listener callbacks are queued on the main
 * looper through post. init must run before start, because checker, provider and limit are set
 * only there; stopping a task just flags it, and the thread notices at its next read or status
 * change and deletes its partial file.
 */
package com.jaldara.lib.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jaldara.lib.datainterface.databases.DatabaseProvider;
import com.jaldara.lib.datainterface.domain.Downloadable;
import com.jaldara.lib.drive.DriveUtils;
import com.jaldara.lib.manager.checker.CheckErrorStatus;
import com.jaldara.lib.manager.checker.DownloadChecker;
import com.jaldara.lib.manager.dir.DirType;
import com.jaldara.lib.manager.dir.DirectoryManager;
import com.jaldara.lib.manager.domain.DownloadOptions;
import com.jaldara.lib.manager.listener.DownloadWraperListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 下载列表（排队、连接、下载中、暂停、出错）与历史（已下载）分开保存，历史经 DatabaseProvider 存取。
 * 每个下载在自己的线程上经 HttpURLConnection 进行，同时最多 limit 个；通知都在主线程上发给监听。
 * 条目按 getKey 区分。
 */
public class DownloadManagerImpl implements DownloadManager {
	/** 下载前检查未通过，onError 的 type 为 CheckErrorStatus 的 ordinal */
	public static final int ERROR_CHECK = -6000;
	/** 网盘分享页中找不到文件地址 */
	public static final int ERROR_URL = -6001;
	/** 网络或读写出错，type 为非 200 的响应码或 0 */
	public static final int ERROR_NET = -6002;

	/**
	 * Message kinds for post, each selecting which listener method is called; DRIVE is handled by
	 * the default branch, which calls onDriveChanged.
	 */
	private static final int STATUS = 0, PROGRESS = 1, ERROR = 2, DATA = 3, URL_LOADED = 4, DRIVE = 5;

	/**
	 * Holds the single manager; release clears it, so the next getInstance call builds a fresh
	 * manager.
	 */
	private static DownloadManagerImpl instance;

	/**
	 * This is the Context passed to the first getInstance call; later calls ignore their argument.
	 */
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * The downloads list holds unfinished beans in the order they were added, and runWaitItems
	 * starts waiting items in that order; the history list is newest first, because toHistory
	 * inserts at index 0.
	 */
	private final List<ManagerBean> downloads = new ArrayList<ManagerBean>();
	private final List<ManagerBean> history = new ArrayList<ManagerBean>();
	/**
	 * Maps each bean to the Task currently downloading it. Its size is what runWaitItems compares
	 * with limit, and insertion order is what getRunningItem indexes.
	 */
	private final Map<ManagerBean, Task> running = new LinkedHashMap<ManagerBean, Task>();
	/**
	 * A copy-on-write list lets the main-thread loop in post iterate while other threads register
	 * or remove listeners.
	 */
	private final List<DownloadWraperListener> listeners = new CopyOnWriteArrayList<DownloadWraperListener>();
	private DatabaseProvider provider;
	private DownloadChecker checker;
	private boolean inited;
	private int limit;
	private long updateRate;
	/**
	 * Stamped onto each started item through setDownloaderVersion, and passed to onError as
	 * downloadVersion.
	 */
	private int version;
	private String downloadPath;

	private DownloadManagerImpl(Context context) {
		this.context = context;
	}

	public static synchronized DownloadManagerImpl getInstance(Context context) {
		if (instance == null) {
			instance = new DownloadManagerImpl(context);
		}
		return instance;
	}

	/**
	 * 读出历史；下载到 DirectoryManager 的 DOWNLOAD 目录（须已 init）
	 */
	@Override
	public synchronized void init(DatabaseProvider dp, DownloadChecker checker, DownloadOptions op) {
		this.provider = dp;
		this.checker = checker;
		this.limit = op.getLimit();
		this.updateRate = op.getUpdateRate();
		this.downloadPath = DirectoryManager.getInstance().getDir(DirType.DOWNLOAD).getAbsolutePath();
		history.clear();
		// Every stored record becomes a DOWNLOADED history bean; calling init again clears and
		// reloads history rather than adding to it.
		for (Object item : dp.queryAll()) {
			ManagerBean bean = new ManagerBean((Downloadable) item);
			bean.setStatus(DownloadStatus.DOWNLOADED);
			history.add(bean);
		}
		inited = true;
	}

	@Override
	public synchronized boolean isInited() {
		return inited;
	}

	/**
	 * 停下全部下载、去掉监听；之后 getInstance 给出新的管理器
	 */
	@Override
	public void release() {
		stopAll();
		listeners.clear();
		synchronized (this) {
			inited = false;
		}
		// Resets instance under the class lock, the same lock getInstance uses, and only while
		// instance is still this object.
		synchronized (DownloadManagerImpl.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	/**
	 * A linear scan that compares each item's getKey with equals and returns the first match, or
	 * null when none matches.
	 */
	private static ManagerBean find(List<ManagerBean> list, Object key) {
		for (ManagerBean bean : list) {
			if (bean.getItem().getKey().equals(key)) {
				return bean;
			}
		}
		return null;
	}

	@Override
	public synchronized boolean isExists(Downloadable item) {
		return isDownloadItem(item) || isHistoryItem(item);
	}

	@Override
	public synchronized boolean isDownloadItem(Downloadable item) {
		return getDownloadBean(item) != null;
	}

	@Override
	public synchronized boolean isHistoryItem(Downloadable item) {
		return getHistoryBean(item) != null;
	}

	@Override
	public synchronized int getRunningCount() {
		return running.size();
	}

	@Override
	public void registerWrapListener(DownloadWraperListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void unregisterWrapListener(DownloadWraperListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void unregisterAllListener() {
		listeners.clear();
	}

	@Override
	public void start(Downloadable item) {
		start(item, true);
	}

	/**
	 * force 为 true 时先经检查器检查，未通过的不进下载列表，只以 ERROR_CHECK 报给监听；
	 * 为 false 时不再检查（用户已确认，如移动网络下仍要下载）。已在排队或下载中的不再重复。
	 */
	@Override
	public void start(Downloadable item, boolean force) {
		ManagerBean bean;
		synchronized (this) {
			bean = getDownloadBean(item);
			// Items that are already queued or running are ignored; STOPED and ERROR beans fall
			// through and are restarted, reusing the same bean.
			if (bean != null && (running.containsKey(bean) || bean.getStatus() == DownloadStatus.WAIT)) {
				return;
			}
		}
		if (force) {
			// The check runs outside the lock, so other threads are not held up while the checker
			// runs.
			CheckErrorStatus err = checker.check(context, item, this);
			if (err != null) {
				// An item that is not yet listed is reported with a new bean that is never added
				// to downloads, so listeners still receive a bean.
				post(ERROR, bean != null ? bean : new ManagerBean(item), ERROR_CHECK, err.ordinal(), null, null);
				return;
			}
		}
		// Records whether the list grew, so that DATA is posted only for new beans.
		boolean added = bean == null;
		synchronized (this) {
			if (added) {
				bean = new ManagerBean(item);
				downloads.add(bean);
			}
			item.setDownloaderVersion(version);
			// Clearing an old ERROR_NET code takes the bean out of getNetErrorTask's results.
			bean.setErrorCode(0);
			bean.setStatus(DownloadStatus.WAIT);
		}
		notifyStatus(bean);
		if (added) {
			post(DATA, null, 0, 0, null, null);
		}
		// Depending on free slots, the item may start at once or stay WAIT until a running task
		// ends.
		runWaitItems();
	}

	/** 停下 bean 的下载线程并改为 status；在锁内调用 */
	private void halt(ManagerBean bean, DownloadStatus status) {
		// Removing the bean from running first frees the slot straight away; the Task thread only
		// sees the flag and ends on its own later.
		Task task = running.remove(bean);
		if (task != null) {
			task.cancelled = true;
		}
		bean.setStatus(status);
	}

	/**
	 * 停下并移出下载列表，已下载的部分删去
	 */
	@Override
	public void cancel(Downloadable item) {
		ManagerBean bean;
		synchronized (this) {
			bean = getDownloadBean(item);
			if (bean == null) {
				return;
			}
			// NULL marks the item as gone. Its Task, which finds done still false, deletes the
			// partial file when it exits.
			halt(bean, DownloadStatus.NULL);
			downloads.remove(bean);
		}
		notifyStatus(bean);
		post(DATA, null, 0, 0, null, null);
		runWaitItems();
	}

	@Override
	public void stop(Downloadable item) {
		ManagerBean bean;
		synchronized (this) {
			bean = getDownloadBean(item);
			if (bean == null) {
				return;
			}
			// The bean stays in downloads as STOPED and start can queue it again; its partial file
			// is deleted, so a restart downloads from zero.
			halt(bean, DownloadStatus.STOPED);
		}
		notifyStatus(bean);
		runWaitItems();
	}

	/**
	 * 排队和下载中的都改为暂停
	 */
	@Override
	public void stopAll() {
		List<ManagerBean> stopped = new ArrayList<ManagerBean>();
		synchronized (this) {
			for (ManagerBean bean : downloads) {
				// Only queued or running beans change; STOPED and ERROR beans are left as they are
				// and get no notification.
				if (running.containsKey(bean) || bean.getStatus() == DownloadStatus.WAIT) {
					halt(bean, DownloadStatus.STOPED);
					stopped.add(bean);
				}
			}
		}
		for (ManagerBean bean : stopped) {
			notifyStatus(bean);
		}
	}

	/**
	 * 把已在本地的条目（如刚上传的存档）记入历史并保存
	 */
	@Override
	public void addHistory(Downloadable item) {
		ManagerBean bean = new ManagerBean(item);
		synchronized (this) {
			toHistory(bean);
		}
		// provider is set only by init, so this needs init to have run.
		provider.save(item);
		post(DATA, null, 0, 0, null, null);
	}

	/** 记入历史，替换同 key 的旧条目；在锁内调用 */
	private void toHistory(ManagerBean bean) {
		bean.setStatus(DownloadStatus.DOWNLOADED);
		// When no entry has the key, find returns null and remove(null) leaves the list unchanged,
		// because history never holds null.
		history.remove(find(history, bean.getItem().getKey()));
		history.add(0, bean);
	}

	/**
	 * 从历史与存储中删去（文件留着）；bean 不在历史中时什么也不做
	 */
	@Override
	public void deleteHistory(ManagerBean item) {
		boolean removed;
		synchronized (this) {
			// Matching is by bean instance, since ManagerBean does not override equals; a bean
			// from getHistoryItem works, but a new bean with the same key does not.
			removed = history.remove(item);
		}
		if (removed) {
			provider.delete(item.getItem());
			post(DATA, null, 0, 0, null, null);
		}
	}

	@Override
	public synchronized boolean haveHistoryItem(String key) {
		return find(history, key) != null;
	}

	@Override
	public synchronized ManagerBean getHistoryItem(String key) {
		return find(history, key);
	}

	/** 下载列表与历史的条目总数 */
	@Override
	public synchronized int getCount() {
		return downloads.size() + history.size();
	}

	@Override
	public synchronized int getVersion() {
		return version;
	}

	@Override
	public synchronized void setVersion(int version) {
		this.version = version;
	}

	@Override
	public synchronized DownloadStatus getStatus(Downloadable item) {
		ManagerBean bean = getDownloadBean(item);
		if (bean != null) {
			return bean.getStatus();
		}
		// For an item that is not in downloads, membership in history alone decides between
		// DOWNLOADED and NULL.
		return isHistoryItem(item) ? DownloadStatus.DOWNLOADED : DownloadStatus.NULL;
	}

	@Override
	public synchronized int getHistoryCount() {
		return history.size();
	}

	@Override
	public synchronized int getDownloadCount() {
		return downloads.size();
	}

	@Override
	public synchronized ManagerBean getDownloadBean(Downloadable bean) {
		return find(downloads, bean.getKey());
	}

	@Override
	public synchronized ManagerBean getHistoryBean(Downloadable bean) {
		return find(history, bean.getKey());
	}

	@Override
	public synchronized ManagerBean getDownloadBeanByIndex(int index) {
		// The index must be below getDownloadCount(), or ArrayList throws.
		return downloads.get(index);
	}

	@Override
	public synchronized ManagerBean getHistoryBeanByIndex(int index) {
		return history.get(index);
	}

	@Override
	public synchronized ManagerBean getRunningItem(int i) {
		// Copies the keys in start order on every call, so i counts among the tasks that are
		// running now.
		return new ArrayList<ManagerBean>(running.keySet()).get(i);
	}

	/**
	 * 按下载列表的次序开始排队的条目，直到正在下载的达到 limit
	 */
	@Override
	public synchronized void runWaitItems() {
		// Walks downloads in order and stops once running reaches limit. For example, with limit 2
		// and three WAIT beans, the first two get threads and the third stays WAIT until a Task's
		// finally block calls this again. The monitor keeps two callers from starting the same
		// bean twice.
		for (ManagerBean bean : downloads) {
			if (running.size() >= limit) {
				break;
			}
			if (bean.getStatus() == DownloadStatus.WAIT && !running.containsKey(bean)) {
				Task task = new Task(bean);
				running.put(bean, task);
				new Thread(task, "download").start();
			}
		}
	}

	@Override
	public void changeLimit(int limit) {
		synchronized (this) {
			// Raising the limit starts more waiting items immediately; lowering it stops no
			// running task and only holds back new starts.
			this.limit = limit;
		}
		runWaitItems();
	}

	@Override
	public synchronized void setUpdateRate(long rate) {
		this.updateRate = rate;
	}

	@Override
	public synchronized void changeDownloadPath(String path) {
		this.downloadPath = path;
	}

	/**
	 * 因网络出错而停下的下载
	 */
	@Override
	public synchronized List<ManagerBean> getNetErrorTask() {
		List<ManagerBean> list = new ArrayList<ManagerBean>();
		for (ManagerBean bean : downloads) {
			// Only beans that failed with ERROR_NET are returned; ERROR_URL failures and check
			// failures are left out.
			if (bean.getStatus() == DownloadStatus.ERROR && bean.getErrorCode() == ERROR_NET) {
				list.add(bean);
			}
		}
		return list;
	}

	private void notifyStatus(ManagerBean bean) {
		post(STATUS, bean, bean.getStatus().ordinal(), 0, null, null);
	}

	private void post(final int what, final ManagerBean bean, final long arg1, final long arg2,
			final String speed, final String percent) {
		// The version is read when the message is posted, not when it is delivered.
		final int downloadVersion = getVersion();
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (DownloadWraperListener l : listeners) {
					switch (what) {
					case STATUS:
						l.onChangeStatus((int) arg1, bean);
						break;
					case PROGRESS:
						l.onProgress(bean, arg1, arg2, speed, percent);
						break;
					case ERROR:
						l.onError(downloadVersion, (int) arg1, (int) arg2, bean);
						break;
					case DATA:
						l.onDataChanged();
						break;
					case URL_LOADED:
						l.onUrlLoaded(bean);
						break;
					default:
						l.onDriveChanged(bean);
					}
				}
			}
		});
	}

	/**
	 * Uses 1024-based units with one decimal: 900 gives "900B", 1536 gives "1.5KB" and 5242880
	 * gives "5.0MB". Locale.US keeps the decimal point as a dot.
	 */
	private static String sizeText(long bytes) {
		if (bytes < 1024) {
			return bytes + "B";
		}
		if (bytes < 1024 * 1024) {
			return String.format(Locale.US, "%.1fKB", bytes / 1024f);
		}
		return String.format(Locale.US, "%.1fMB", bytes / (1024f * 1024f));
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Timeouts come out as IOException, which Task reports as ERROR_NET with type 0.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		return conn;
	}

	/**
	 * 一个条目的下载：解析网盘地址，下载到 下载目录/key+文件类型，完成后移入历史。
	 * 没有下完（暂停、取消、出错）时删去已下的部分。
	 */
	private class Task implements Runnable {
		private final ManagerBean bean;
		/**
		 * Set by halt under the manager lock but read without it in the read loop; volatile makes
		 * the change visible to the download thread.
		 */
		private volatile boolean cancelled;

		Task(ManagerBean bean) {
			this.bean = bean;
		}

		@Override
		public void run() {
			Downloadable item = bean.getItem();
			// downloadPath is read when the task starts, so changeDownloadPath affects only later
			// tasks. For example, key abc with file type .gpk is saved as downloadPath/abc.gpk.
			File file = new File(downloadPath, item.getKey() + item.getFileType());
			long begin = System.currentTimeMillis();
			boolean done = false;
			try {
				// Returns early when the bean was halted before its thread got this far.
				if (!moveTo(DownloadStatus.STARTING)) {
					return;
				}
				String url = item.needLoadUrl() ? loadUrl() : item.getDownloadPath();
				if (url == null) {
					fail(ERROR_URL, 0);
					return;
				}
				HttpURLConnection conn = open(url);
				int code = conn.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					conn.disconnect();
					fail(ERROR_NET, code);
					return;
				}
				// getContentLength gives -1 when the length is unknown. Only a positive length is
				// stored on the item, but len, even -1, is still passed on to progress.
				long len = conn.getContentLength();
				if (len > 0) {
					item.setContentlength(len);
				}
				// A second cancellation check, between getting the response and creating the file.
				if (!moveTo(DownloadStatus.STARTED)) {
					conn.disconnect();
					return;
				}
				file.getParentFile().mkdirs();
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(file);
				long got = 0;
				try {
					byte[] buf = new byte[8192];
					long last = begin, lastGot = 0;
					int n;
					// The flag is checked before each read, so a halt stops the loop after at most
					// one more buffer.
					while (!cancelled && (n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
						got += n;
						long now = System.currentTimeMillis();
						// Reports are throttled to one per updateRate ms, and speed is measured
						// since the last report. For example, 256000 bytes in 500 ms gives 512000
						// B/s, shown as "500.0KB/s".
						if (now - last >= updateRate) {
							progress(got, len, (got - lastGot) * 1000 / (now - last));
							last = now;
							lastGot = got;
						}
					}
				} finally {
					in.close();
					out.close();
					conn.disconnect();
				}
				// A halted task returns without finishing; the outer finally deletes the file
				// because done is still false.
				if (cancelled) {
					return;
				}
				// The final report uses the average speed over the whole task; Math.max(1, ...)
				// avoids dividing by zero when no millisecond has passed.
				progress(got, len, got * 1000 / Math.max(1, System.currentTimeMillis() - begin));
				item.setSavePath(file.getAbsolutePath());
				item.setDownloadUseTime(System.currentTimeMillis() - begin);
				// done becomes true only when finish has moved the bean into history; every other
				// path deletes the file.
				done = finish();
			} catch (IOException e) {
				e.printStackTrace();
				// fail does nothing if the task was halted, so a stopped download is not reported
				// as an error.
				fail(ERROR_NET, 0);
			} finally {
				if (!done) {
					file.delete();
				}
				synchronized (DownloadManagerImpl.this) {
					// Removes only its own entry: if the bean was halted and started again,
					// running already holds a newer Task for it, which must stay.
					if (running.get(bean) == this) {
						running.remove(bean);
					}
				}
				// Fills the freed slot with the next waiting item.
				runWaitItems();
			}
		}

		/** 依次试条目的网盘地址与 getDrives()，在分享页中找出文件地址 */
		private String loadUrl() throws IOException {
			Downloadable item = bean.getItem();
			// The item's drive URL is tried first, then each getDrives entry in order.
			List<String> pages = new ArrayList<String>();
			pages.add(item.getDriveUrl());
			if (item.getDrives() != null) {
				pages.addAll(Arrays.asList(item.getDrives()));
			}
			for (int i = 0; i < pages.size(); i++) {
				if (i > 0) {
					// Tells listeners that the previous share page gave no file URL.
					post(DRIVE, bean, 0, 0, null, null);
				}
				// DriveUtils picks a parser for the page address, and read supplies the page text.
				// An IOException on any page ends the lookup instead of moving to the next page.
				String url = DriveUtils.getDrive(pages.get(i)).parseUrl(read(pages.get(i)));
				if (url != null) {
					item.setRealurl(url);
					item.setDriveTime(System.currentTimeMillis());
					post(URL_LOADED, bean, 0, 0, null, null);
					return url;
				}
			}
			return null;
		}

		private String read(String url) throws IOException {
			HttpURLConnection conn = open(url);
			try {
				// HttpURLConnection throws here for HTTP error statuses, which reaches run as an
				// IOException and becomes ERROR_NET.
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
				in.close();
				return out.toString("UTF-8");
			} finally {
				conn.disconnect();
			}
		}

		private void progress(long got, long len, long speed) {
			// Integer percentage rounded down: got 512 with len 2048 gives "25%". The text is
			// empty when the length is unknown.
			String percent = len > 0 ? got * 100 / len + "%" : "";
			// The last values are stored on the bean so a view can show current progress before
			// the next callback arrives.
			bean.setPreviousProgress(got);
			bean.setPreviousLen(len);
			bean.setPreviousPercentText(percent);
			bean.setPreviousSizeText(len > 0 ? sizeText(got) + "/" + sizeText(len) : sizeText(got));
			post(PROGRESS, bean, got, len, sizeText(speed) + "/s", percent);
		}

		/**
		 * The status changes only if the task has not been halted, so a STOPED or NULL status set
		 * by halt is never overwritten with STARTING or STARTED.
		 */
		private boolean moveTo(DownloadStatus status) {
			synchronized (DownloadManagerImpl.this) {
				if (cancelled) {
					return false;
				}
				bean.setStatus(status);
			}
			notifyStatus(bean);
			return true;
		}

		private void fail(int code, int type) {
			synchronized (DownloadManagerImpl.this) {
				if (cancelled) {
					return;
				}
				bean.setStatus(DownloadStatus.ERROR);
				bean.setErrorCode(code);
			}
			post(ERROR, bean, code, type, null, null);
		}

		/** 移出下载列表、记入历史并保存；已被停下时返回 false */
		private boolean finish() {
			// The cancellation check and the move into history happen under one lock. After this
			// point the bean is gone from downloads, so stop and cancel can no longer find it.
			synchronized (DownloadManagerImpl.this) {
				if (cancelled) {
					return false;
				}
				downloads.remove(bean);
				toHistory(bean);
			}
			provider.save(bean.getItem());
			notifyStatus(bean);
			post(DATA, null, 0, 0, null, null);
			return true;
		}
	}
}
