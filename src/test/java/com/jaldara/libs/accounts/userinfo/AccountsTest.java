/*
 * Runs the login and register screens under Robolectric and checks the dialog text shown for an
 * empty name, an empty password, a malformed password, a malformed mail and a missing network.
 * Each case builds a fresh activity, fills its fields, clicks submit and pumps the main looper.
 * The wait ends when a new dialog with the info view appears or the screen starts finishing. The
 * final assertion counts broadcasts across all the attempts together.
 */
package com.jaldara.libs.accounts.userinfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.jaldara.lib.config.MzwConfig;
import com.jaldara.libs.ServerStandIn;
import com.jaldara.libs.accounts.R;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * 登录页与注册页在发出请求之前的检查
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	private Application app;
	/**
	 * The nanoTime suffix gives each test instance a name no earlier run in this JVM has used
	 * against the shared server.
	 */
	private final String name = "玩家" + System.nanoTime();

	@Before
	public void setUp() throws Exception {
		// start returns at once after its first call in the JVM, so every test can call it before
		// initialising MzwConfig.
		ServerStandIn.start();
		app = RuntimeEnvironment.getApplication();
		MzwConfig.getInstance().init(app, null);
	}

	private static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	/** 点 id 后等到出现提示框或页面关闭，得提示框的说明文字(关闭时为 null) */
	private static String click(final Activity screen, int id) throws Exception {
		// Keeping the dialog from before the click lets the wait tell a new dialog apart from one
		// left by an earlier case.
		final android.app.Dialog before = ShadowDialog.getLatestDialog();
		screen.findViewById(id).performClick();
		ServerStandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				android.app.Dialog latest = ShadowDialog.getLatestDialog();
				// && binds tighter than ||, so a finishing screen ends the wait on its own, while
				// a new dialog counts only if it holds the info view.
				return screen.isFinishing() || latest != before && latest.findViewById(com.jaldara.lib.R.id.relativelayout_dialog_infoview) != null;
			}
		});
		// null means the screen closed instead of showing a message.
		return screen.isFinishing() ? null : ((TextView) ShadowDialog.getLatestDialog().findViewById(
				com.jaldara.lib.R.id.relativelayout_dialog_infoview)).getText().toString();
	}

	private String login(String user, String pwd) throws Exception {
		Activity screen = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		type(screen, R.id.mzw_userinfo_login_username, user);
		type(screen, R.id.mzw_userinfo_login_pwd, pwd);
		return click(screen, R.id.mzw_userinfo_login);
	}

	private String register(String user, String pwd, String mail) throws Exception {
		Activity screen = Robolectric.buildActivity(UserRegisterActivity.class).setup().get();
		type(screen, R.id.mzw_userinfo_reg_username, user);
		type(screen, R.id.mzw_userinfo_reg_pwd, pwd);
		type(screen, R.id.mzw_userinfo_reg_mail, mail);
		return click(screen, R.id.mzw_reg);
	}

	@Test
	public void loginChecksRefuseBeforeAnyRequest() throws Exception {
		assertEquals(app.getString(R.string.mzw_dialog_userinfo_error_username_empty), login("", "secret1"));
		assertEquals(app.getString(R.string.mzw_dialog_userinfo_error_pwd_empty), login(name, ""));
		// Five digits wrapped in spaces get the incorrect-password message, not the empty one.
		assertEquals(app.getString(R.string.mzw_dialog_userinfo_error_pwd_incorrect), login(name, " 12345 "));
		// The mail "a@" is refused with the mail message while the name and password are valid.
		assertEquals(app.getString(R.string.mzw_dialog_userinfo_error_mail_incorrect), register(name, "secret1", "a@"));
		// Clearing the active network info makes the app see no connection, so otherwise valid
		// input gets the network message.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(app.getString(R.string.mzw_dialog_userinfo_error_network), login(name, "secret1"));
		assertEquals(0, shadowOf(app).getBroadcastIntents().size());
	}
}
