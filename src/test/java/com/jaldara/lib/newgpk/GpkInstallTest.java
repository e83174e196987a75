/*
 * Installs gpk archives and plain apks through InstallManagerImpl and NewInstallTask under
 * Robolectric. buildGpk writes a zip holding an encrypted manifest, the apk, an icon and 200 KB of
 * obb data; device sets the card state, the free space and the config. Through the manager,
 * install only queues the work: host plays the app, answering each started "<package>_install"
 * service with runWaitItems while idling the main looper. Calling installGpk directly returns a
 * code, which lets installRules check each rule in turn. The Events listener records callbacks as
 * text, and the tests compare them in order.
 */
package com.jaldara.lib.newgpk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.jaldara.lib.common.security.Base;
import com.jaldara.lib.common.security.SecurityUtils;
import com.jaldara.lib.common.utils.PreferencesUtils;
import com.jaldara.lib.config.ConfigConstants;
import com.jaldara.lib.config.MzwConfig;
import com.jaldara.lib.datainterface.domain.GameItem;
import com.jaldara.lib.gpk.domain.Mainifest;
import com.jaldara.lib.manager.InstallManagerImpl;
import com.jaldara.lib.manager.ManagerBean;
import com.jaldara.lib.mount.MountTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** 安装 gpk 与 apk(InstallManagerImpl、NewInstallTask) */
@RunWith(RobolectricTestRunner.class)
public class GpkInstallTest {
	public static final String PKG = "com.example.game";
	static final byte[] APK = "apk of the game".getBytes();

	/** 记下安装的每个回调 */
	public static class Events implements NewInstallListener<ManagerBean> {
		public final List<String> list = Collections.synchronizedList(new ArrayList<String>());
		public void onPrepare(Boolean silent, ManagerBean bean) { list.add("prepare"); }
		public void onLoadAttributes(ManagerBean bean, Mainifest mainifest, String apkPath) { list.add("attributes " + mainifest.getCopyPath()); }
		public boolean continueProcess() { return true; }
		public void verifyComplete(ManagerBean bean) { list.add("verified"); }
		public void onProgress(Long progress, Long total, Long itemSize, Long itemLoaded, ManagerBean bean) {
			// Logs only the final progress; equals is needed because these are Long objects, and
			// == would compare references for values above 127.
			if (progress.equals(total)) list.add("unpacked " + total);
		}
		public void onInstallApk(ManagerBean bean) { list.add("installApk"); }
		public void onLaunchSystemInstall(ManagerBean bean) { list.add("systemInstall"); }
		public void onSuccess(ManagerBean bean, Boolean silent) { list.add("success"); }
		public void onError(Integer code, Throwable ex, ManagerBean bean) { list.add("error " + code); }
		public void onCancel(ManagerBean bean) { list.add("cancel"); }
		public void notifyData() { }
	}

	/** 造一个 gpk：清单(copyPath、application.apk 的 md5)、apk、图标、Android/obb/PKG 下 200K 的数据 */
	public static File buildGpk(File dir, String name, boolean goodMd5) throws Exception {
		// BigInteger drops leading zeros, so %032x pads the hex digest back to 32 digits.
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(APK)));
		// copyPath is external storage's Android folder, so the zip entry Android/obb/PKG/main.obb
		// unpacks to the obb file the tests check.
		String json = "{\"copyPath\":\"" + Environment.getExternalStorageDirectory() + "/Android\",\"md5\":\""
				+ (goodMd5 ? md5 : "0") + "\"}";
		File gpk = new File(dir, name);
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(gpk));
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		// The manifest JSON is encoded as GBK, encrypted with SecurityUtils, and stored as
		// Base-encoded text.
		files.put("mainifest.dat", Base.encode(SecurityUtils.encrypt(json.getBytes("GBK"))).getBytes());
		files.put("application.apk", APK);
		files.put("icon.png", new byte[] { 1 });
		files.put("Android/obb/" + PKG + "/main.obb", new byte[200 * 1024]);
		// Entries come from a HashMap, so their order in the zip is not fixed.
		for (Map.Entry<String, byte[]> f : files.entrySet()) {
			zip.putNextEntry(new ZipEntry(f.getKey()));
			zip.write(f.getValue());
		}
		zip.close();
		return gpk;
	}

	public static ManagerBean bean(String savePath) {
		GameItem item = new GameItem();
		item.setPackagename(PKG);
		item.setSavePath(savePath);
		return new ManagerBean(item);
	}

	/** 设备：SD 卡已挂载，有 free 字节可用；设置项取缺省值并以 settings 覆盖 */
	public static void device(Application app, long free, Map<String, Object> settings) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Available blocks are free divided by BLOCK_SIZE, rounded down and cast to int; the
		// free-block count is 0.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 0, (int) (free / ShadowStatFs.BLOCK_SIZE));
		// A null map leaves every setting at its default.
		MzwConfig.getInstance().init(app, settings);
	}

	private Application app;
	private File dir;
	private File obb;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		device(app, 100 << 20, null);
		dir = app.getExternalFilesDir(null);
		obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + PKG + "/main.obb");
	}

	/** 宿主的一份：收到 "<包名>_install" 服务时调 runWaitItems，直到事件 last 到来 */
	private void host(InstallManagerImpl manager, Events events, String last) throws Exception {
		// Up to 500 rounds of 10 ms; each started service must carry the install action, and each
		// one is answered with runWaitItems; it returns without failing on timeout.
		for (int i = 0; i < 500 && !events.list.contains(last); i++) {
			Intent service;
			while ((service = shadowOf(app).getNextStartedService()) != null) {
				assertEquals(app.getPackageName() + "_install", service.getAction());
				manager.runWaitItems();
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void gpkUnpacksItsDataAndHandsTheApkToTheSystemInstaller() throws Exception {
		InstallManagerImpl manager = InstallManagerImpl.getInstance(app);
		Events events = new Events();
		manager.registerListener(events);
		// Registered twice, yet the assertions expect every event once, so a repeated registration
		// must not double the callbacks.
		manager.registerListener(events);

		manager.install(bean(new File(dir, "none.gpk").getPath()));
		host(manager, events, "error 1001");
		// After the first event, the only event for a missing gpk is error 1001.
		assertEquals(Collections.singletonList("error 1001"), events.list.subList(1, events.list.size()));

		// 排队中的停止：不经安装就取消
		events.list.clear();
		ManagerBean waiting = bean(buildGpk(dir, "w.gpk", true).getPath());
		manager.install(waiting);
		// Waits until the item is queued, stops it, then waits until it leaves the queue before
		// hosting.
		for (int i = 0; i < 100 && !manager.isWait(waiting); i++) Thread.sleep(10);
		manager.stop(waiting);
		for (int i = 0; i < 100 && manager.isWait(waiting); i++) Thread.sleep(10);
		host(manager, events, "cancel");
		assertEquals(Collections.singletonList("cancel"), events.list);
		assertFalse(obb.exists());

		events.list.clear();
		ManagerBean bean = bean(buildGpk(dir, "g.gpk", true).getPath());
		manager.install(bean);
		host(manager, events, "success");
		// 进度经 AsyncTask 再转一次主线程，晚于其后的回调
		assertTrue(events.list.remove("unpacked " + (200 << 10)));
		assertEquals("[prepare, attributes " + Environment.getExternalStorageDirectory()
				+ "/Android, verified, installApk, systemInstall, success]", events.list.toString());
		// The full 200 KB of data was unpacked to the obb path.
		assertEquals(200 << 10, obb.length());
		// The system installer is started with VIEW and the apk MIME type, and the apk it receives
		// sits alone in its folder.
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		File apk = new File(Uri.parse(installer.getDataString()).getPath());
		assertEquals(APK.length, apk.length());
		assertEquals("[application.apk]", java.util.Arrays.toString(apk.getParentFile().list()));
		assertEquals(0, manager.getRunningCount());
	}

	private void await(Events events, String last) throws Exception {
		for (int i = 0; i < 500 && !events.list.contains(last); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void aStopWhileRunningUnpacksNothingAndClearsTheScratchFolder() throws Exception {
		// An array, so that the anonymous listener can reach a task created after the listener.
		final NewInstallTask[] task = new NewInstallTask[1];
		Events events = new Events() {
			// Stopping from here, after the manifest is read, must skip verification and unpacking
			// and end in cancel.
			public void onLoadAttributes(ManagerBean bean, Mainifest mainifest, String apkPath) {
				task[0].stop();
			}
		};
		task[0] = new NewInstallTask(app, bean(buildGpk(dir, "g.gpk", true).getPath()), new File(dir, "g.gpk").getPath(),
				true, PKG, false);
		task[0].execute(events);
		await(events, "cancel");
		assertEquals("[prepare, cancel]", events.list.toString());
		// The scratch folder is deleted in the background, so it is polled before the check.
		File scratch = new File(Environment.getExternalStorageDirectory(), "android/data/" + app.getPackageName() + "/gpk/" + PKG);
		for (int i = 0; i < 100 && scratch.exists(); i++) Thread.sleep(10);
		assertFalse(scratch.exists());
		assertFalse(obb.exists());
		// A stopped task never launches the installer.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void installRules() throws Exception {
		String gpk = buildGpk(dir, "g.gpk", true).getPath();
		// 校验：清单的 md5 与 apk 不符
		Events events = new Events();
		String bad = buildGpk(dir, "bad.gpk", false).getPath();
		// With the fourth argument true, a manifest md5 that does not match gives 1008; with it
		// false, the same gpk installs and returns 1000.
		assertEquals(1008, new NewInstallTask(app, bean(bad), bad, true, PKG, false).installGpk(events));
		assertEquals(1000, new NewInstallTask(app, bean(bad), bad, false, PKG, false).installGpk(events));
		// The unchecked install unpacked the obb, so it is removed before the space test.
		obb.delete();
		// 空间：数据 200K，只剩 100K
		device(app, 100 << 10, null);
		// 200 KB of data against 100 KB free gives 1009, and nothing is unpacked.
		assertEquals(1009, new NewInstallTask(app, bean(gpk), gpk, true, PKG, false).installGpk(events));
		assertFalse(obb.exists());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// With the card unmounted the result is 1007.
		assertEquals(1007, new NewInstallTask(app, bean(gpk), gpk, true, PKG, false).installGpk(events));

		// 静默安装(有 su)：这里没有 pm，于是交给系统安装器
		device(app, 100 << 20, null);
		File apk = new File(dir, "game.apk");
		new FileOutputStream(apk).close();
		events.list.clear();
		// The last argument asks for a silent install; that fails here, so the apk still goes to
		// the system installer and the result is 1000.
		assertEquals(1000, new NewInstallTask(app, bean(apk.getPath()), apk.getPath(), true, PKG, true).installGpk(events));
		assertEquals("[prepare, installApk, systemInstall]", events.list.toString());
		assertEquals(Uri.fromFile(apk), shadowOf(app).getNextStartedActivity().getData());

		// 数据挂到外置卡：卡没挂上时不挂载，记下数据目录后照常安装(卡上的空间够)
		File card = new File(app.getCacheDir(), "card");
		// Internal free space is 0, but the external-mount setting is on, and the card has 1000
		// available blocks.
		device(app, 0, Collections.<String, Object>singletonMap(ConfigConstants.SETTINGS_EXTERNAL_MOUNT.getKey(), true));
		ShadowStatFs.registerStats(card, 1000, 0, 1000);
		assertEquals(1000, new NewInstallTask(MountTest.withCard(app, card), bean(gpk), gpk, true, PKG, false).installGpk(events));
		// The package's preference records the data size and the obb folder as JSON, and the data
		// is still unpacked to its usual path.
		assertEquals("{\"size\":" + (200 << 10) + ",\"paths\":[\"" + Environment.getExternalStorageDirectory() + "/Android/obb/"
				+ PKG + "/\"]}", PreferencesUtils.loadPrefString(app, PKG, null));
		assertTrue(obb.exists());
	}
}
