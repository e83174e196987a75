/*
 * Test helpers that set up a simulated phone and then act on it. start brings up ServerStandIn and
 * a mounted card, puts the game data root and the app folders under a given directory, and empties
 * the save table and package cache; install, login and backup use those paths and that table, so
 * start comes first. install writes a game's data file and registers its package, login registers
 * a user and uploads through call before saving the user locally, and backup runs the save
 * controller and waits for success. The rest wait for text, read visible text, press dialog
 * buttons and build the next screen.
 */
package com.jaldara.gamehelper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.table.TableUtils;
import com.jaldara.gamehelper.dao.PackageMemCache;
import com.jaldara.lib.datainterface.domain.User;
import com.jaldara.lib.manager.dir.DirectoryManager;
import com.jaldara.lib.savefile.domain.SaveFile;
import com.jaldara.lib.savefile.options.ModelOptions;
import com.jaldara.libs.ServerStandIn;
import com.jaldara.libs.accounts.AccountParameter;
import com.jaldara.libs.accounts.impl.MzwAccountManager;
import com.jaldara.libs.controller.listeners.AsyncBeanInfo;
import com.jaldara.libs.controller.listeners.AsyncListener;
import com.jaldara.libs.db.SaveFileDatabaseHelper;
import com.jaldara.libs.dir.SaveFileDirectoryContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * 测试用的手机: 服务器替身、插着的SD卡、空的本地存档库、装上的游戏(数据在临时目录)、登录的玩家;
 * 等待、取界面文字、点对话框按钮
 */
public class Phone {

	/** 开机: 服务器替身, SD卡, 游戏数据根目录与存档目录放在 dir 下, 存档库清空 */
	public static void start(File dir) throws Exception {
		ServerStandIn.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The card is registered with 100000 blocks in total, free and available, so space checks
		// see a card with room.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		// Game data goes under dir/data and the app's folders under dir/base, so each test's files
		// stay inside its own directory.
		ModelOptions.getDefault().dataRoot = new File(dir, "data").getPath();
		Session.initSession(RuntimeEnvironment.getApplication());
		DirectoryManager.init(new SaveFileDirectoryContext(new File(dir, "base").getPath()));
		DirectoryManager.getInstance().createAll();
		// Clears every SaveFile row, local saves and download history alike, then marks the
		// package cache unloaded and empties it so it starts fresh.
		TableUtils.clearTable(SaveFileDatabaseHelper.getInstance().getConnectionSource(), SaveFile.class);
		PackageMemCache.isLoaded.set(false);
		Session.getInstance().getmPackageMemCache().clear();
	}

	/** 装上游戏 pkg(名字 label), 它有一份内部数据 */
	public static void install(String pkg, String label) throws Exception {
		// The game's data is one shared_prefs file under dataRoot/pkg; sourceDir points at that
		// same file.
		File prefs = new File(ModelOptions.getDefault().dataRoot, pkg + "/shared_prefs/save.xml");
		prefs.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(prefs);
		writer.write("level 3");
		writer.close();
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = "1.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.sourceDir = prefs.getPath();
		// The uid is the file's owner, read through the unix attribute view, which needs a file
		// system that supports it.
		info.applicationInfo.uid = (Integer) Files.getAttribute(prefs.toPath(), "unix:uid");
		// installPackage makes the package visible through the app's PackageManager.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** 在服务器替身上注册一个玩家, 替他上传 uploads 个存档, 然后登录; 返回其 userid */
	public static long login(int uploads) throws Exception {
		// A nanoTime name keeps each registration distinct.
		String name = "p" + System.nanoTime();
		String reg = call("/api/mzw_user_reg.php?username=" + name + "&pwd=secret1", null);
		User user = new User();
		// The userid is cut from the register reply by regex; (?s) lets .* span lines, so a reply
		// containing <userid>42</userid> yields 42.
		user.setUserid(Long.parseLong(reg.replaceAll("(?s).*<userid>(\\d+)</userid>.*", "$1")));
		user.setUsername(name);
		for (int i = 0; i < uploads; i++) {
			// Each upload is a hand-built multipart body with boundary B carrying uid, a title
			// up0, up1 and so on, and a small file part, posted straight to the upload path.
			call("/api/sf_upload_2.php", "--B\r\nContent-Disposition: form-data; name=\"uid\"\r\n\r\n"
					+ user.getUserid() + "\r\n--B\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nup" + i
					+ "\r\n--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.gsv\"\r\n\r\ngsv\r\n--B--\r\n");
		}
		AccountParameter param = new AccountParameter();
		param.setPwd("secret1");
		// The login is recorded through the account manager with the same password used to
		// register.
		MzwAccountManager.getInstance().saveUser(RuntimeEnvironment.getApplication(), user, param);
		return user.getUserid();
	}

	/** 以存档引擎备份 pkg(标题 title) */
	public static SaveFile backup(String pkg, String title) throws Exception {
		final SaveFile sf = new SaveFile();
		sf.setTitle(title);
		sf.setPackageName(pkg);
		sf.setType(-3);
		// A one-element array lets the anonymous listener set a flag this method can read, since
		// captured locals must be effectively final.
		final boolean[] done = new boolean[1];
		ControllerFactory.getInstance().getSaveFileController().backupSaveFile(sf, new AsyncListener<SaveFile>() {
			public void onStart() {
			}

			public void onInitConfig() {
			}

			public void onLoading(AsyncBeanInfo info) {
			}

			public void onSuccess(SaveFile t) {
				done[0] = true;
			}

			public void onFailure(AsyncBeanInfo info) {
			}

			public void onCancel() {
			}
		});
		// Only onSuccess sets the flag, so a failure or cancel ends with the assertion below
		// failing.
		ServerStandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				return done[0];
			}
		});
		assertTrue(done[0]);
		return sf;
	}

	/** 请求服务器替身; multipart 不为 null 时以它为正文 POST */
	public static String call(String path, String multipart) throws Exception {
		// Every path is joined to one fixed host; with a body, setDoOutput makes HttpURLConnection
		// send a POST.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://api.savegame.example" + path).openConnection();
		if (multipart != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=B");
			connection.getOutputStream().write(multipart.getBytes("UTF-8"));
		}
		// The reply is read whole and decoded as UTF-8; readAllBytes needs Java 9 or later.
		return new String(connection.getInputStream().readAllBytes(), "UTF-8");
	}

	/** 等到 view 下可见的文字含有 text(至多约10秒) */
	public static void until(final View view, final String text) throws Exception {
		ServerStandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				return texts(view).contains(text);
			}
		});
		// The collected text is the assertion message, so a miss shows what was on screen.
		assertTrue(texts(view), texts(view).contains(text));
	}

	/** 量好并排好 view(480x800), 再取其下可见的文字, 以 | 隔开 */
	public static String texts(View view) {
		// Measuring and laying out first gives every view a current size and position before its
		// text is read.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		// Any view that isn't VISIBLE skips its whole subtree; e.g. a layout holding visible texts
		// A and B gives |A|B.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append('|').append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}

	/** 最近的对话框的界面 */
	public static View dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// When the latest dialog is no longer showing, a bare View is returned so lookups don't
		// reach the dismissed window.
		return dialog.isShowing() ? dialog.getWindow().getDecorView() : new View(dialog.getContext());
	}

	/** 点最近的对话框里的 id */
	public static void click(int id) {
		dialog().findViewById(id).performClick();
	}

	/** 等 from 打开下一个界面 cls, 把它建起来 */
	public static <T extends Activity> T next(final Activity from, Class<T> cls) throws Exception {
		// peek leaves the Intent in place while waiting, then get takes it; on a mismatch the
		// message prints the whole Intent.
		ServerStandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(from).peekNextStartedActivity() != null;
			}
		});
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue(String.valueOf(intent), intent.getComponent().getClassName().equals(cls.getName()));
		return Robolectric.buildActivity(cls, intent).setup().get();
	}
}
