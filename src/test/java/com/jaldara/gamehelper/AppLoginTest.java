/*
 * Drives login through the app under Robolectric. The third bar button of the save manager shows a
 * login prompt whose button opens UserLoginActivity; there the two social buttons leave the user
 * logged out, and registering a fresh user logs in, closes both screens and sets the manager's
 * upload count to zero. Logging out brings the prompt back, and logging in with the same name and
 * password hides it again. ServerStandIn is started before any screen is built.
 */
package com.jaldara.gamehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.arhglnvg.tjrgzdhejb.wdwdrj.R;
import com.jaldara.gamehelper.activity.SaveFileManagerV2Activity;
import com.jaldara.libs.ServerStandIn;
import com.jaldara.libs.accounts.impl.MzwAccountManager;
import com.jaldara.libs.accounts.userinfo.UserLoginActivity;
import com.jaldara.libs.accounts.userinfo.UserRegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/**
 * Login from the app: my uploads asks to log in; on the login screen QQ and Weibo (stand-ins that
 * never sign in) leave the user logged out, register logs in; my uploads follows login and logout.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLoginTest {

	/**
	 * Takes the next Intent that from started, checks it targets cls and builds that screen
	 * through setup. Unlike Phone.next it doesn't wait, so the start must already have happened.
	 */
	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	/**
	 * Waits through ServerStandIn.await until screen is finishing, which is how a successful
	 * register or login shows up in this test.
	 */
	private static void await(final Activity screen) throws Exception {
		ServerStandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		});
	}

	@Test
	public void myUploadsLoginQqWeiboRegisterLogoutAndLogin() throws Exception {
		ServerStandIn.start();
		final SaveFileManagerV2Activity manager = Robolectric.buildActivity(SaveFileManagerV2Activity.class).setup().get();
		// Logged out, the third bar button shows the login group instead of the upload list.
		manager.findViewById(R.id.mzw_public_bar_third).performClick();
		View prompt = manager.findViewById(R.id.mzw_share_login_group);
		assertTrue(prompt.isShown());
		manager.findViewById(R.id.mzw_share_login_btn).performClick();
		UserLoginActivity login = next(manager, UserLoginActivity.class);

		login.findViewById(com.jaldara.libs.accounts.R.id.mzw_login_qq).performClick();
		// The first social button ends in an error dialog; the test waits until one is showing,
		// then checks that its text is the generic other-error message.
		ServerStandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		assertEquals(login.getString(com.jaldara.libs.accounts.R.string.mzw_dialog_userinfo_error_other),
				((TextView) ShadowDialog.getLatestDialog().findViewById(com.jaldara.lib.R.id.relativelayout_dialog_infoview)).getText().toString());
		ShadowDialog.getLatestDialog().dismiss();
		login.findViewById(com.jaldara.libs.accounts.R.id.mzw_login_sina).performClick();
		// The second social button opens no new dialog: after idling the main looper, the earlier
		// dialog is still dismissed, the login screen is still open and nobody is logged in.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(login.isFinishing() || MzwAccountManager.getInstance().isLogin(login));

		// register from the login screen: logged in, both screens close, my uploads lists this user's
		login.findViewById(com.jaldara.libs.accounts.R.id.mzw_userinfo_reg).performClick();
		UserRegisterActivity reg = next(login, UserRegisterActivity.class);
		// nanoTime makes each run register a name not used before.
		String name = "app" + System.nanoTime();
		type(reg, com.jaldara.libs.accounts.R.id.mzw_userinfo_reg_username, name);
		type(reg, com.jaldara.libs.accounts.R.id.mzw_userinfo_reg_pwd, "secret1");
		type(reg, com.jaldara.libs.accounts.R.id.mzw_userinfo_reg_mail, name + "@example.com");
		reg.findViewById(com.jaldara.libs.accounts.R.id.mzw_reg).performClick();
		await(reg);
		assertTrue(login.isFinishing());
		// A freshly registered user has no uploads, so the count reads zero; the list loads
		// asynchronously, hence the wait before the assertion.
		final String none = manager.getString(R.string.mzw_manager_net_v2_num, 0);
		ServerStandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				return manager.getUploadTv().getText().toString().equals(none);
			}
		});
		assertEquals(none, manager.getUploadTv().getText().toString());
		assertFalse(prompt.isShown());

		// logged out, my uploads asks again; logging in on the login screen lists them again
		MzwAccountManager.getInstance().logout(manager);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prompt.isShown());
		// This time the login screen is built directly and filled with the name and password
		// registered above.
		login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		type(login, com.jaldara.libs.accounts.R.id.mzw_userinfo_login_username, name);
		type(login, com.jaldara.libs.accounts.R.id.mzw_userinfo_login_pwd, "secret1");
		login.findViewById(com.jaldara.libs.accounts.R.id.mzw_userinfo_login).performClick();
		await(login);
		assertFalse(prompt.isShown());
	}
}
