/*
 * Robolectric tests for the home screen and the about screen. The options menu's login item starts
 * login or logs out depending on the account state and retitles itself, and the notice, update and
 * about items give a dialog, a toast and a screen. The about screen shows the version, builds a
 * mail chooser and opens one web address per row, and its back image closes it; the recommend view
 * opens RecommendAppActivity. Only the tests that build IndexActivity start ServerStandIn.
 */
package com.jaldara.gamehelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.Window;
import android.widget.TextView;

import com.arhglnvg.tjrgzdhejb.wdwdrj.R;
import com.jaldara.gamehelper.activity.AboutActivity;
import com.jaldara.gamehelper.activity.IndexActivity;
import com.jaldara.lib.datainterface.domain.User;
import com.jaldara.libs.ServerStandIn;
import com.jaldara.libs.accounts.AccountParameter;
import com.jaldara.libs.accounts.impl.MzwAccountManager;
import com.jaldara.libs.accounts.userinfo.UserLoginActivity;
import com.umeng.libs.test.RecommendAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The home screen's options menu, the about screen and the recommend button.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuAboutRecommendTest {

	/** the options menu as the menu key opens it */
	private static Menu menu(Activity activity) {
		// Opening the options panel is what builds the menu, so it is reopened after the login
		// state changes to pick up fresh titles.
		activity.getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, null);
		return shadowOf(activity).getOptionsMenu();
	}

	/**
	 * Reads and removes the next started Intent, so each call sees the following start.
	 */
	private static String started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void menuLogsInAndOutTakesFeedbackChecksUpdateAndOpensAbout() throws Exception {
		ServerStandIn.start();
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		Menu menu = menu(index);
		assertEquals(index.getString(R.string.mzw_main_login), menu.findItem(R.id.mzw_main_loginorout).getTitle());
		// While logged out, the item starts the login screen.
		menu.performIdentifierAction(R.id.mzw_main_loginorout, 0);
		assertEquals(UserLoginActivity.class.getName(), started(index));

		// logged in, the item logs out and is retitled in place
		User user = new User("menu", "secret1");
		user.setUserid(7);
		MzwAccountManager.getInstance().saveUser(index, user, new AccountParameter());
		menu = menu(index);
		assertEquals(index.getString(R.string.mzw_main_logout), menu.findItem(R.id.mzw_main_loginorout).getTitle());
		menu.performIdentifierAction(R.id.mzw_main_loginorout, 0);
		assertFalse(MzwAccountManager.getInstance().isLogin(index));
		// The same menu object is checked again, so the title has changed in place without
		// reopening the panel.
		assertEquals(index.getString(R.string.mzw_main_login), menu.findItem(R.id.mzw_main_loginorout).getTitle());
		assertEquals(index.getString(R.string.mzw_logout_sucess), ShadowToast.getTextOfLatestToast());

		// Each action reopens the menu; the notice shows an alert dialog, and the update check
		// reports none in a toast.
		menu(index).performIdentifierAction(R.id.mzw_main_notice, 0);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		menu(index).performIdentifierAction(R.id.mzw_main_checkupdate, 0);
		assertEquals(index.getString(R.string.mzw_update_none), ShadowToast.getTextOfLatestToast());
		menu(index).performIdentifierAction(R.id.mzw_main_about, 0);
		assertEquals(AboutActivity.class.getName(), started(index));
	}

	@Test
	public void aboutShowsVersionMailsAndOpensBothLinks() throws Exception {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// Expects the version format string filled with 1.0.
		assertEquals(about.getString(R.string.mzw_about_appversion, "1.0"),
				((TextView) about.findViewById(R.id.mzw_about_appversion)).getText().toString());

		about.findViewById(R.id.mzw_about_list1).performClick();
		// The first row wraps a message/rfc822 send intent in a chooser; the inner intent carries
		// exactly one address and the subject string.
		Intent chooser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] { "service@mail.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(about.getString(R.string.mzw_about_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// The second and third rows each start a view intent with a fixed web address.
		about.findViewById(R.id.mzw_about_list2).performClick();
		assertEquals("http://weibo.com/demoaccount", shadowOf(about).getNextStartedActivity().getDataString());
		about.findViewById(R.id.mzw_about_list3).performClick();
		assertEquals("http://t.qq.com/demoaccount", shadowOf(about).getNextStartedActivity().getDataString());
		// The back image finishes the screen.
		about.findViewById(R.id.index_img_back_mzw).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void recommendButtonOpensTheRecommendScreen() throws Exception {
		ServerStandIn.start();
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		index.findViewById(R.id.mzw_recomend_view).performClick();
		assertEquals(RecommendAppActivity.class.getName(), started(index));
	}
}
