/*
 * Signs a user in through Weibo OAuth2 and then logs them into the app's own account system as a
 * linked user with from-id "2". login clears cookies and any saved token, then starts
 * authorization with a WeiboLoginListener. On a valid session, that listener saves the token and
 * asks UsersAPI for the profile. UserInfoListener reads the screen name and image URL and calls
 * the private login, which hands off to MzwAccountManager. Each login builds its own listeners, so
 * no state is shared between logins, and every failure path reports code -3.
 */
package com.jaldara.libs.accounts.impl;

import android.content.Context;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.jaldara.libs.accounts.AccountController;
import com.jaldara.libs.accounts.AccountListener;
import com.jaldara.libs.accounts.AccountParameter;
import com.jaldara.libs.accounts.AccountType;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.UsersAPI;
import com.weibo.sdk.android.keep.AccessTokenKeeper;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;

import org.json.JSONObject;

public class WeiboAccountContoller implements AccountController {

	@Override
	public void login(Context context, AccountParameter parameter, final AccountListener listener) {
		// Clears WebView cookies and the saved Weibo token, so authorization starts without any
		// earlier session or token.
		CookieSyncManager syncManager = CookieSyncManager.createInstance(context);
		syncManager.startSync();
		CookieManager  cookies = CookieManager.getInstance();
		cookies.removeAllCookie();

		AccessTokenKeeper.clear(context);
		Weibo weibo = Weibo.getInstance("YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html");
		weibo.authorize(context, new WeiboLoginListener(listener, context));
	}
	
	private class WeiboLoginListener implements WeiboAuthListener {

		private AccountListener listener;
		private Context context;
		
		public WeiboLoginListener(AccountListener listener, Context context) {
			this.listener = listener;
			this.context = context;
		}

		@Override
		public void onComplete(Bundle values) {
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			String uid = values.getString("uid");
			Oauth2AccessToken accessToken = new Oauth2AccessToken(token, expires_in);
			if (accessToken.isSessionValid()) {
				AccessTokenKeeper.keepAccessToken(context, accessToken);
				UsersAPI usersAPI = new UsersAPI(accessToken);
				// The uid must parse as a long; Long.valueOf throws otherwise, and this method
				// does not catch it.
				usersAPI.show(Long.valueOf(uid).longValue(), new UserInfoListener(listener, context, uid));
			} else {
				// An expired or missing token is reported as -3, just like the dialog and SDK
				// errors below.
				listener.onError(-3, null);
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
			listener.onError(-3, null);
		}

		@Override
		public void onError(WeiboDialogError e) {
			listener.onError(-3, null);
		}

		@Override
		public void onCancel() {
			listener.onCancel();
		}
		
	}
	
	/**
	 * Carries the uid from the auth step, because the profile request's response is read here
	 * without it.
	 */
	private class UserInfoListener implements RequestListener {
		
		private AccountListener listener;
		private Context context;
		private String uid;
		
		public UserInfoListener(AccountListener listener, Context context, String uid) {
			this.listener = listener;
			this.context = context;
			this.uid = uid;
		}

		@Override
		public void onComplete(String response) {
			try {
				JSONObject json = new JSONObject(response);
				// optString returns "" when a key is absent, so a profile missing its name or
				// image still logs in, with empty values.
				String userName = json.optString("screen_name");
				String iconPath = json.optString("profile_image_url");
				login(context, uid, userName, iconPath, listener);
			} catch (Throwable e) {
				// A response that is not valid JSON is reported as -3 instead of leaving the
				// caller waiting.
				e.printStackTrace();
				listener.onError(-3, null);
			}
		}

		@Override
		public void onIOException(IOException e) {
			listener.onError(-3, null);
		}

		@Override
		public void onError(WeiboException e) {
			listener.onError(-3, null);
		}
		
	}
	
	/**
	 * Same hand-off as the Tencent controller, but with from-id "2", so the account manager can
	 * tell which service the uid came from.
	 */
	private void login(Context context, String uid, String userName, String iconPath, AccountListener listener)  {
		AccountParameter parameter = new AccountParameter();
		parameter.setFromId("2");
		parameter.setUid(uid);
		parameter.setUsername(userName);
		parameter.setIconPath(iconPath);
		MzwAccountManager.getInstance().login(context, parameter, AccountType.MZW, listener);
	}
	
	

}
