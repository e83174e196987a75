package com.jaldara.libs.accounts.userinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.jaldara.lib.config.MzwConfig;
import com.jaldara.libs.ServerStandIn;
import com.jaldara.libs.accounts.R;
import com.jaldara.libs.accounts.impl.MzwAccountManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * 登录页的检查、登录、密码错、注册、注销与登录注销的广播，对着服务器替身
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	private Application app;
	private final String name = "玩家" + System.nanoTime();

	@Before
	public void setUp() throws Exception {
		ServerStandIn.start();
		app = RuntimeEnvironment.getApplication();
		MzwConfig.getInstance().init(app, null);
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** 点 id 后等到出现提示框或页面关闭，得提示框的说明文字(关闭时为 null) */
	private static String click(final Activity a, int id) throws Exception {
		final android.app.Dialog before = ShadowDialog.getLatestDialog();
		a.findViewById(id).performClick();
		ServerStandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				android.app.Dialog d = ShadowDialog.getLatestDialog();
				return a.isFinishing() || d != before && d.findViewById(com.jaldara.lib.R.id.relativelayout_dialog_infoview) != null;
			}
		});
		return a.isFinishing() ? null : ((TextView) ShadowDialog.getLatestDialog().findViewById(
				com.jaldara.lib.R.id.relativelayout_dialog_infoview)).getText().toString();
	}

	private String login(String user, String pwd) throws Exception {
		Activity a = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		type(a, R.id.mzw_userinfo_login_username, user);
		type(a, R.id.mzw_userinfo_login_pwd, pwd);
		return click(a, R.id.mzw_userinfo_login);
	}

	private String register(String user, String pwd, String mail) throws Exception {
		Activity a = Robolectric.buildActivity(UserRegisterActivity.class).setup().get();
		type(a, R.id.mzw_userinfo_reg_username, user);
		type(a, R.id.mzw_userinfo_reg_pwd, pwd);
		type(a, R.id.mzw_userinfo_reg_mail, mail);
		return click(a, R.id.mzw_reg);
	}

	private List<String> broadcasts() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	@Test
	public void loginChecksRefuseBeforeAnyRequest() throws Exception {
		assertEquals(app.getString(R.string.mzw_dialog_userinfo_error_username_empty), login("", "secret1"));
		assertEquals(app.getString(R.string.mzw_dialog_userinfo_error_pwd_empty), login(name, ""));
		assertEquals(app.getString(R.string.mzw_dialog_userinfo_error_pwd_incorrect), login(name, " 12345 "));
		assertEquals(app.getString(R.string.mzw_dialog_userinfo_error_mail_incorrect), register(name, "secret1", "a@"));
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(app.getString(R.string.mzw_dialog_userinfo_error_network), login(name, "secret1"));
		assertEquals(0, shadowOf(app).getBroadcastIntents().size());
	}

	@Test
	public void registerLogsInThenLogoutAndLoginWithWrongAndRightPassword() throws Exception {
		MzwAccountManager accounts = MzwAccountManager.getInstance();
		assertEquals(null, register(name, "secret1", "p" + System.nanoTime() + "@example.com"));
		assertTrue(accounts.isLogin(app));
		assertEquals(name, accounts.loadUser(app).getUsername());
		assertEquals(app.getString(R.string.mzw_login_sucess, name), ShadowToast.getTextOfLatestToast());

		accounts.logout(app);
		assertFalse(accounts.isLogin(app));
		assertEquals("[com.jaldara.market.login.success, com.jaldara.market.logout.success]", broadcasts().toString());
		assertEquals(app.getString(R.string.mzw_dialog_userinfo_error_username_exists),
				register(name, "secret1", "q" + System.nanoTime() + "@example.com"));

		assertEquals(app.getString(R.string.mzw_dialog_userinfo_error_pwd), login(name, "secret2"));
		assertEquals(app.getString(R.string.mzw_dialog_userinfo_error_username_noexists), login(name + "x", "secret1"));
		assertFalse(accounts.isLogin(app));
		assertEquals(null, login(name, "secret1"));
		assertEquals(name, accounts.loadUser(app).getUsername());
		assertEquals(3, broadcasts().size());
	}
}
