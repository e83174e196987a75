/*
 * Tests downloading a shared save from a game's list and the checks before a download. It also
 * covers restoring the save into the game's data on "use", the checks before that unpack, a .gsv
 * opened from a file link, and the PC link screen. Each test gets its own package name and its own
 * data, base and download folders in the temporary folder. The data folder stands in for the
 * phone's data root, so a restore can be checked by reading the game's save.xml. Saves are shared
 * through BrowseTest's helpers before the list opens.
 */
package com.jaldara.gamehelper.activity;

import static com.jaldara.gamehelper.activity.BrowseTest.dialog;
import static com.jaldara.gamehelper.activity.BrowseTest.gsv;
import static com.jaldara.gamehelper.activity.BrowseTest.install;
import static com.jaldara.gamehelper.activity.BrowseTest.list;
import static com.jaldara.gamehelper.activity.BrowseTest.open;
import static com.jaldara.gamehelper.activity.BrowseTest.share;
import static com.jaldara.gamehelper.activity.BrowseTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.arhglnvg.tjrgzdhejb.wdwdrj.R;
import com.jaldara.lib.config.MzwConfig;
import com.jaldara.gamehelper.Session;
import com.jaldara.lib.manager.dir.DirType;
import com.jaldara.lib.manager.dir.DirectoryManager;
import com.jaldara.libs.dir.SaveFileDirectoryContext;
import com.jaldara.lib.savefile.options.ModelOptions;
import com.jaldara.libs.ServerStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Download a save from a list (and the checks before it), restore it on "use"
 * (and the checks before the unpack), a .gsv file opened by another app, the PC link.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadRestoreTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set fresh per test from nanoTime, so the game's list on the server holds only this test's
	 * save.
	 */
	private String pkg;
	/**
	 * The game's save file under the data root, the file a restore writes from the .gsv's
	 * shared_prefs/save.xml entry.
	 */
	private File prefs;
	/**
	 * The owner uid of the data folder, given to install() as the game's uid.
	 */
	private int uid;

	@Before
	public void setUp() throws Exception {
		pkg = "com.game" + System.nanoTime();
		File data = tmp.newFolder("data");
		// Points the restore at the temporary data folder in place of the phone's data root.
		ModelOptions.getDefault().dataRoot = data.getPath();
		// the app's folders in this test's own place (an earlier test's may be gone)
		Session.initSession(RuntimeEnvironment.getApplication());
		// The directory manager and the download path are set again each test, since a folder from
		// an earlier test may have been deleted with its temporary folder.
		DirectoryManager.init(new SaveFileDirectoryContext(tmp.newFolder("base").getPath()));
		DirectoryManager.getInstance().createAll();
		Session.getInstance().getmDownloadManager().changeDownloadPath(DirectoryManager.getInstance().getDir(DirType.DOWNLOAD).getPath());
		prefs = new File(data, pkg + "/shared_prefs/save.xml");
		// Reads the folder owner's uid through the unix file attributes; this needs a file system
		// that supports them.
		uid = (Integer) Files.getAttribute(data.toPath(), "unix:uid");
	}

	@Test
	public void downloadFromAListThenItIsInTheHistory() throws Exception {
		byte[] gsv = gsv(pkg, 3, "level 9");
		TextView operate = downloadable(gsv);
		download(operate, operate);
		boolean saved = false;
		// Download file names are not fixed, so any file with exactly the shared bytes counts.
		for (File f : DirectoryManager.getInstance().getDir(DirType.DOWNLOAD).listFiles()) {
			saved |= Arrays.equals(gsv, Files.readAllBytes(f.toPath()));
		}
		assertTrue(saved);
		// Opening the game's list again shows the save as downloaded.
		assertEquals(operate.getContext().getString(R.string.savefile_downloaded), operate(open("mzw://gsvsearch?packagename=" + pkg)).getText().toString());
	}

	@Test
	public void eachDownloadCheckIsShown() throws Exception {
		// A 1 MiB save, large enough to need the room check below.
		TextView operate = downloadable(new byte[1 << 20]);
		Context context = operate.getContext();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Checks come in order: no network, then card removed, then too little room, then mobile
		// data with wifi-only set. Each step fixes the one before so the next check is reached.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertTrue(check(operate).startsWith(context.getString(R.string.mzw_warn_network_disable_title)));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertTrue(check(operate).startsWith(context.getString(R.string.mzw_warn_sdcard_invaliable_title)));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Stats are 100 blocks with 1 free and 1 available, so the card has too little room for
		// the save.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 1, 1);
		assertTrue(check(operate).startsWith(context.getString(R.string.mzw_warn_sdcard_greater_title)));
		phoneWithCard();
		Map<String, Object> wifiOnly = new HashMap<String, Object>();
		wifiOnly.put("settings_download_on_wifi", true);
		// Turns on download over wifi only, so the mobile network set above brings the data
		// warning.
		MzwConfig.getInstance().init(context, wifiOnly);
		try {
			operate.performClick();
			ServerStandIn.await(BrowseTest.done(false));
			assertTrue(dialog().startsWith(context.getString(R.string.mzw_warn_network_gprs_title)));
			// the user downloads all the same
			download(ShadowDialog.getLatestDialog().findViewById(com.jaldara.lib.R.id.button1), operate);
		} finally {
			// Resets the config in finally so the wifi-only setting does not reach other tests,
			// even on failure.
			MzwConfig.getInstance().init(context, null);
		}
	}

	@Test
	public void useRestoresTheDownloadedSaveIntoTheGame() throws Exception {
		install(pkg, 3, uid);
		// The game already has a different save, so the restore must overwrite it with "level 9".
		write(prefs, "level 1");
		TextView operate = downloadable(gsv(pkg, 3, "level 9"));
		download(operate, operate);
		// After the download the same button restores the save.
		operate.performClick();
		restored();
	}

	@Test
	public void restoreChecksInTheirOrder() throws Exception {
		TextView operate = downloadable(gsv(pkg, 3, "level 9"));
		download(operate, operate);
		Context context = operate.getContext();
		operate.performClick();
		// The game is not installed yet; button 2 closes the dialog.
		assertTrue(dialog().contains(context.getString(R.string.mzw_restore_appuninstall)));
		button(2);
		// Version 4 is installed but the save is for 3, so a version warning shows; button 1 goes
		// on.
		install(pkg, 4, uid);
		operate.performClick();
		assertTrue(dialog().contains(context.getString(R.string.mzw_restore_version_wrong)));
		button(1);
		// With no save.xml written yet, the next check asks to start the game first; button 2
		// stops there.
		assertTrue(dialog().contains(context.getString(R.string.mzw_dialog_start_first)));
		button(2);

		// the game has run and runs now; its save file is gone
		write(prefs, "level 1");
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// The game is now listed as a running process, so the restore must warn and stop it first.
		shadowOf(am).setProcesses(Collections.singletonList(new RunningAppProcessInfo(pkg, 1, new String[] { pkg })));
		// Deleting the downloaded files makes the unpack fail later.
		for (File f : DirectoryManager.getInstance().getDir(DirType.DOWNLOAD).listFiles()) {
			f.delete();
		}
		operate.performClick();
		// The version warning comes first again, since version 4 is still installed.
		button(1);
		assertTrue(dialog().contains(context.getString(R.string.mzw_runing_content_notice)));
		button(1);
		// Going on stops the game: its package is the one killed in the background.
		assertEquals(pkg, shadowOf(am).getBackgroundPackage());
		assertTrue(dialog().contains(context.getString(R.string.mzw_restore_savefile_wrone)));
		button(1);
		// After the failed restore the button goes back to "download", since the file is gone.
		until(operate, R.string.savefile_download);
	}

	@Test
	public void aGsvFileFromAnotherAppOpensItsDetailAndIsUsed() throws Exception {
		install(pkg, 3, uid);
		write(prefs, "level 1");
		File gsv = tmp.newFile("a.gsv");
		Files.write(gsv.toPath(), gsv(pkg, 3, "level 9"));
		// A file uri opens the home screen as a .gsv from another app; it starts the detail
		// screen, which the test waits for and builds.
		final IndexActivity index = open("file://" + gsv.getPath());
		ServerStandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(index).peekNextStartedActivity() != null;
			}
		});
		Activity detail = Robolectric.buildActivity(SaveFileDetailActivity.class, shadowOf(index).getNextStartedActivity()).setup().get();
		TextView use = (TextView) detail.findViewById(R.id.mzw_detail_download);
		// A local file needs no download, so the button reads "use" at once.
		assertEquals(detail.getString(R.string.mzw_detail_use), use.getText().toString());
		use.performClick();
		restored();
	}

	@Test
	public void pcLinkReadsTheGsvAndRestoresItOnUse() throws Exception {
		install(pkg, 3, uid);
		write(prefs, "level 1");
		File gsv = tmp.newFile("pc.gsv");
		Files.write(gsv.toPath(), gsv(pkg, 3, "level 9"));
		// The path follows the "?" in the link; the screen shows the .gsv's title "t" from its
		// configuration.json.
		IndexActivity index = open("mzw://gsvpath?" + gsv.getPath());
		until((TextView) index.findViewById(R.id.mzw_pc_sf_inf), index.getString(R.string.mzw_pc_use_info, "t"));
		index.findViewById(R.id.mzw_pc_use).performClick();
		restored();
		// Button 2 closes the done dialog and the screen goes back to the save manager.
		button(2);
		assertEquals(index.getString(R.string.mzw_savefile_manager_space), index.getTitleView().getText().toString());
	}

	/** the phone has network and a card with room */
	static void phoneWithCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Block count, free and available blocks all 100000, enough room for the downloads here.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
	}

	/** the "download" button of the save of pkg, shared with the .gsv, in the list of the game's saves */
	private TextView downloadable(byte[] gsv) throws Exception {
		share(user(), "Save", pkg, 3, gsv);
		phoneWithCard();
		// The list is opened by package name alone, with no version.
		return operate(open("mzw://gsvsearch?packagename=" + pkg));
	}

	private static TextView operate(IndexActivity index) throws Exception {
		// Row 0 is the only save in this game's list.
		return (TextView) list(index).getChildAt(0).findViewById(R.id.public_operate);
	}

	private static String check(TextView operate) throws Exception {
		operate.performClick();
		ServerStandIn.await(BrowseTest.done(false));
		String shown = dialog();
		// Dismissed so the next check's dialog is the latest one.
		ShadowDialog.getLatestDialog().dismiss();
		return shown;
	}

	/**
	 * click starts the download; operate is the row's button, watched until it reads "downloaded".
	 * They differ when the click comes from a dialog button.
	 */
	private static void download(View click, TextView operate) throws Exception {
		click.performClick();
		until(operate, R.string.savefile_downloaded);
	}

	/** waits until the view shows the text */
	static void until(TextView view, int textId) throws Exception {
		until(view, view.getContext().getString(textId));
	}

	static void until(final TextView view, final String text) throws Exception {
		ServerStandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				return view.getText().toString().equals(text);
			}
		});
		// The assertion after the wait gives a clear failure message if the wait ended without the
		// text.
		assertEquals(text, view.getText().toString());
	}

	/** waits for the unpack's "done"; the game's data then holds the save */
	private void restored() throws Exception {
		// Waits for the success text in the dialog, then reads the game's save.xml.
		final String done = RuntimeEnvironment.getApplication().getString(R.string.mzw_restore_notice_sucess);
		ServerStandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				return dialog().contains(done);
			}
		});
		assertTrue(dialog().contains(done));
		// The restore must have written the .gsv's text over the "level 1" written before.
		assertEquals("level 9", new String(Files.readAllBytes(prefs.toPath()), "UTF-8"));
	}

	private static void button(int n) {
		// Any number other than 1 presses button 2.
		ShadowDialog.getLatestDialog().findViewById(n == 1 ? com.jaldara.lib.R.id.button1 : com.jaldara.lib.R.id.button2).performClick();
	}

	private static void write(File f, String text) throws Exception {
		// Makes the folders first, since the game's shared_prefs folder does not exist in a fresh
		// data root.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}
}
