/*
 * Registration screen that collects username, password and email and checks them locally. It then
 * sends them to the account manager together with any third-party extras from the launching
 * intent. Results arrive through RegListener, which drives a wait dialog and a one-button info
 * dialog. The shared canceled flag, set by the back key on the wait dialog, makes late results be
 * ignored. Both local and server errors pass through errorMsgId before the info dialog shows them.
 * On success the user goes to push, a toast names them and the screen closes.
 */
package com.jaldara.libs.accounts.userinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.jaldara.lib.common.utils.GeneralUtils;
import com.jaldara.lib.datainterface.domain.User;
import com.jaldara.lib.view.dialog.SimpleDialog;
import com.jaldara.libs.accounts.AccountListener;
import com.jaldara.libs.accounts.AccountParameter;
import com.jaldara.libs.accounts.R;
import com.jaldara.libs.accounts.constants.BundleConstants;
import com.jaldara.libs.accounts.impl.MzwAccountManager;
import com.jaldara.libs.accounts.push.PushUtils;
import com.jaldara.libs.accounts.utils.MockUmengUtils;
import com.jaldara.libs.accounts.view.SimpleProgressDialog;

/**
 * 注册：用户名、密码、邮箱，检查同登录(网络、不为空、密码不少于 6 位)，邮箱还须有效。
 * 第三方帐号转来时带着来源、帐号 id、头像与昵称。注册成功即已登录。
 */
public class UserRegisterActivity extends Activity implements View.OnClickListener {

	/** 服务器的答复：用户名、邮箱已被注册 **/
	private static final int ERROR_USERNAME_EXISTS = -3;
	/**
	 * Compared with the code given to onError. Any other code shows the generic error text.
	 */
	private static final int ERROR_MAIL_EXISTS = -4;

	private EditText nameEdit, pwdEdit, mailEdit;

	private SimpleDialog dialog;

	private SimpleProgressDialog waitDialog;

	/**
	 * A string resource id chosen by checkEditText or onError and read right after by
	 * dialog.setInfo.
	 */
	private int errorMsgId;

	/**
	 * Set by the back key on the wait dialog and reset in onPrepare. While it is true, onError and
	 * onLoaded do nothing, so a registration the user backed out of neither shows an error nor
	 * closes the screen.
	 */
	private boolean canceled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mzw_userinfo_reg);
		findViewById(R.id.mzw_layout_back_mzw).setOnClickListener(this);
		findViewById(R.id.mzw_reg).setOnClickListener(this);
		nameEdit = (EditText) findViewById(R.id.mzw_userinfo_reg_username);
		pwdEdit = (EditText) findViewById(R.id.mzw_userinfo_reg_pwd);
		mailEdit = (EditText) findViewById(R.id.mzw_userinfo_reg_mail);
		// Pre-fills the name field when the launching intent carries one; without the extra the
		// field stays empty.
		String username = getIntent().getStringExtra(BundleConstants.USERNAME);
		if (username != null) {
			nameEdit.setText(username);
		}
		dialog = new SimpleDialog(this);
		dialog.setTitle(R.string.mzw_info);
		dialog.setButton1(R.string.mzw_dialog_userinfo_confirm, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// The info dialog needs only one button, and that button just closes it.
		dialog.hideButton2();
		waitDialog = new SimpleProgressDialog(this, R.string.mzw_dialog_reg);
		waitDialog.setCallBack(new SimpleProgressDialog.CallBackforBackKey() {
			@Override
			public void extraOperate() {
				canceled = true;
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		MockUmengUtils.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MockUmengUtils.onResume(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.mzw_layout_back_mzw) {
			finish();
		} else if (v.getId() == R.id.mzw_reg) {
			if (checkEditText()) {
				register();
			} else {
				dialog.setInfo(errorMsgId);
				dialog.show();
			}
		}
	}

	/**
	 * Tests run in a fixed order and stop at the first failure, so exactly one message is set. The
	 * order is: network, empty name, empty password, password under six characters after trimming,
	 * empty email, and email not matching the platform pattern. Example: the password " abc12 " is
	 * not empty but trims to five characters, so the too-short message is chosen. The name is
	 * tested untrimmed, so spaces alone count as a name.
	 */
	private boolean checkEditText() {
		String pwd = pwdEdit.getText().toString();
		String mail = mailEdit.getText().toString().trim();
		if (!GeneralUtils.isNetworkEnable(this)) {
			errorMsgId = R.string.mzw_dialog_userinfo_error_network;
		} else if (TextUtils.isEmpty(nameEdit.getText().toString())) {
			errorMsgId = R.string.mzw_dialog_userinfo_error_username_empty;
		} else if (TextUtils.isEmpty(pwd)) {
			errorMsgId = R.string.mzw_dialog_userinfo_error_pwd_empty;
		} else if (pwd.trim().length() < 6) {
			errorMsgId = R.string.mzw_dialog_userinfo_error_pwd_incorrect;
		} else if (TextUtils.isEmpty(mail)) {
			errorMsgId = R.string.mzw_dialog_userinfo_error_mail_empty;
		} else if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
			errorMsgId = R.string.mzw_dialog_userinfo_error_mail_incorrect;
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Name and password are sent as typed and only the email is trimmed. The third-party extras
	 * are null when the intent lacks them.
	 */
	private void register() {
		Intent intent = getIntent();
		AccountParameter parameter = new AccountParameter();
		parameter.setUsername(nameEdit.getText().toString());
		parameter.setPwd(pwdEdit.getText().toString());
		parameter.setMail(mailEdit.getText().toString().trim());
		parameter.setFromId(intent.getStringExtra(BundleConstants.FROMID));
		parameter.setUid(intent.getStringExtra(BundleConstants.UID));
		parameter.setIconPath(intent.getStringExtra(BundleConstants.AVATER));
		MzwAccountManager.getInstance().register(this, parameter, new RegListener());
	}

	/** 回调在主线程 **/
	private class RegListener implements AccountListener {

		@Override
		public void onPrepare() {
			// Clears any earlier back-key cancel so this attempt's results are handled.
			canceled = false;
			waitDialog.show();
		}

		@Override
		public void onError(int code, AccountParameter accountParameter) {
			if (canceled) {
				return;
			}
			waitDialog.dismiss();
			if (code == ERROR_USERNAME_EXISTS) {
				errorMsgId = R.string.mzw_dialog_userinfo_error_username_exists;
			} else if (code == ERROR_MAIL_EXISTS) {
				errorMsgId = R.string.mzw_dialog_userinfo_error_mail_exists;
			} else {
				errorMsgId = R.string.mzw_dialog_userinfo_error_other;
			}
			dialog.setInfo(errorMsgId);
			dialog.show();
		}

		@Override
		public void onCancel() {
			// Only dismisses the wait dialog; nothing else is shown for a cancel.
			waitDialog.dismiss();
		}

		@Override
		public void onLoaded(User user) {
			if (canceled) {
				return;
			}
			waitDialog.dismiss();
			// Registration counts as a login, so the new user is handed to push just as after
			// signing in.
			PushUtils.userLogin(getApplicationContext(), user);
			Toast.makeText(UserRegisterActivity.this, getString(R.string.mzw_login_sucess, user.getUsername()),
					Toast.LENGTH_SHORT).show();
			finish();
		}
	}
}
