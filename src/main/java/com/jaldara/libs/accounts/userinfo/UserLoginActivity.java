/*
 * Login screen for the app's own accounts. It offers username and password sign-in, QQ and Weibo
 * buttons, and a link to registration. Every sign-in goes through MzwAccountManager with a
 * LoginListener, which shows a progress dialog and then either closes the screen on success or
 * maps error codes to messages in an info dialog. State shared across calls: `canceled` (set by
 * the progress dialog's back key, cleared by onPrepare) mutes late callbacks, `errorMsgId` carries
 * the message chosen by validation or an error, and `comment` is forwarded to registration.
 * getAssets and getResources can switch to resources loaded by reflection when
 * ResourceUtils.IS_SDK is set.
 */
package com.jaldara.libs.accounts.userinfo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jaldara.lib.common.utils.GeneralUtils;
import com.jaldara.lib.common.utils.ResourceUtils;
import com.jaldara.lib.datainterface.domain.User;
import com.jaldara.lib.view.dialog.SimpleDialog;
import com.jaldara.libs.accounts.AccountListener;
import com.jaldara.libs.accounts.AccountParameter;
import com.jaldara.libs.accounts.AccountType;
import com.jaldara.libs.accounts.R;
import com.jaldara.libs.accounts.constants.BundleConstants;
import com.jaldara.libs.accounts.impl.MzwAccountManager;
import com.jaldara.libs.accounts.push.PushUtils;
import com.jaldara.libs.accounts.utils.MockUmengUtils;
import com.jaldara.libs.accounts.view.SimpleProgressDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class UserLoginActivity extends Activity implements View.OnClickListener{

	private View backView;

	private EditText nameEdit,pwdEdit;

	private Button loginBtn,regBtn;

	private String userName,pwd;

	private SimpleDialog dialog;

	private int errorMsgId;

	private View qqView;
	private View sinaView;
	private int comment;

	private SimpleProgressDialog waitDialog;
	private boolean canceled;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When a user is already logged in, the screen closes at once and none of the views,
		// dialogs or receiver below are set up.
		if (MzwAccountManager.getInstance().isLogin(UserLoginActivity.this)) {
			Toast.makeText(UserLoginActivity.this, R.string.mzw_login_exists, Toast.LENGTH_LONG).show();
			finish();
		} else {
			ResourceUtils.initResources(this);
			setContentView(R.layout.mzw_userinfo_login);
			backView = findViewById(R.id.mzw_layout_back_mzw);
			backView.setOnClickListener(this);

			nameEdit = (EditText)findViewById(R.id.mzw_userinfo_login_username);
			pwdEdit = (EditText)findViewById(R.id.mzw_userinfo_login_pwd);

			loginBtn = (Button)findViewById(R.id.mzw_userinfo_login);
			loginBtn.setOnClickListener(this);

			regBtn= (Button)findViewById(R.id.mzw_userinfo_reg);
			regBtn.setOnClickListener(this);

			qqView = findViewById(R.id.mzw_login_qq);
			qqView.setOnClickListener(this);
			sinaView = findViewById(R.id.mzw_login_sina);
			sinaView.setOnClickListener(this);
			// `comment` stays 0 when the intent carries no bundle; a nonzero value is passed on to
			// the registration screen.
			try {
				Bundle bundle = getIntent().getBundleExtra(BundleConstants.COMMENTTOLOGIN);
				if (null != bundle) {
					comment = bundle.getInt(BundleConstants.COMMENTTOLOGIN_KEY);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			dialog = new SimpleDialog(this);
			waitDialog = new SimpleProgressDialog(this, R.string.mzw_dialog_login);
			// The back key only sets `canceled`; the login request keeps running, but its
			// callbacks are ignored until the next onPrepare resets the flag.
			waitDialog.setCallBack(new SimpleProgressDialog.CallBackforBackKey() {

				@Override
				public void extraOperate() {
					canceled = true;
				}
			});
			dialog.setTitle(R.string.mzw_info);
			dialog.setButton1(R.string.mzw_dialog_userinfo_confirm, dialogBtnListener);
			dialog.hideButton2();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.jaldara.market.login.success");
			filter.addAction("com.jaldara.market.logout.success");
			// Any login-success or logout-success broadcast closes this screen, for example one
			// sent after a login finishes on the registration screen.
			registerReceiver(accountReceiver, filter);
		}
	}
	
	private BroadcastReceiver accountReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
		
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// When onCreate finished early the receiver was never registered, so unregisterReceiver
		// throws; the exception is caught here.
		try {
			unregisterReceiver(accountReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void back(View v){
		finish();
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

	/**
	 * Does the same thing as the login-button branch of onClick.
	 */
	void login(View v){
		boolean success = checkEditText();
		if (success) {
			AccountParameter parameter = new AccountParameter();
			parameter.setUsername(userName);
			parameter.setPwd(pwd);
			MockUmengUtils.onEvent(this, "70001");
			login(parameter, AccountType.MZW, false);
		} else {
			dialog.setInfo(errorMsgId);
			dialog.show();
		}
	}

	/**
	 * The thirdParty flag goes into the LoginListener, where it decides whether an unknown-user
	 * error opens registration. Third-party logins pass a null parameter.
	 */
	private void login(AccountParameter parameter, AccountType type, boolean thirdParty)  {
		MzwAccountManager.getInstance().login(UserLoginActivity.this, parameter, type, new LoginListener(thirdParty));
	}
	
	/**
	 * Checks run in a fixed order (network, empty name, empty password, password length), and only
	 * the first failure's message is kept. For example, "  abc  " trims to "abc", whose length of
	 * 3 is below 6, so it fails as incorrect, while the untrimmed password is what gets sent.
	 */
	private boolean checkEditText(){
		try {
			if (!GeneralUtils.isNetworkEnable(this)) {
				errorMsgId = R.string.mzw_dialog_userinfo_error_network;
				return false;
			}
			userName = nameEdit.getText().toString();
			pwd = pwdEdit.getText().toString();
			if (TextUtils.isEmpty(userName)){
				errorMsgId = R.string.mzw_dialog_userinfo_error_username_empty;
				return false;
			}else if (TextUtils.isEmpty(pwd)){
				errorMsgId = R.string.mzw_dialog_userinfo_error_pwd_empty;
				return false;

			}else if (pwd.trim().length()<6){
				errorMsgId = R.string.mzw_dialog_userinfo_error_pwd_incorrect;
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	void reg(View v){
		MockUmengUtils.onEvent(this, "70002");
		openReg(null);
	}

	/**
	 * A non-null parameter carries a third-party identity (from-id, uid, avatar, name), which is
	 * prefilled into registration so the new account can be linked to it.
	 */
	private void openReg(AccountParameter parameter) {
		Intent intent =new Intent(UserLoginActivity.this, UserRegisterActivity.class);
		if (parameter != null) {
			intent.putExtra(BundleConstants.FROMID, parameter.getFromId());
			intent.putExtra(BundleConstants.UID, parameter.getUid());
			intent.putExtra(BundleConstants.AVATER, parameter.getIconPath());
			intent.putExtra(BundleConstants.USERNAME, parameter.getUsername());
		}
		if (comment!=0) {
			intent.putExtra(BundleConstants.COMMENTTOLOGIN, comment);
		}
		startActivity(intent);
	}

	void loginQQ(View v){
		MockUmengUtils.onEvent(this, "70003");
		login(null, AccountType.TENCENT, true);
	}

	void loginSina(View v){
		MockUmengUtils.onEvent(this, "70004");
		login(null, AccountType.WEIBO, true);
	}
	
	/**
	 * The isShowing guards make repeated calls harmless, and any exception from the dialog is only
	 * printed.
	 */
	private void showWaitDialog() {
		try {
			if (waitDialog != null && !waitDialog.isShowing()) {
				waitDialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void dismissWaitDialog() {
		try {
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Every path ends by closing the screen.
	 */
	private void gotoUserInfo() {
		if (comment == 0) {
		}
		finish();
	}

	@Override
	public void onClick(View v) {
		if ( v.getId()== R.id.mzw_layout_back_mzw) {
			finish();
		} else if (v.getId()== R.id.mzw_userinfo_login) {
			boolean success = checkEditText();
			if (success) {
				AccountParameter parameter = new AccountParameter();
				parameter.setUsername(userName);
				parameter.setPwd(pwd);
				MockUmengUtils.onEvent(this, "70001");
				login(parameter, AccountType.MZW, false);
			} else {
				dialog.setInfo(errorMsgId);
				dialog.show();
			}
		} else if (v.getId()== R.id.mzw_userinfo_reg) {
			MockUmengUtils.onEvent(this, "70002");
			openReg(null);
		} else if (v.getId()== R.id.mzw_login_qq) {
			MockUmengUtils.onEvent(this, "70003");
			login(null, AccountType.TENCENT, true);
		} else if (v.getId()== R.id.mzw_login_sina) {
			MockUmengUtils.onEvent(this, "70004");
			login(null, AccountType.WEIBO, true);
		}
	}

	/**
	 * Closes the info dialog that shows validation and login errors.
	 */
	private View.OnClickListener dialogBtnListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (dialog!=null) {
				if (dialog.isShowing()){
					dialog.dismiss();
				}
			}
		}
	};

	/**
	 * Manager callbacks may arrive off the main thread, so all dialog and toast work is posted
	 * through runOnUiThread.
	 */
	private class LoginListener implements AccountListener {
		
		private boolean third;
		
		public LoginListener(boolean third) {
			this.third = third;
		}

		@Override
		public void onPrepare() {
			// Resets `canceled` at the start of each attempt, so a back press during an earlier
			// attempt does not mute this one.
			canceled = false;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					showWaitDialog();
				}
			});
		}

		@Override
		public void onLoaded(final User user) {
			if (!canceled) {
				MockUmengUtils.onEvent(UserLoginActivity.this, "70005");
				runOnUiThread(new Runnable() {
	
					@Override
					public void run() {
						// Registers the user for push before the screen closes, while the Activity
						// is still there.
						PushUtils.userLogin(getApplicationContext(), user);
						dismissWaitDialog();
						gotoUserInfo();
						Toast.makeText(UserLoginActivity.this, getString(R.string.mzw_login_sucess, user.getUsername())
								, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}

		@Override
		public void onError(final int errorCode, final AccountParameter paramter) {
			if (!canceled) {
				runOnUiThread(new Runnable() {
	
					@Override
					public void run() {
						dismissWaitDialog();
						// -1 and 1001 mean the account does not exist. For a QQ or Weibo login,
						// registration is opened with the returned identity; for a password login,
						// "no such user" is shown. -2 means wrong password, and any other code,
						// including -3, gets the generic message.
						switch (errorCode) {
							case -1:
							case 1001:
								if (third) {
									Toast.makeText(UserLoginActivity.this, R.string.mzw_dialog_userinfo_error_mustreg, Toast.LENGTH_LONG).show();
									openReg(paramter);
									// Returning skips the info dialog, because the registration
									// screen takes over.
									return;
								} else {
									errorMsgId = R.string.mzw_dialog_userinfo_error_username_noexists;
								}
								break;
							case -2:
								errorMsgId = R.string.mzw_dialog_userinfo_error_pwd;
								break;
							default:
								errorMsgId = R.string.mzw_dialog_userinfo_error_other;
								break;
						}
						dialog.setInfo(errorMsgId);
						dialog.show();
					}
				});
			}
		}

		@Override
		public void onCancel() {
			if (!canceled) {
				runOnUiThread(new Runnable() {
	
					@Override
					public void run() {
						dismissWaitDialog();
					}
				});
			}
		}
	}
	
	/* 以下为获取assets资源方法 */

	private AssetManager am;
	private Resources resources;
	
	/**
	 * Loads the resources only once, and only in SDK mode. It calls the base class's getResources
	 * to avoid recursing into the override below. If reflection fails, the fields stay null and
	 * the next call tries again.
	 */
	private void initResources() {
		if (ResourceUtils.IS_SDK && resources == null) {
			try {
				Class<?> util = Class.forName("com.jaldara.embed.ResUtils");
				Method method = util.getMethod("getResourceEntry", Context.class, DisplayMetrics.class, Configuration.class);
				Object res = method.invoke(null, this, super.getResources().getDisplayMetrics(), super.getResources().getConfiguration());
				Class<?> resEntryClazz = Class.forName("com.jaldara.embed.ResUtils$ResourceEntry");
				Field assetsField = resEntryClazz.getDeclaredField("assetManager");
				assetsField.setAccessible(true);
				Field resourcesField = resEntryClazz.getDeclaredField("resources");
				resourcesField.setAccessible(true);
				am = (AssetManager) assetsField.get(res);
				resources = (Resources) resourcesField.get(res);
			} catch(Throwable e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public AssetManager getAssets() {
		initResources();
		// Falls back to the Activity's own assets when no SDK assets were loaded.
		return am == null ? super.getAssets() : am;
	}
	
	@Override
	public Resources getResources() {
		initResources();
		return resources == null ? super.getResources() : resources;
	}
	
	
	
	
	

}
