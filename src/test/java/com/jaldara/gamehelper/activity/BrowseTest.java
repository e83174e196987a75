/*
 * Drives the home screen's search, quick search, the gsvsearch link and the save detail screen
 * against a local server. It also holds the static helpers that the other two test classes import.
 * open() starts ServerStandIn, launches IndexActivity with a main intent or a view intent for a
 * uri, and waits. user() and share() seed the server before any screen opens: they register a
 * user, then upload and share a save built by gsv() through raw multipart HTTP calls. list(),
 * shown() and dialog() read what is on screen, and install() adds a package to the shadow package
 * manager.
 */
package com.jaldara.gamehelper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.arhglnvg.tjrgzdhejb.wdwdrj.R;
import com.jaldara.gamehelper.Session;
import com.jaldara.gamehelper.dao.PackageMemCache;
import com.jaldara.lib.common.utils.PreferencesUtils;
import com.jaldara.libs.ServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Search with its history, quick search, a game's saves asked for by another app, the
 * save's detail screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	@Test
	public void searchRefusesAnEmptyWordListsMatchesAndKeepsItsHistory() throws Exception {
		// The nanoTime suffix makes the word match only the save shared here.
		String word = "w" + System.nanoTime();
		share(user(), "Fruit " + word, "com.fruit", 3);
		IndexActivity index = open(null);
		index.findViewById(R.id.index_btn_search).performClick();
		// done(true) returns as soon as a millisecond has passed, so this waits barely at all.
		ServerStandIn.await(done(true));
		// Searching with the box still empty must be refused with a toast.
		index.findViewById(R.id.mzw_search_btn).performClick();
		assertEquals(index.getString(R.string.mzw_search_empty_notice), ShadowToast.getTextOfLatestToast());
		search(index, word);
		ListView results = list(index);
		// The adapter counts one row beyond the results, so count minus one is the number of
		// matches: here exactly the one shared save.
		assertEquals(1, results.getAdapter().getCount() - 1);
		assertEquals("Fruit " + word, ((TextView) results.getChildAt(0).findViewById(R.id.public_title_item)).getText().toString());

		// kept oldest first; a word searched again moves to the end (the top of the list), as a whole entry
		search(index, "x" + word);
		search(index, word);
		search(index, word);
		assertEquals("x" + word + "|" + word, PreferencesUtils.loadPrefString(index, "search", ""));
		index.onBackPressed();
		index.findViewById(R.id.index_btn_search).performClick();
		ServerStandIn.await(done(true));
		// The history list shows newest first: position 0 is word, 1 is "x"+word, and 2 is the
		// clear control.
		ListView history = (ListView) shown(index.getWindow().getDecorView(), R.id.mzw_search_lv_history);
		assertEquals(word, history.getItemAtPosition(0));
		assertEquals("x" + word, history.getItemAtPosition(1));
		history.getAdapter().getView(2, null, history).performClick();
		// The default "?" makes this fail if the key were missing, so the empty string shows the
		// key was cleared.
		assertEquals("", PreferencesUtils.loadPrefString(index, "search", "?"));
		// no entries left; the clear control stays in the list, hidden until there are
		assertEquals(1, history.getCount());
		assertEquals(View.INVISIBLE, history.getAdapter().getView(0, null, history).getVisibility());
	}

	@Test
	public void quickSearchListsTheInstalledGamesWithSavesAndATapShowsThem() throws Exception {
		String pkg = "com.quick" + System.nanoTime();
		share(user(), "Quick save", pkg, 3);
		// uid 0 is passed, as this test makes no restore.
		install(pkg, 3, 0);
		// The session's package cache is cleared and marked unloaded so quick search reads the
		// package list again and finds the game just installed.
		Session.initSession(RuntimeEnvironment.getApplication());
		Session.getInstance().getmPackageMemCache().clear();
		PackageMemCache.isLoaded.set(false);
		IndexActivity index = open(null);
		index.findViewById(R.id.index_btn_search).performClick();
		ServerStandIn.await(done(true));
		index.findViewById(R.id.mzw_search_quick).performClick();
		ListView games = list(index);
		// The count text formatted with 1 means one installed game has shared saves.
		assertEquals(index.getString(R.string.mzw_search_suilt_num, 1),
				((TextView) shown(index.getWindow().getDecorView(), R.id.mzw_index_selected_text)).getText().toString());
		// Tapping the game lists its saves, and the title names the package since no app name was
		// given.
		games.performItemClick(games.getChildAt(0), 0, 0);
		ServerStandIn.await(done(true));
		assertEquals(index.getString(R.string.mzw_savefile_sult_space_game, pkg), index.getTitleView().getText().toString());
		assertEquals("Quick save", ((TextView) list(index).getChildAt(0).findViewById(R.id.public_title_item)).getText().toString());
	}

	@Test
	public void anotherAppAsksForAGamesSavesOfItsVersion() throws Exception {
		String pkg = "com.asked" + System.nanoTime();
		share(user(), "Old version", pkg, 2);
		share(user(), "This version", pkg, 3);
		// The link asks for version 3, so of the two saves only the one shared for version 3 is
		// listed; the title uses the appname from the link.
		IndexActivity index = open("mzw://gsvsearch?packagename=" + pkg + "&versioncode=3&appname=Fruit");
		ListView saves = list(index);
		assertEquals(index.getString(R.string.mzw_savefile_sult_space_game, "Fruit"), index.getTitleView().getText().toString());
		assertEquals(1, saves.getAdapter().getCount() - 1);
		assertEquals("This version", ((TextView) saves.getChildAt(0).findViewById(R.id.public_title_item)).getText().toString());
		index.onBackPressed();
		// Opened by a link from another app, back closes the home screen instead of going to
		// another page.
		assertTrue(index.isFinishing());
	}

	@Test
	public void detailShowsTheSaveTheAuthorsOtherSavesAndDownloadsIt() throws Exception {
		String pkg = "com.detail" + System.nanoTime();
		String uid = user();
		share(uid, "First", pkg, 3);
		share(uid, "Second", pkg, 3);
		// Gives the phone a mounted card with room so the download can start.
		DownloadRestoreTest.phoneWithCard();
		IndexActivity index = open("mzw://gsvsearch?packagename=" + pkg + "&versioncode=3&appname=Fruit");
		// The list shows newest first, so row 0 is "Second", which the detail screen then shows.
		list(index).getChildAt(0).findViewById(R.id.public_layout_all).performClick();
		// The intent the list started is handed to a new detail activity built here, since
		// Robolectric does not start it by itself.
		Activity detail = Robolectric.buildActivity(SaveFileDetailActivity.class, shadowOf(index).getNextStartedActivity()).setup().get();
		TextView action = (TextView) detail.findViewById(R.id.mzw_detail_download);
		assertEquals("Second", ((TextView) detail.findViewById(R.id.mzw_detail_title)).getText().toString());
		// The second tab lists the same author's other saves, so it shows "First".
		detail.findViewById(R.id.mzw_public_bar_second).performClick();
		assertEquals("First", ((TextView) list(detail).getChildAt(0).findViewById(R.id.public_title_item)).getText().toString());

		// the game is not installed: "download game" tells that the market app is missing
		detail.findViewById(R.id.head_tv_right).performClick();
		assertTrue(dialog().contains(detail.getString(R.string.mzw_vending_content)));
		action.performClick();
		// Waits until the download ends and the button reads "use".
		DownloadRestoreTest.until(action, R.string.mzw_detail_use);
	}

	// ---- the phone and the server stand-in ----

	static IndexActivity open(String uri) throws Exception {
		// Each caller starts the server itself; the tests do not share a set-up.
		ServerStandIn.start();
		// A null uri opens the home screen as from the launcher; any other uri opens it as a view
		// intent, the way links and files from other apps arrive.
		Intent intent = uri == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class, intent).setup().get();
		// done(false) gives the screen's first loads half a second before the caller reads it.
		ServerStandIn.await(done(false));
		return index;
	}

	static void search(IndexActivity index, String word) throws Exception {
		((EditText) index.findViewById(R.id.mzw_search_edt)).setText(word);
		index.findViewById(R.id.mzw_search_btn).performClick();
		// Waits half a second for the results to load before the caller reads the list.
		ServerStandIn.await(done(false));
	}

	/** waits for the shown list to fill, then lays it out */
	static ListView list(Activity activity) throws Exception {
		// Both the wait and the layout search the window from the decor view, since the list id
		// may occur more than once and only the shown one counts.
		final View root = activity.getWindow().getDecorView();
		ServerStandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				View list = shown(root, com.jaldara.lib.R.id.mzw_data_content);
				// A list holding only its footer rows has not loaded yet, so the count must exceed
				// the footer count.
				return list != null && ((ListView) list).getCount() > ((ListView) list).getFooterViewsCount();
			}
		});
		ListView list = (ListView) shown(root, com.jaldara.lib.R.id.mzw_data_content);
		// ListView makes its row views only on layout, so without this measure and layout
		// getChildAt would find no rows.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	/**
	 * Depth-first search for the first view with the id that is shown; a view is shown only when
	 * it and all its parents are visible and attached. Returns null if none matches.
	 */
	static View shown(View view, int id) {
		if (view.getId() == id && view.isShown()) {
			return view;
		}
		// The instanceof test in the loop condition ends the loop at once for a leaf view.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = shown(((ViewGroup) view).getChildAt(i), id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** the texts of the dialog on screen */
	static String dialog() {
		// A dismissed dialog gives an empty string, so callers can tell no dialog is up.
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
	}

	/**
	 * Joins the text of each shown TextView, EditTexts included, in tree order, with "|" after
	 * each. Hidden views add nothing.
	 */
	private static String texts(View view) {
		String s = view instanceof TextView && view.isShown() ? ((TextView) view).getText() + "|" : "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			s += texts(((ViewGroup) view).getChildAt(i));
		}
		return s;
	}

	/** false: lets the main looper run for half a second (loads on 127.0.0.1 end by then) */
	static Callable<Boolean> done(boolean now) {
		// now adds no wait; otherwise the condition turns true 500 ms after this call, not after
		// the first check.
		final long end = System.currentTimeMillis() + (now ? 0 : 500);
		return new Callable<Boolean>() {
			public Boolean call() {
				// Strictly greater, so even done(true) needs one millisecond to pass.
				return System.currentTimeMillis() > end;
			}
		};
	}

	/**
	 * Puts a package into Robolectric's package manager with the given version and owner uid; the
	 * apk path is only a name built from the package.
	 */
	static void install(String pkg, int version, int uid) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = version;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		// No apk file exists at this path.
		info.applicationInfo.sourceDir = pkg + ".apk";
		info.applicationInfo.uid = uid;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** a .gsv of the game's version whose shared_prefs/save.xml holds text */
	static byte[] gsv(String pkg, int version, String text) throws Exception {
		// The zip is built in memory; close() writes the central directory, so the bytes are read
		// only after it.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("configuration.json"));
		// Holds package name, version and the fixed title "t"; the PC link test expects this title
		// on screen.
		zip.write(("{\"packageName\":\"" + pkg + "\",\"versionCode\":" + version + ",\"title\":\"t\"}").getBytes("UTF-8"));
		// The entry path points into the game's data folder, which a restore writes into.
		zip.putNextEntry(new ZipEntry("data/data/" + pkg + "/shared_prefs/save.xml"));
		zip.write(text.getBytes("UTF-8"));
		zip.close();
		return bytes.toByteArray();
	}

	static String user() throws Exception {
		ServerStandIn.start();
		// Takes the digits inside <userid> from the reply; with (?s) the dots span line breaks. If
		// the tag were missing the whole reply would come back unchanged.
		return call("/api/mzw_user_reg.php?username=u" + System.nanoTime() + "&pwd=secret1", null, null).replaceAll("(?s).*<userid>(\\d+)</userid>.*", "$1");
	}

	static String share(String uid, String title, String pkg, int version) throws Exception {
		// The text gets a nanoTime suffix so no two saves from this overload have the same bytes.
		return share(uid, title, pkg, version, gsv(pkg, version, title + System.nanoTime()));
	}

	/** the user uploads the .gsv and shares it; returns the save's id */
	static String share(String uid, String title, String pkg, int version, byte[] gsv) throws Exception {
		String head = "";
		// Name and value pairs side by side; the loop steps by two. Four pairs make four form
		// parts before the file part.
		String[] fields = { "uid", uid, "title", title, "packageName", pkg, "versionCode", "" + version };
		for (int i = 0; i < fields.length; i += 2) {
			// Each part opens with the boundary line "--B", which must match boundary=B in the
			// header set in call().
			head += "--B\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n";
		}
		head += "--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.gsv\"\r\n\r\n";
		// The reply's <id> digits are the new save's id, used to share it and returned to the
		// caller.
		String id = call("/api/sf_upload_2.php", head, gsv).replaceAll("(?s).*<id>(\\d+)</id>.*", "$1");
		// The upload alone leaves the save unshared; this second call shares it so lists and
		// searches show it.
		call("/api/sfv2/sf_share.php?id=" + id, null, null);
		return id;
	}

	private static String call(String path, String head, byte[] file) throws Exception {
		// The host is fixed; requests reach the local server, as started through ServerStandIn.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://api.savegame.example" + path).openConnection();
		if (head != null) {
			// Only calls with a head send a body: head, the file bytes, then the closing boundary.
			// Calls without a head are plain GET requests.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=B");
			connection.getOutputStream().write(head.getBytes("UTF-8"));
			connection.getOutputStream().write(file);
			connection.getOutputStream().write("\r\n--B--\r\n".getBytes("UTF-8"));
		}
		// getInputStream sends the request and waits for the reply, which is read whole as UTF-8.
		return new String(connection.getInputStream().readAllBytes(), "UTF-8");
	}
}
