/*
 * Each test starts Phone in a fresh temporary folder with one installed game and two backups of
 * it, keep titled 留下 and gone titled 删掉. It then opens a save manager from the index header's
 * right button: a click leads to SaveFileManagerV2Activity and a long click to
 * SaveFileManagerActivity. Screen state is checked through the strings read by Phone.until and
 * Phone.texts, and disk state through the backups' local paths. deleteCheckedRow serves both
 * managers, which is why it takes the common BaseTabPagerFragmentActivity and the expected count
 * string.
 */
package com.jaldara.gamehelper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.arhglnvg.tjrgzdhejb.wdwdrj.R;
import com.jaldara.gamehelper.Phone;
import com.jaldara.gamehelper.utils.BackupDialogFactotry;
import com.jaldara.lib.savefile.domain.SaveFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The V2 and V1 save managers, with the rules they rest on (delete mode deletes the
 * checked rows only, none checked is told; my uploads: a login prompt, or the server's list).
 */
@RunWith(RobolectricTestRunner.class)
public class ManagerTest {

	/**
	 * TemporaryFolder makes a new folder for each test and removes it afterwards, so backups never
	 * carry over from one test to the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private SaveFile keep;
	private SaveFile gone;

	@Before
	public void setUp() throws Exception {
		Phone.start(tmp.getRoot());
		Phone.install("com.game", "宝石");
		keep = Phone.backup("com.game", "留下");
		gone = Phone.backup("com.game", "删掉");
	}

	/** 管理: 本地存档数, 删除模式删勾选的行; 我的上传: 未登录时提示登录, 登录后是服务器上的列表 */
	@Test
	public void managerV2LocalTabAndMyUploads() throws Exception {
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		index.findViewById(R.id.head_tv_right).performClick();
		SaveFileManagerV2Activity manager = Phone.next(index, SaveFileManagerV2Activity.class);
		View root = manager.getWindow().getDecorView();
		// These are the two local saves made in setUp; after the deletion the same string must
		// read 1.
		Phone.until(root, manager.getString(R.string.mzw_manager_local_v2_num, 2));
		deleteCheckedRow(manager, root, manager.getString(R.string.mzw_manager_local_v2_num, 1));

		manager.findViewById(R.id.mzw_public_bar_third).performClick();
		View login = manager.findViewById(R.id.mzw_share_login_group);
		assertTrue(login.isShown());
		// After login the same tab must switch from the prompt to the server's list without
		// another click.
		Phone.login(3);
		Phone.until(root, manager.getString(R.string.mzw_manager_net_v2_num, 3));
		assertFalse(login.isShown());
		assertTrue(Phone.texts(root).contains("|up2|"));
	}

	/** 长按管理打开旧版管理: 下载、本地(备份游戏)、上传(未登录时提示登录)三页, 删除模式 */
	@Test
	public void managerV1TabsAndDeleteMode() throws Exception {
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		index.findViewById(R.id.head_tv_right).performLongClick();
		SaveFileManagerActivity manager = Phone.next(index, SaveFileManagerActivity.class);
		View root = manager.getWindow().getDecorView();
		// The download tab comes up first with a count of 0. The third tab, while not logged in,
		// shows the login text, and the second is the local tab.
		Phone.until(root, manager.getString(R.string.mzw_download_savefile_num, 0));
		manager.findViewById(R.id.mzw_public_bar_third).performClick();
		Phone.until(root, manager.getString(R.string.mzw_myupload_login));
		manager.findViewById(R.id.mzw_public_bar_second).performClick();
		Phone.until(root, manager.getString(R.string.mzw_local_savefile_num, 2));
		assertEquals(manager.getString(R.string.mzw_manager_backup),
				((TextView) manager.findViewById(R.id.mzw_manager_bottom_tag)).getText().toString());
		deleteCheckedRow(manager, root, manager.getString(R.string.mzw_local_savefile_num, 1));
	}

	/** 上传成功的存档列在旧版管理的上传页, 只给上传者看; 换个玩家登录就不列了 */
	@Test
	public void managerV1UploadTabListsTheUploadersOwnSaves() throws Exception {
		// Logging in before the upload ties the upload to this player, whose upload tab is read
		// later.
		Phone.login(0);
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		BackupDialogFactotry upload = new BackupDialogFactotry(index);
		upload.showUpLoadProgress(-1, null);
		upload.excuteUpLoad(keep);
		Phone.until(Phone.dialog(), index.getString(R.string.mzw_dialog_complete_upload));
		index.findViewById(R.id.head_tv_right).performLongClick();
		SaveFileManagerActivity manager = Phone.next(index, SaveFileManagerActivity.class);
		manager.findViewById(R.id.mzw_public_bar_third).performClick();
		Phone.texts(manager.getWindow().getDecorView());
		ViewPager pager = (ViewPager) manager.findViewById(R.id.mzw_manager_pager);
		// Reading the view of the pager's current fragment limits the waits below to the upload
		// tab instead of the whole window.
		View tab = ((BaseTabPagerFragmentActivity.TabsAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
		Phone.until(tab, manager.getString(R.string.mzw_upload_savefile_num, 1) + "|留下|");
		// With no further click, this second login must turn the same tab to its empty message.
		Phone.login(0);
		Phone.until(tab, manager.getString(R.string.mzw_upload_savefile_empty));
		// The texts are passed as the failure message, so a failing run shows what the tab held.
		assertFalse(Phone.texts(tab), Phone.texts(tab).contains("留下"));
	}

	/** 删除模式: 没勾选时只提示; 勾上"删掉"那行再删, 只删它, 等到页上显示 count */
	private void deleteCheckedRow(BaseTabPagerFragmentActivity manager, View root, String count) throws Exception {
		manager.findViewById(R.id.head_tv_right).performClick();
		// Pressing the bottom bar with no row checked must only raise the notice toast; gone's
		// file still existing shows that nothing was deleted.
		manager.findViewById(R.id.mzw_manager_bottom_layout).performClick();
		assertEquals(manager.getString(R.string.mzw_manager_delete_notice), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(gone.getLocalPath()).exists());
		Phone.texts(root);
		ViewPager pager = (ViewPager) manager.findViewById(R.id.mzw_manager_pager);
		ViewGroup list = (ViewGroup) ((BaseTabPagerFragmentActivity.TabsAdapter) pager.getAdapter())
				.getItem(pager.getCurrentItem()).getView().findViewById(R.id.mzw_data_content_local);
		// Only rows currently attached as children of the list are walked, and only the row titled
		// 删掉 has its public_delete view clicked.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (((TextView) row.findViewById(R.id.public_title_item)).getText().toString().equals("删掉")) {
				row.findViewById(R.id.public_delete).performClick();
			}
		}
		manager.findViewById(R.id.mzw_manager_bottom_layout).performClick();
		Phone.until(root, count);
		assertTrue(Phone.texts(root).contains("|留下|"));
		assertFalse(Phone.texts(root), Phone.texts(root).contains("删掉"));
		// The disk checks back up the screen: the checked backup's file is gone and the unchecked
		// one's remains.
		assertFalse(new File(gone.getLocalPath()).exists());
		assertTrue(new File(keep.getLocalPath()).exists());
	}
}
