/*
 * Signs a user in through the Tencent (QQ) Open API and then logs them into the app's own account
 * system as a linked user with from-id "1". A login registers an AuthReceiver and opens the
 * Tencent sign-in page. The broadcast that carries the access token starts a chain of two
 * requests: LoadOpenIdCallBack fetches the openid, and UserInfoCallback fetches the nickname and
 * icon. The chain ends in the private login, which hands off to MzwAccountManager. The `pending`
 * field links the two kinds of call, so a new login unregisters a receiver that an earlier login
 * left behind.
 */
package com.jaldara.libs.accounts.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.jaldara.libs.accounts.AccountController;
import com.jaldara.libs.accounts.AccountListener;
import com.jaldara.libs.accounts.AccountParameter;
import com.jaldara.libs.accounts.AccountType;
import com.tencent.tauth.TencentOpenAPI;
import com.tencent.tauth.TencentOpenAPI2;
import com.tencent.tauth.bean.OpenId;
import com.tencent.tauth.bean.UserInfo;
import com.tencent.tauth.http.Callback;

public class TencentAccountController implements AccountController {

	/** the receiver of the login in progress; a new login drops the one an abandoned login left */
	private AuthReceiver pending;

	@Override
	public void login(Context context, AccountParameter parameter, final AccountListener listener) {
		// Starts from no stored WebView cookies, so the sign-in page cannot reuse an earlier
		// session; removeAllCookie clears cookies for every WebView in the app, not only this
		// page.
		CookieSyncManager syncManager = CookieSyncManager.createInstance(context);
		syncManager.startSync();
		CookieManager  cookies = CookieManager.getInstance();
		cookies.removeAllCookie();

		// The receiver is registered before the sign-in page opens, so the token broadcast cannot
		// arrive before anyone is listening.
		registerIntentReceivers(context, listener);
		TencentOpenAPI2.logIn(context, null, "get_user_info,get_user_profile,add_share,add_topic,list_album,upload_pic,add_album",
				"YOUR_TENCENT_APP_ID", "_self", "auth://tauth.qq.com/", null, null);
	}

	/**
	 * If registration throws, the exception is only printed and login still opens the sign-in
	 * page, but no token broadcast will then reach this listener.
	 */
	private void registerIntentReceivers(Context context, AccountListener listener) {
		try{
			if (pending != null) {
				unregisterIntentReceivers(pending.context, pending);
			}
			AuthReceiver receiver = new AuthReceiver(context, listener);
			pending = receiver;
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.tencent.auth.BROWSER");
			// only senders holding this app's own signature permission (the sign-in page in this app)
			context.registerReceiver(receiver, filter, context.getPackageName() + ".permission.AUTH_RECEIVER", null);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears `pending` before unregistering, so the field is reset even when unregisterReceiver
	 * throws, for example because the receiver was already removed.
	 */
	private void unregisterIntentReceivers(Context context, AuthReceiver auth) {
		pending = null;
		try{
			context.unregisterReceiver(auth);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the Tencent identity into a fresh AccountParameter and passes the caller's listener
	 * on, so the final success or error of the app-account login reaches the original caller.
	 */
	private void login(Context context, String uid, String userName, String iconPath, AccountListener listener)  {
		AccountParameter parameter = new AccountParameter();
		parameter.setFromId("1");
		parameter.setUid(uid);
		parameter.setUsername(userName);
		parameter.setIconPath(iconPath);
		MzwAccountManager.getInstance().login(context, parameter, AccountType.MZW, listener);
	}
	
	/**
	 * Keeps the Context it was registered on, because unregistering has to use that Context rather
	 * than the one passed to onReceive.
	 */
	public class AuthReceiver extends BroadcastReceiver {
		private Context context;
		private AccountListener listener;

		public AuthReceiver(Context context, AccountListener listener) {
			this.context = context;
			this.listener = listener;
		}

		@Override
		public void onReceive(Context context1, Intent intent) {
			try {
				String access_token = intent.getExtras().getString("access_token");
				unregisterIntentReceivers(context, this);
				if (!TextUtils.isEmpty(access_token)) {
					TencentOpenAPI.openid(access_token, new LoadOpenIdCallBack(access_token, listener, context));
				} else {
					// A missing or empty token is reported with the same -3 code that the request
					// callbacks use for failures.
					listener.onError(-3, null);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Second step: it keeps the access token because the user-info request needs both the token
	 * and the openid it receives.
	 */
	private class LoadOpenIdCallBack implements Callback {

		private AccountListener listener;
		private Context context;
		private String accessToken;
		public LoadOpenIdCallBack(String accessToken, AccountListener listener, Context context) {
			this.listener = listener;
			this.context = context;
			this.accessToken = accessToken;
		}

		@Override
		public void onCancel(int type) {
			listener.onCancel();
		}

		@Override
		public void onFail(int code, String msg) {
			listener.onError(-3, null);
		}

		@Override
		public void onSuccess(Object obj) {
			try {
				// If the result is not an OpenId, the cast throws, the exception is only printed,
				// and the listener is not called.
				OpenId openId = (OpenId) obj;
				String id = openId.getOpenId();
				TencentOpenAPI.userInfo(accessToken, "YOUR_TENCENT_APP_ID", id, new UserInfoCallback(id, listener, context));
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Final step: the openid becomes the uid of the linked account, and getIcon_50 supplies its
	 * icon path.
	 */
	private class UserInfoCallback implements Callback {

		private String openId;

		private AccountListener listener;
		private Context context;
		public UserInfoCallback(String openId, AccountListener listener, Context context) {
			this.listener = listener;
			this.openId = openId;
			this.context = context;
		}


		@Override
		public void onCancel(int type) {
			listener.onCancel();
		}

		@Override
		public void onFail(int code, String msg) {
			listener.onError(-3, null);
		}

		@Override
		public void onSuccess(Object obj) {
			try {
				UserInfo userInfo = (UserInfo) obj;
				login(context, openId, userInfo.getNickName(), userInfo.getIcon_50(), listener);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
}
