/*
 * Implements AccountController for AccountType.MZW on top of UserDao requests. login uses username
 * and password when the parameter has no fromId, and a third-party login by openId and fromId
 * otherwise; register sends the profile fields plus any avatar, openId and fromId. Each request
 * gets a DataListener adapter that forwards onPrepare, onError, onCancel and onComplete to the
 * caller's AccountListener. In onCompleting the adapter fills in a default avatar URL when the
 * returned user has none and stores the user through MzwAccountManager.saveUser; onComplete hands
 * the user to onLoaded.
 */
package com.jaldara.libs.accounts.impl;

import android.content.Context;
import android.text.TextUtils;

import com.jaldara.lib.common.constants.Paths;
import com.jaldara.lib.common.utils.DataListener;
import com.jaldara.lib.datainterface.dao.UserDao;
import com.jaldara.lib.datainterface.domain.User;
import com.jaldara.libs.accounts.AccountController;
import com.jaldara.libs.accounts.AccountListener;
import com.jaldara.libs.accounts.AccountParameter;

public class MzwAccountController implements AccountController {

	@Override
	public void login(Context context, AccountParameter parameter, AccountListener listener){
		if(parameter == null){
			// A null parameter is reported at once with code -8888 and no parameter, and no
			// request is made.
			listener.onError(-8888, null);
			return ;
		}
		String fromId = parameter.getFromId();
		// A null or empty fromId selects username and password login.
		if(TextUtils.isEmpty(fromId)){
			login(parameter, listener ,context);
		}else{
			loginByThirdParty(parameter, listener, context);
		}
	}
	
	
	
	
	/**
	 * parameter must be non-null here, because it is dereferenced without the check that login
	 * has.
	 */
	public void register(Context context,AccountParameter parameter,AccountListener listener){
		String iconPath = parameter.getIconPath();
		String uid = parameter.getUid();
		String fromid = parameter.getFromId();
		User user = new User(parameter.getUsername(), parameter.getPwd());
		user.setSex(parameter.getSex());
		user.setMail(parameter.getMail());
		user.setBid(parameter.getBid());
		user.setPid(parameter.getPid());
		UserDao dao = new UserDao(null, Paths.PATH_PREFIX_WWW+"/api/mzw_user_reg.php");
		// Registration sets DAO type 1, third-party login sets 2, and password login leaves
		// UserDao's default type.
		dao.setType(1);
		dao.setUser(user);
		// Optional fields are sent only when they are non-empty.
		if(!TextUtils.isEmpty(iconPath))
			dao.setAvater(iconPath);
		if(!TextUtils.isEmpty(uid))
			dao.setOpenId(uid);
		if(!TextUtils.isEmpty(fromid))
			dao.setFromId(fromid);
		
		dao.setListener(new RegListener(listener,context,parameter));
		dao.first(true);

	}
	
	
	/**
	 * 第三方登录
	 */
	private void loginByThirdParty(AccountParameter paramter,AccountListener listener,Context context){
		UserDao dao = new UserDao(null, Paths.PATH_PREFIX_WWW+"/api/mzw_user_login.php");
		dao.setType(2);
		dao.setOpenId(paramter.getUid());
		dao.setFromId(paramter.getFromId());
		dao.setListener(new LoginListener(listener, context, paramter));
		dao.first(true);
	}
	
	/**登录**/
	private void login(AccountParameter paramter,AccountListener listener,Context context){
		UserDao userDao = new UserDao(null, Paths.PATH_PREFIX_WWW+"/api/mzw_user_login.php");
		User user = new User(paramter.getUsername(), paramter.getPwd());
		userDao.setUser(user);
		userDao.setListener(new LoginListener(listener, context, paramter));
		userDao.first(true);
	}

	/**
	 * The registration adapter passes null as the AccountParameter to onError, while LoginListener
	 * passes the original parameter.
	 */
	private class RegListener implements DataListener{
		private AccountListener listener;
		private Context context;
		private AccountParameter param;
		public RegListener(AccountListener listener,Context context,AccountParameter param){
			this.listener = listener;
			this.context = context;
			this.param = param;
		}
		@Override
		public void onPrepare() {
			// Exceptions from the caller's listener are caught and logged, so they do not reach
			// the DAO.
			try{
				listener.onPrepare();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError(int resultCode, Throwable ex, Object obj) {
			try{
				listener.onError(resultCode, null);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onCompleting(Object obj) {
			try{
				User user = (User) obj;
				String iconPath = user.getIcon();
				if(TextUtils.isEmpty(iconPath)){
					// The fallback avatar URL is built from the returned user id; for example,
					// userid 42 ends the URL with &uid=42.
					iconPath = Paths.PATH_PREFIX_WWW+"/bbs/uc_server/avatar.php?size=middle"+"&uid="+user.getUserid();
					user.setIcon(iconPath);
				}
				// Writes the user to the system account store, taking the password, fromId and
				// openId from the request parameter.
				MzwAccountManager.getInstance().saveUser(context, user, param);
			}catch (Throwable e) {
				// Throwable is caught, so a failed cast to User or a failed save is only logged.
				e.printStackTrace();
			}
		}

		@Override
		public void onComplete(Object obj) {
			try{
				listener.onLoaded((User) obj);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onCancel() {
			try{
				listener.onCancel();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onProgress(long progress, long len) {
			
		}
		
	}
	
	/**
	 * Same as RegListener except that onError passes the login parameter back and onCancel does
	 * not catch exceptions from the listener.
	 */
	private class LoginListener implements DataListener{
		private AccountListener listener;
		private Context context;
		private AccountParameter param;
		public LoginListener(AccountListener listener,Context context,AccountParameter param){
			this.listener = listener;
			this.context = context;
			this.param = param;
		}
		@Override
		public void onPrepare() {
			try{
				listener.onPrepare();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError(int resultCode, Throwable ex, Object obj) {
			try{
				listener.onError(resultCode, param);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onCompleting(Object obj) {
			try{
				User user = (User) obj;
				String iconPath = user.getIcon();
				if(TextUtils.isEmpty(iconPath)){
					iconPath = Paths.PATH_PREFIX_WWW+"/bbs/uc_server/avatar.php?size=middle"+"&uid="+user.getUserid();
					user.setIcon(iconPath);
				}
				MzwAccountManager.getInstance().saveUser(context, user, param);
			}catch (Throwable e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onComplete(Object obj) {
			try{
				listener.onLoaded((User) obj);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onCancel() {
			listener.onCancel();
		}

		@Override
		public void onProgress(long progress, long len) {
			
		}
		
	}
}
