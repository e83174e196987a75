/*
 * Tests backing up a game, backing up, uploading and sharing it, uploading an existing local save
 * from the older share screen, and commenting on a shared save, all by clicking through real
 * activities. Each test starts from a fresh phone rooted in the temporary folder with one game
 * installed. Tests that need more set-up, such as a second game, a login or a local backup, do it
 * before open(). Results are checked on screen, in the save DAO or the local file, and by calling
 * the server for its lists.
 */
package com.jaldara.gamehelper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.arhglnvg.tjrgzdhejb.wdwdrj.R;
import com.jaldara.gamehelper.ControllerFactory;
import com.jaldara.gamehelper.Phone;
import com.jaldara.lib.savefile.domain.SaveFile;
import com.jaldara.libs.ServerStandIn;
import com.jaldara.libs.accounts.userinfo.UserLoginActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Back up a game, back up and upload then share, upload an existing save
 * from the V1 share screen, a comment from the save's detail screen; with the rules they rest on (title required, the
 * backed-up / not grouping, an empty comment refused).
 */
@RunWith(RobolectricTestRunner.class)
public class BackupUploadShareTest {
	/**
	 * Dialog button ids come from the library's R, not the app's, because the dialogs use the
	 * library's layouts.
	 */
	private static final int BUTTON1 = com.jaldara.lib.R.id.button1;
	private static final int BUTTON2 = com.jaldara.lib.R.id.button2;

	/**
	 * A new folder for each test; its root is handed to Phone.start so each test's phone state
	 * lives apart.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by open(); null until a test calls it.
	 */
	private IndexActivity index;
	private View root;

	@Before
	public void setUp() throws Exception {
		// Must run before any activity is built, since the phone's folders and installed games are
		// read from here.
		Phone.start(tmp.getRoot());
		// Every test starts with this one game installed; its name is the default backup title
		// checked below.
		Phone.install("com.game", "宝石");
	}

	/** 打开首页(在备好游戏和存档之后: 首页读入已装的游戏) */
	private void open() {
		// setup() runs create, start and resume, so the home screen's first load has begun when
		// this returns.
		index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		// The decor view is kept so the waits and text reads can search the whole window, dialogs
		// aside.
		root = index.getWindow().getDecorView();
	}

	/** 长按管理, 本地页的"备份游戏", 选游戏; 标题必填; 填了标题和说明就打包 */
	@Test
	public void backUpAGameWithItsTitleAndDescription() throws Exception {
		// Only one game is installed, so the local list shows one row and row 0 is that game.
		open();
		index.findViewById(R.id.head_tv_right).performLongClick();
		SaveFileManagerActivity manager = Phone.next(index, SaveFileManagerActivity.class);
		manager.findViewById(R.id.mzw_public_bar_second).performClick();
		manager.findViewById(R.id.mzw_manager_bottom_layout).performClick();
		BackupActivity backup = Phone.next(manager, BackupActivity.class);
		// The count string formatted with 1 shows the local list has loaded before its row is
		// clicked.
		Phone.until(backup.getWindow().getDecorView(), backup.getString(R.string.mzw_install_num, 1));
		((ListView) backup.findViewById(R.id.mzw_data_content_local)).performItemClick(null, 0, 0);
		EditText title = (EditText) Phone.dialog().findViewById(R.id.mzw_dialog_savefile_title);
		assertEquals("宝石", title.getText().toString());
		// An emptied title must be refused: a toast shows, the dialog stays on step one and
		// nothing is written.
		title.setText("");
		Phone.click(BUTTON1);
		assertEquals(backup.getString(R.string.mzw_dialog_title_notice), ShadowToast.getTextOfLatestToast());
		assertTrue(Phone.texts(Phone.dialog()).contains(backup.getString(R.string.mzw_dialog_backup_step1)));
		// The DAO is still empty, which proves the refused title did not start a backup.
		assertTrue(ControllerFactory.getInstance().getSaveFileDao().queryAllBackup(false).isEmpty());

		title.setText("第三关");
		((EditText) Phone.dialog().findViewById(R.id.mzw_dialog_savefile_description)).setText("金币满");
		Phone.click(BUTTON1);
		Phone.until(Phone.dialog(), backup.getString(R.string.mzw_backup_notice_sucess));
		List<SaveFile> saves = ControllerFactory.getInstance().getSaveFileDao().queryAllBackup(false);
		// Title and description are joined with a space so both are checked in one assertion.
		assertEquals("第三关 金币满", saves.get(0).getTitle() + " " + saves.get(0).getDescription());
		assertTrue(new File(saves.get(0).getLocalPath()).isFile());
	}

	/** 分享页(V2)画两遍, 点游戏, 下一步: 备份、上传, 再分享; 这游戏从"未备份"组移到"已备份"组 */
	@Test
	public void backUpUploadThenShareFromTheShareScreen() throws Exception {
		// A second game makes two rows under the not-backed-up header, so moving one to the other
		// group can be seen.
		Phone.install("com.other", "方块");
		Phone.login(0);
		open();
		index.findViewById(R.id.index_btn_share).performClick();
		// Waits for the header count of 2; until then the list may be empty.
		Phone.until(root, index.getString(R.string.mzw_public_unbackup_num, 2));
		// 手机每一帧都重画: 钉住的组头要经得起第二次画
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		// Drawing twice checks the pinned group header survives a second pass, as the code comment
		// above says.
		root.draw(canvas);
		root.draw(canvas);
		ListView list = (ListView) index.findViewById(R.id.mzw_data_content_local);
		// Row 0 is the group header, so row 1 is the first game; its order is not fixed, so its
		// name is read and the other game is named from it.
		String first = ((TextView) list.getChildAt(1).findViewById(R.id.share_title_item)).getText().toString();
		String other = first.equals("宝石") ? "方块" : "宝石";
		list.performItemClick(null, 1, 0);
		// The first button moves from backup through upload to share; each wait is for the dialog
		// step that follows.
		Phone.click(BUTTON1);
		Phone.until(Phone.dialog(), index.getString(R.string.mzw_dialog_complete_upload));
		Phone.click(BUTTON1);
		Phone.until(Phone.dialog(), index.getString(R.string.mzw_dialog_share_sucess));
		Phone.click(BUTTON2);
		// The server's hot list must now hold the shared game's title.
		assertTrue(Phone.call("/api/mzwsfv2/mzw_sf_hotlist.php?pagenum=1&pagesize=30", null).contains(first));
		String backedUp = index.getString(R.string.mzw_public_backup_num, 1);
		String notBackedUp = index.getString(R.string.mzw_public_unbackup_num, 1);
		// Texts are joined in tree order with "|", so a header followed by a game name shows which
		// group holds that game; the message argument prints all texts if it fails.
		assertTrue(Phone.texts(root), Phone.texts(root).contains(backedUp + "|" + first + "|"));
		assertTrue(Phone.texts(root).contains(notBackedUp + "|" + other + "|"));
		// 第二组的行(表头算一行)打开的是那个游戏; 表头不打开
		list.performItemClick(null, 2, 0);
		assertFalse(Phone.dialog().isShown());
		list.performItemClick(null, 3, 0);
		assertEquals(other, ((EditText) Phone.dialog().findViewById(R.id.mzw_dialog_savefile_title)).getText().toString());

		// the other game too; its share fails with no network, and retry shares this save, not the first
		Phone.click(BUTTON1);
		Phone.until(Phone.dialog(), index.getString(R.string.mzw_dialog_complete_upload));
		// Saves the proxy port so it can be put back before the retry.
		String port = System.getProperty("http.proxyPort");
		// Port 0 lets the system pick a free port; closing the socket at once leaves nothing
		// listening there, so a request sent through that proxy port fails.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		closed.close();
		Phone.click(BUTTON1);
		// The share fails and the dialog offers a retry; the proxy is restored before the retry is
		// pressed.
		Phone.until(Phone.dialog(), index.getString(R.string.mzw_dialog_upload_retry));
		System.setProperty("http.proxyPort", port);
		Phone.click(BUTTON2);
		Phone.until(Phone.dialog(), index.getString(R.string.mzw_dialog_share_sucess));
		// The retried share must be the second game's save, not the first one shared earlier.
		assertTrue(Phone.call("/api/mzwsfv2/mzw_sf_hotlist.php?pagenum=1&pagesize=30", null).contains(other));
	}

	/** 长按分享打开旧版分享页; 有存档的游戏可选"上传已有存档", 列出它的本地存档, 上传后移出列表 */
	@Test
	public void uploadAnExistingSaveFromTheV1ShareScreen() throws Exception {
		// A local backup of the installed game must exist for the older screen to offer uploading
		// an existing save.
		Phone.backup("com.game", "旧存档");
		// The returned user id is used at the end to ask the server for this user's uploads.
		long uid = Phone.login(0);
		open();
		index.findViewById(R.id.index_btn_share).performLongClick();
		// The share-app label followed by the game's name shows the older list has loaded with its
		// one game.
		Phone.until(root, index.getString(R.string.mzw_share_app) + "|宝石");
		((ListView) index.findViewById(R.id.mzw_data_content_local)).performItemClick(null, 0, 0);
		// The second choice in the dialog is uploading an existing save, not a new backup.
		Phone.click(R.id.mzw_dialog_choice_btn2);
		Phone.until(root, index.getString(R.string.mzw_savefile_share_hava));
		Phone.until(root, "旧存档");
		ViewGroup content = (ViewGroup) index.findViewById(R.id.index_content);
		// The last child of the content area is the saved game's row, whose operate view must read
		// "upload".
		TextView upload = (TextView) content.getChildAt(content.getChildCount() - 1).findViewById(R.id.public_operate);
		assertEquals(index.getString(R.string.mzw_item_upload), upload.getText().toString());
		upload.performClick();
		Phone.until(Phone.dialog(), index.getString(R.string.mzw_dialog_complete_upload));
		Phone.click(BUTTON2);
		// After the upload the save leaves the list, so the list's empty text is shown.
		assertTrue(Phone.texts(root).contains(index.getString(R.string.mzw_backup_share_upload_empty)));
		assertTrue(Phone.call("/api/mzwsfv2/mzw_sf_myupload.php?userid=" + uid, null).contains("旧存档"));
	}

	/** 详情页"我要评论": 未登录先去登录; 登录后空白的评论不收, 框还开着; 写了字的存到这个存档下 */
	@Test
	public void commentOnASaveFromItsDetailScreen() throws Exception {
		// A package name made unique with nanoTime keeps this game's list to the one save shared
		// here.
		String pkg = "com.comment" + System.nanoTime();
		String id = BrowseTest.share(BrowseTest.user(), "评论我", pkg, 3);
		IndexActivity home = BrowseTest.open("mzw://gsvsearch?packagename=" + pkg + "&versioncode=3&appname=Fruit");
		BrowseTest.list(home).getChildAt(0).findViewById(R.id.public_layout_all).performClick();
		SaveFileDetailActivity detail = Phone.next(home, SaveFileDetailActivity.class);
		detail.findViewById(R.id.mzw_detail_my_comment).performClick();
		// Without a login the comment button opens the login activity instead of the comment
		// dialog.
		assertEquals(UserLoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

		Phone.login(0);
		detail.findViewById(R.id.mzw_detail_my_comment).performClick();
		EditText comment = (EditText) Phone.dialog().findViewById(R.id.mzw_dialog_comment_description);
		// A comment of spaces only counts as empty; the toast shows and the dialog stays open.
		comment.setText("  ");
		Phone.click(BUTTON1);
		assertEquals(detail.getString(R.string.mzw_dialog_comment_empty), ShadowToast.getTextOfLatestToast());
		assertTrue(Phone.dialog().isShown());
		// The spaces around the text are dropped: the server's comment list holds the trimmed
		// text.
		comment.setText(" 好存档 ");
		Phone.click(BUTTON1);
		final String sent = detail.getString(R.string.mzw_dialog_comment_sucess);
		// Sending runs in the background, so the test waits until the success toast is the latest
		// one.
		ServerStandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				return sent.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(sent, ShadowToast.getTextOfLatestToast());
		assertTrue(Phone.call("/mzw4m/mzw_commentlist.php?appid=" + id, null).contains("<content>好存档</content>"));
	}
}
