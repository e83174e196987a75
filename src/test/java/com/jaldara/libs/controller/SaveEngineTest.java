/*
 * Exercises the save engine under Robolectric through three entry points. SaveFileControllerImp
 * handles backup, restore and delete with AsyncListener callbacks. SaveFileAIDLMiddleware.pack is
 * called directly for cancel and error codes. LocalSaveFileControllerImp lists stored rows and
 * reads a .gsv file. setUp points the data root and DirectoryManager at fresh temporary folders,
 * empties the SaveFile table, writes one game file under shared_prefs and one under external
 * storage, and installs com.game. Recorder and ListRecorder collect callbacks and pump the main
 * looper until a result arrives.
 */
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
import android.view.View;

import com.j256.ormlite.table.TableUtils;
import com.jaldara.lib.common.utils.CmdUtils;
import com.jaldara.lib.manager.dir.DirType;
import com.jaldara.lib.manager.dir.DirectoryManager;
import com.jaldara.lib.savefile.domain.SaveFile;
import com.jaldara.lib.savefile.model.SaveFileEncodelistener;
import com.jaldara.lib.savefile.options.ModelOptions;
import com.jaldara.lib.view.common.DataView;
import com.jaldara.libs.constans.BackupError;
import com.jaldara.libs.controller.impl.LocalSaveFileControllerImp;
import com.jaldara.libs.controller.impl.SaveFileControllerImp;
import com.jaldara.libs.controller.listeners.AsyncBeanInfo;
import com.jaldara.libs.controller.listeners.AsyncListener;
import com.jaldara.libs.controller.listeners.AsyncListener2;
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
import java.util.Collections;
import java.util.List;

/**
 * The save engine: back up a game's data to a .gsv and restore it, its error paths,
 * and the local store.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveEngineTest {

	/**
	 * Each test gets a new temporary folder that is deleted afterwards, so data and base folders
	 * never carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private File prefs;
	private File slot;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		File data = tmp.newFolder("data");
		// dataRoot is a field on the shared default options, so each test points it at its own
		// folder before anything reads it.
		ModelOptions.getDefault().dataRoot = data.getPath();
		DirectoryManager.init(new SaveFileDirectoryContext(tmp.newFolder("base").getPath()));
		// Folders are created before any test writes into or lists getDir(USER) or
		// getDir(DOWNLOAD).
		DirectoryManager.getInstance().createAll();
		SaveFileDatabaseHelper.initDateBase(app);
		// the helper is made once per process: empty its table for each test
		TableUtils.clearTable(SaveFileDatabaseHelper.getInstance().getConnectionSource(), SaveFile.class);
		// prefs and slot are the two game files a backup has to capture; restore is later checked
		// against "level 3" and "gold 10".
		prefs = write(new File(data, "com.game/shared_prefs/save.xml"), "level 3");
		slot = write(new File(Environment.getExternalStorageDirectory(), "Android/data/com.game/files/slot1"), "gold 10");
		PackageInfo info = new PackageInfo();
		info.packageName = "com.game";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = "com.game";
		// The uid comes from the data folder's unix owner, so the installed package and the files
		// under data share one owner.
		info.applicationInfo.uid = (Integer) Files.getAttribute(data.toPath(), "unix:uid");
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	@Test
	public void backupThenRestoreBringsTheDataBack() throws Exception {
		SaveFileControllerImp controller = new SaveFileControllerImp();
		SaveFile sf = newSave();
		Recorder backup = new Recorder();
		// The backup runs off the calling thread, and await pumps the main looper until success or
		// a failure arrives.
		controller.backupSaveFile(sf, backup);
		backup.await();
		// The first two events have to be start then init, and the last one success; any loading
		// events in between are left out of this check.
		assertEquals("start init success", backup.events.get(0) + " " + backup.events.get(1) + " " + backup.last());
		File gsv = new File(sf.getLocalPath());
		// The .gsv lands directly in the USER folder, and its byte length is what gets stored as
		// the size.
		assertEquals(DirectoryManager.getInstance().getDir(DirType.USER), gsv.getParentFile());
		assertEquals(gsv.length(), sf.getSize());
		assertTrue(new File(sf.getIconCachePath()).isFile());
		// Querying type -3 for com.game finds exactly the one row the backup wrote.
		assertEquals(1, new SaveFileDaoImp().queryBackup(new int[] { -3 }, "com.game").size());

		// prefs is overwritten and slot deleted, so restore has to both rewrite one file and
		// re-create the other.
		write(prefs, "level 1");
		slot.delete();
		Recorder restore = new Recorder();
		controller.restoreSaveFile(sf, restore);
		restore.await();
		assertEquals("success", restore.last());
		assertEquals("level 3", read(prefs));
		assertEquals("gold 10", read(slot));

		// again through the same controller: each run shows its progress as the first did
		Recorder again = new Recorder();
		controller.backupSaveFile(newSave(), again);
		again.await();
		// Equal loading counts show that a second run through the same controller reports progress
		// as often as the first did.
		assertEquals(Collections.frequency(backup.events, "loading"), Collections.frequency(again.events, "loading"));
		Recorder restoreAgain = new Recorder();
		controller.restoreSaveFile(sf, restoreAgain);
		restoreAgain.await();
		assertEquals(Collections.frequency(restore.events, "loading"), Collections.frequency(restoreAgain.events, "loading"));
	}

	@Test
	public void cancelStopsThePackAndLeavesNoFile() throws Exception {
		// pack is called directly, and the assertions right after it, with no await, show it
		// returns only once its listener calls have run.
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
		// CmdUtils.su is a static path. Pointing it at a missing file makes this pack fail, and
		// finally puts "su" back so later tests are unaffected.
		CmdUtils.su = "/nonexistent/su";
		try {
			engine.pack(newSave(), new EncodeRecorder(events));
		} finally {
			CmdUtils.su = "su";
		}
		SaveFile other = newSave();
		// com.none is not the package installed in setUp. The expected list holds -1001 from the
		// first pack and -1003 from this one, in call order.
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
		// The row is deleted and the file moved into DOWNLOAD, so only the file remains.
		new File(sf.getLocalPath()).renameTo(downloaded);
		new SaveFileDaoImp().deleteBackup(sf);
		// With false the query finds nothing. With true it also takes in the moved file, reporting
		// its new path, type -2 and the title stored inside the file.
		assertTrue(new SaveFileDaoImp().queryAllBackup(false).isEmpty());
		List<SaveFile> all = new SaveFileDaoImp().queryAllBackup(true);
		assertEquals(1, all.size());
		assertEquals(downloaded.getAbsolutePath(), all.get(0).getLocalPath());
		assertEquals(-2, all.get(0).getType());
		assertEquals("关卡", all.get(0).getTitle());
	}

	@Test
	public void readGsvGivesTheSaveInTheFile() throws Exception {
		SaveFile sf = newSave();
		new SaveFileAIDLMiddleware(ModelOptions.getDefault(), app).pack(sf, new EncodeRecorder(new ArrayList<String>()));
		ListRecorder good = new ListRecorder();
		ListRecorder bad = new ListRecorder();
		LocalSaveFileControllerImp controller = new LocalSaveFileControllerImp();
		// The listener is swapped between the two reads, and each read is awaited before the next,
		// so each result reaches its own recorder.
		controller.setmListener2(good);
		controller.readGsv(new File(sf.getLocalPath()), DirType.DOWNLOAD);
		good.await();
		controller.setmListener2(bad);
		// An empty new file gets the message errorDict holds for zipError.
		controller.readGsv(tmp.newFile("broken.gsv"), DirType.USER);
		bad.await();
		SaveFile back = good.list.get(0);
		assertEquals(sf.getLocalPath(), back.getLocalPath());
		assertEquals(sf.getMd5(), back.getMd5());
		assertEquals("关卡", back.getTitle());
		// Read from a file passed with DirType.DOWNLOAD, the save comes back as type -2 although
		// it was packed as -3.
		assertEquals(-2, back.getType());
		assertEquals(BackupError.errorDict.get(BackupError.zipError), bad.failure);
	}

	@Test
	public void listsTheSavesOfTheTypesAndPackageAsked() throws Exception {
		// Three rows: md5 1 has type -3 for com.game, 2 has type -2 for com.game, and 3 has type
		// -3 for com.other.
		store("1", "com.game", -3);
		store("2", "com.game", -2);
		store("3", "com.other", -3);
		DataView dataView = new DataView(app);
		View empty = new View(app);
		View content = new View(app);
		empty.setId(1);
		content.setId(2);
		dataView.addView(empty);
		dataView.addView(content);
		// The DataView is told which child ids mean empty and content, so the controller can
		// switch between them by result.
		dataView.setEmptyid(1);
		dataView.setDataId(2);
		// Type -3 with com.game matches only row 1, and the content child is shown.
		assertEquals("[1]", list(dataView, new int[] { -3 }, "com.game"));
		assertEquals(View.VISIBLE, content.getVisibility());
		// A null package matches rows of both packages, so types -2 and -3 give all three rows.
		assertEquals("[1, 2, 3]", list(dataView, new int[] { -2, -3 }, null));
		// No row has type -5, so the list is empty and the empty child replaces the content.
		assertEquals("[]", list(dataView, new int[] { -5 }, null));
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(View.GONE, content.getVisibility());
	}

	/**
	 * Writes a row straight through the DAO without packing, so no .gsv file exists for it.
	 */
	private void store(String md5, String pkg, int type) throws Exception {
		SaveFile sf = newSave();
		sf.setMd5(md5);
		sf.setPackageName(pkg);
		sf.setType(type);
		new SaveFileDaoImp().saveBackup(sf);
	}

	/**
	 * Configures a fresh controller, runs excute, waits for onSuccess and returns the md5s sorted,
	 * so the order rows come back in does not matter.
	 */
	private String list(DataView dataView, int[] types, String pkg) throws Exception {
		LocalSaveFileControllerImp controller = new LocalSaveFileControllerImp();
		ListRecorder recorder = new ListRecorder();
		controller.setDataView(dataView);
		controller.setType(types);
		controller.setPackageName(pkg);
		controller.setmListener2(recorder);
		controller.excute();
		recorder.await();
		List<String> md5s = new ArrayList<String>();
		for (SaveFile sf : recorder.list) {
			md5s.add(sf.getMd5());
		}
		Collections.sort(md5s);
		return md5s.toString();
	}

	/**
	 * Every save starts as com.game with title 关卡 and type -3, and tests change fields on the
	 * returned object.
	 */
	private SaveFile newSave() {
		SaveFile sf = new SaveFile();
		sf.setPackageName("com.game");
		sf.setTitle("关卡");
		sf.setType(-3);
		return sf;
	}

	private static File write(File f, String text) throws Exception {
		// Parent folders come first because the game paths are nested several levels deep.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/**
	 * Records only complete, errors with their code, and cancel; onPacking stays empty so the
	 * cancel test can override it.
	 */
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
			// Up to 500 rounds of 10 ms, ending early on success or any failure. last() throws on
			// an empty list, so some callback has to be recorded before await is called.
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
			// The failure message is kept in the event, so a failed comparison shows why the run
			// failed.
			events.add("failure " + infoBean.strMsg);
		}

		public void onCancel() {
			events.add("cancel");
		}
	}

	private static class ListRecorder implements AsyncListener2<SaveFile> {
		List<SaveFile> list;
		String failure;

		void await() throws InterruptedException {
			// Stops as soon as either onSuccess or onFailure has set its field, after at most 500
			// rounds of 10 ms.
			for (int i = 0; i < 500 && list == null && failure == null; i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}

		public void onStart() {
		}

		public void onSuccess(List<SaveFile> t) {
			list = t;
		}

		public void onFailure(AsyncBeanInfo infoBean) {
			failure = infoBean.strMsg;
		}

		public void onCancel() {
		}
	}
}
