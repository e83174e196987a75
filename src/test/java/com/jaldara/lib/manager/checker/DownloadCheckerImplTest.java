/*
 * Walks DownloadCheckerImpl through one chain of Robolectric device states, starting with every
 * condition failing and fixing one at a time, so each result shows which failing check comes
 * first. The order it proves is network, then SD card mounted, then free space, then the Play
 * store requirement, a Google account and background data. A SaveFile, as opposed to a GameItem,
 * passes even when everything fails.
 */
package com.jaldara.lib.manager.checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.jaldara.lib.config.MzwConfig;
import com.jaldara.lib.datainterface.domain.GameItem;
import com.jaldara.lib.savefile.domain.SaveFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** 游戏下载前的检查，按次序报出第一项不通过的 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCheckerImplTest {

	@Test
	public void gameChecksReportTheFirstFailureInOrder() {
		Application app = RuntimeEnvironment.getApplication();
		MzwConfig.getInstance().init(app, null);
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		// The default active network is captured before it is cleared so that it can be restored
		// later.
		NetworkInfo network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		String card = Environment.getExternalStorageDirectory().getAbsolutePath();
		DownloadCheckerImpl checker = new DownloadCheckerImpl();
		GameItem game = new GameItem();
		// The game needs exactly two blocks of space.
		game.setSize(2 * ShadowStatFs.BLOCK_SIZE);
		game.setRequireGooglePlay(1);

		cm.setActiveNetworkInfo(null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// registerStats takes the path, the block count, the free blocks and the available blocks;
		// 2 available blocks equal the game's size, and the check treats that as not enough.
		ShadowStatFs.registerStats(card, 10, 2, 2);
		cm.setBackgroundDataSetting(false);
		// The non-game item passes with no network, no card and no space.
		assertNull(checker.check(app, new SaveFile(), null));
		assertEquals(CheckErrorStatus.NETWORK_DISABLE, checker.check(app, game, null));

		cm.setActiveNetworkInfo(network);
		assertEquals(CheckErrorStatus.SDCARD_UNMOUNTED, checker.check(app, game, null));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals("equal size is not enough", CheckErrorStatus.SDCARD_UNENOUGH, checker.check(app, game, null));

		// 3 available blocks exceed the 2 needed, so the space check passes.
		ShadowStatFs.registerStats(card, 10, 3, 3);
		assertEquals(CheckErrorStatus.REQUIRED_GOOGLEPLAY, checker.check(app, game, null));
		game.setRequireGooglePlay(0);
		// Without the Play requirement every remaining check passes.
		assertNull(checker.check(app, game, null));
		game.setRequireGooglePlay(1);

		PackageInfo vending = new PackageInfo();
		vending.packageName = "com.android.vending";
		shadowOf(app.getPackageManager()).installPackage(vending);
		// A com.google account alone is not enough: the check still fails until a second account
		// is added whose name differs only in its domain.
		shadowOf(AccountManager.get(app)).addAccount(new Account("someone@example.com", "com.google"));
		assertEquals(CheckErrorStatus.REQUIRED_ACCOUNT_GOOGLE, checker.check(app, game, null));

		shadowOf(AccountManager.get(app)).addAccount(new Account("someone@gmail.com", "com.google"));
		assertEquals(CheckErrorStatus.REQUIRED_BACKGROUNDDATA, checker.check(app, game, null));

		// Background data is the last check in the chain.
		cm.setBackgroundDataSetting(true);
		assertNull(checker.check(app, game, null));
	}
}
