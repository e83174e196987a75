/*
 * A singleton that routes login to the AccountController registered for an AccountType and keeps
 * the signed-in user in Android's AccountManager under one fixed account type, with a User cached
 * in memory. saveUser writes the user's fields as string user data, adds or updates the account,
 * caches the user and broadcasts a login action. loadUser rebuilds the user from the first stored
 * account, logout removes every account of that type and broadcasts a logout action, and isLogin
 * returns loadUser's result != null. The controller map is static and filled once at class
 * initialization.
 */
package com.jaldara.libs.accounts.impl;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.jaldara.lib.datainterface.domain.User;
import com.jaldara.libs.accounts.AccountController;
import com.jaldara.libs.accounts.AccountListener;
import com.jaldara.libs.accounts.AccountParameter;
import com.jaldara.libs.accounts.AccountType;

import java.util.Arrays;
import java.util.HashMap;

public class MzwAccountManager {
	/**账户类型**/
	
	private static HashMap<AccountType, AccountController> controllers = new HashMap<AccountType, AccountController>();
	static{
		/**微博**/
		controllers.put(AccountType.WEIBO, new WeiboAccountContoller());
		// register casts this entry to MzwAccountController, so it must stay that class.
		controllers.put(AccountType.MZW, new MzwAccountController());
		/**腾讯**/
		controllers.put(AccountType.TENCENT, new TencentAccountController());
	}
	private static MzwAccountManager INSTANCE = null;
	
	private MzwAccountManager(){}
	
	/**
	 * Registration always goes to the AccountType.MZW controller.
	 */
	public void register(Context context,AccountParameter parameter,AccountListener listener){
		MzwAccountController controller = (MzwAccountController) controllers.get(AccountType.MZW);
		controller.register(context, parameter, listener);
	}
	
	public static MzwAccountManager getInstance(){
		// Lazy creation under the class lock, so concurrent first calls share one instance.
		synchronized (MzwAccountManager.class) {
			if(INSTANCE == null){
				INSTANCE = new MzwAccountManager();
			}
		}
		return INSTANCE;
	}
	
	
	/**
	 * An unregistered type is silently ignored: no request runs and the listener gets no callback.
	 */
	public void login(Context context,AccountParameter parameter,AccountType type,AccountListener listener){
		AccountController controller = controllers.get(type);
		if(controller != null)
			controller.login(context, parameter, listener);
	}
	
	/**
	 * The cache is filled by loadUser and saveUser and cleared by logout, or by loadUser when no
	 * account is stored.
	 */
	private User user;
	public User loadUser(Context context) {
		// Uses the same class lock as getInstance; saveUser and logout do not take it.
		synchronized (MzwAccountManager.class) {
			try{
	            AccountManager manager=(AccountManager)context.getSystemService(Context.ACCOUNT_SERVICE);
	            Account[] accounts = manager.getAccountsByType("com.jaldara.accounts");
	            // With no stored account the cache is cleared, so an account removed elsewhere is
	            // noticed here.
	            if(accounts == null || accounts.length == 0) {
	                user = null;
	                return null;
	            }
	            // A cached user is returned without rereading the account's user data.
	            if(user != null) return user;
	            // Only the first account of the type is read.
	            Account account = accounts[0];
	            String username = manager.getUserData(account, "userdata_username");
	            String device = manager.getUserData(account, "userdata_device");
	            String icon = manager.getUserData(account, "userdata_icon");
	            String location = manager.getUserData(account, "userdata_location");
	            String mail = manager.getUserData(account, "userdata_mail");
	            String sexs = manager.getUserData(account, "userdata_sex");
	            String userids = manager.getUserData(account, "userdata_userid");
	            // -1 marks a missing or unparsable user id; such an account counts as logged out
	            // and the cache stays as it was.
	            long userid = -1;
	            if(!TextUtils.isEmpty(userids)){
	            	try{
	            		userid = Long.valueOf(userids);
	            	}catch (Exception e) {
	            		e.printStackTrace();
					}
	            }
	            // sex defaults to 0 when it is absent or non-numeric.
	            int sex = 0;
	            if(!TextUtils.isEmpty(sexs)){
	            	try{
	            		sex = Integer.valueOf(sexs);
	            	}catch (Exception e) {
	            		e.printStackTrace();
					}
	            }
	            if(userid == -1) return null;
	            user = new User();
	            user.setUserid(userid);
	            user.setDevice(device);
	            user.setIcon(icon);
	            user.setLocation(location);
	            user.setMail(mail);
	            user.setUsername(username);
	            user.setSex(sex);
			}catch (Throwable e) {
				e.printStackTrace();
			}
		}

		// After a caught error, the previous cached value is returned, which may be null.
		return user;
	}
	
	public void saveUser(Context context,User user,AccountParameter param) {
		try{
			Bundle userdata = new Bundle();
	        // String.valueOf stores a null field as the text "null", and loadUser reads it back as
	        // that string.
	        userdata.putString("userdata_device",String.valueOf(user.getDevice()));
	        userdata.putString("userdata_icon",String.valueOf(user.getIcon()));
	        userdata.putString("userdata_location",String.valueOf(user.getLocation()));
	        userdata.putString("userdata_mail",String.valueOf(user.getMail()));
	        userdata.putString("userdata_sex",String.valueOf(user.getSex()));
	        userdata.putString("userdata_userid",String.valueOf(user.getUserid()));
	        userdata.putString("userdata_username", String.valueOf(user.getUsername()));
	        userdata.putString("userdata_fromid", String.valueOf(param.getFromId()));
	        userdata.putString("userdata_openid", String.valueOf(param.getUid()));
	        String password = param.getPwd();
	        AccountManager manager=(AccountManager)context.getSystemService(Context.ACCOUNT_SERVICE);
	        // The account name is the username, so saving a user with the same name targets the
	        // same account.
	        Account account = new Account(String.valueOf(user.getUsername()),"com.jaldara.accounts");
	        // When addAccountExplicitly returns false but an equal account is stored, the branch
	        // below overwrites its password and every user data key.
	        boolean isAdded = manager.addAccountExplicitly(account, password, userdata);
	        if(!isAdded && Arrays.asList(manager.getAccountsByType("com.jaldara.accounts")).contains(account)) {
	        	// the same name is stored already: it takes the new login's data
	        	manager.setPassword(account, password);
	        	for (String key : userdata.keySet()) {
	        		manager.setUserData(account, key, userdata.getString(key));
	        	}
	        	isAdded = true;
	        }
	        // The user is cached and the broadcast sent only when the account was added or
	        // updated.
	        if(isAdded) {
	        	this.user = user;
	        	Intent intent = new Intent("com.jaldara.market.login.success");
	        	context.sendBroadcast(intent);
	        }
		}catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void logout(Context context) {
		try{
            // Removes every account of the type without waiting for the removal results, then
            // clears the cache and broadcasts logout.
            AccountManager manager=(AccountManager)context.getSystemService(Context.ACCOUNT_SERVICE);
            Account[] accounts = manager.getAccountsByType("com.jaldara.accounts");
            for (int i = 0; accounts != null && i < accounts.length; i ++) {
            	manager.removeAccount(accounts[i], null, null);
            }
            user = null;
            Intent intent = new Intent("com.jaldara.market.logout.success");
            context.sendBroadcast(intent);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Goes through loadUser, so it can read AccountManager and fill the cache.
	 */
	public boolean isLogin(Context context){
		return loadUser(context) != null;
	}
}
