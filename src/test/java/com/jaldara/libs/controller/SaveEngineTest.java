package com.jaldara.libs.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import com.j256.ormlite.table.TableUtils;
import com.jaldara.lib.common.utils.CmdUtils;
import com.jaldara.lib.manager.dir.DirType;
import com.jaldara.lib.manager.dir.DirectoryManager;
import com.jaldara.lib.savefile.domain.SaveFile;
import com.jaldara.lib.savefile.model.SaveFileEncodelistener;
import com.jaldara.lib.savefile.options.ModelOptions;
import com.jaldara.libs.controller.impl.SaveFileControllerImp;
import com.jaldara.libs.controller.listeners.AsyncBeanInfo;
import com.jaldara.libs.controller.listeners.AsyncListener;
import com.jaldara.libs.dao.impl.SaveFileDaoImp;
import com.jaldara.libs.db.SaveFileDatabaseHelper;
import com.jaldara.libs.dir.SaveFileDirectoryContext;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The save engine: back up a game's data to a .gsv and restore it (jobs 9 and 10), its error paths,
 * and the local store.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveEngineTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private File prefs;
	private File slot;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		File data = tmp.newFolder("data");
		ModelOptions.getDefault().dataRoot = data.getPath();
		DirectoryManager.init(new SaveFileDirectoryContext(tmp.newFolder("base").getPath()));
		DirectoryManager.getInstance().createAll();
		SaveFileDatabaseHelper.initDateBase(app);
		// the helper is made once per process: empty its table for each test
		TableUtils.clearTable(SaveFileDatabaseHelper.getInstance().getConnectionSource(), SaveFile.class);
		prefs = write(new File(data, "com.game/shared_prefs/save.xml"), "level 3");
		slot = write(new File(Environment.getExternalStorageDirectory(), "Android/data/com.game/files/slot1"), "gold 10");
		PackageInfo info = new PackageInfo();
		info.packageName = "com.game";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = "com.game";
		info.applicationInfo.uid = (Integer) Files.getAttribute(data.toPath(), "unix:uid");
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	@Test
	public void backupThenRestoreBringsTheDataBack() throws Exception {
		SaveFileControllerImp controller = new SaveFileControllerImp();
		SaveFile sf = newSave();
		Recorder backup = new Recorder();
		controller.backupSaveFile(sf, backup);
		backup.await();
		assertEquals("start init success", backup.events.get(0) + " " + backup.events.get(1) + " " + backup.last());
		File gsv = new File(sf.getLocalPath());
		assertEquals(DirectoryManager.getInstance().getDir(DirType.USER), gsv.getParentFile());
		assertEquals(gsv.length(), sf.getSize());
		assertTrue(new File(sf.getIconCachePath()).isFile());
		assertEquals(1, new SaveFileDaoImp().queryBackup(new int[] { -3 }, "com.game").size());

		write(prefs, "level 1");
		slot.delete();
		Recorder restore = new Recorder();
		controller.restoreSaveFile(sf, restore);
		restore.await();
		assertEquals("success", restore.last());
		assertEquals("level 3", read(prefs));
		assertEquals("gold 10", read(slot));
	}

	@Test
	public void cancelStopsThePackAndLeavesNoFile() throws Exception {
		final SaveFileAIDLMiddleware engine = new SaveFileAIDLMiddleware(ModelOptions.getDefault(), app);
		final List<String> events = new ArrayList<String>();
		engine.pack(newSave(), new EncodeRecorder(events) {
			@Override
			public void onPacking(long tempCount, long count) {
				engine.cancel();
			}
		});
		assertEquals("cancel", events.get(events.size() - 1));
		assertEquals(0, DirectoryManager.getInstance().getDir(DirType.USER).list().length);
		assertTrue(new SaveFileDaoImp().queryAllBackup(false).isEmpty());
	}

	@Test
	public void packWithoutSuOrDataReportsItsCode() throws Exception {
		SaveFileAIDLMiddleware engine = new SaveFileAIDLMiddleware(ModelOptions.getDefault(), app);
		List<String> events = new ArrayList<String>();
		CmdUtils.su = "/nonexistent/su";
		try {
			engine.pack(newSave(), new EncodeRecorder(events));
		} finally {
			CmdUtils.su = "su";
		}
		SaveFile other = newSave();
		other.setPackageName("com.none");
		engine.pack(other, new EncodeRecorder(events));
		assertEquals("[error -1001, error -1003]", events.toString());
	}

	@Test
	public void deleteBackupRemovesRowAndFile() throws Exception {
		SaveFileControllerImp controller = new SaveFileControllerImp();
		SaveFile sf = newSave();
		Recorder backup = new Recorder();
		controller.backupSaveFile(sf, backup);
		backup.await();
		Recorder delete = new Recorder();
		controller.deleteBackup(sf, delete);
		delete.await();
		assertEquals("success", delete.last());
		assertFalse(new File(sf.getLocalPath()).exists());
		assertTrue(new SaveFileDaoImp().queryAllBackup(false).isEmpty());
	}

	@Test
	public void firstRunTakesInTheGsvFilesInTheFolders() throws Exception {
		SaveFileAIDLMiddleware engine = new SaveFileAIDLMiddleware(ModelOptions.getDefault(), app);
		SaveFile sf = newSave();
		engine.pack(sf, new EncodeRecorder(new ArrayList<String>()));
		File downloaded = new File(DirectoryManager.getInstance().getDir(DirType.DOWNLOAD), "d.gsv");
		new File(sf.getLocalPath()).renameTo(downloaded);
		new SaveFileDaoImp().deleteBackup(sf);
		assertTrue(new SaveFileDaoImp().queryAllBackup(false).isEmpty());
		List<SaveFile> all = new SaveFileDaoImp().queryAllBackup(true);
		assertEquals(1, all.size());
		assertEquals(downloaded.getAbsolutePath(), all.get(0).getLocalPath());
		assertEquals(-2, all.get(0).getType());
		assertEquals("关卡", all.get(0).getTitle());
	}

	private SaveFile newSave() {
		SaveFile sf = new SaveFile();
		sf.setPackageName("com.game");
		sf.setTitle("关卡");
		sf.setType(-3);
		return sf;
	}

	private static File write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	private static class EncodeRecorder implements SaveFileEncodelistener {
		final List<String> events;

		EncodeRecorder(List<String> events) {
			this.events = events;
		}

		public void onInitConfig() {
		}

		public void onPacking(long tempCount, long count) {
		}

		public void onComplete(SaveFile config) {
			events.add("complete");
		}

		public void onError(int code) {
			events.add("error " + code);
		}

		public void onCancel() {
			events.add("cancel");
		}
	}

	/** Records the controller's callbacks, which arrive on the main looper. */
	private static class Recorder implements AsyncListener<SaveFile> {
		final List<String> events = new ArrayList<String>();

		void await() throws InterruptedException {
			for (int i = 0; i < 500 && !(last().equals("success") || last().startsWith("failure")); i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}

		String last() {
			return events.get(events.size() - 1);
		}

		public void onStart() {
			events.add("start");
		}

		public void onInitConfig() {
			events.add("init");
		}

		public void onLoading(AsyncBeanInfo infoBean) {
			events.add("loading");
		}

		public void onSuccess(SaveFile t) {
			events.add("success");
		}

		public void onFailure(AsyncBeanInfo infoBean) {
			events.add("failure " + infoBean.strMsg);
		}

		public void onCancel() {
			events.add("cancel");
		}
	}
}
