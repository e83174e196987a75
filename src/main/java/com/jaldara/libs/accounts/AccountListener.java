package com.jaldara.libs.accounts;

import com.jaldara.lib.datainterface.domain.User;

/**
 * <h2>帐号返回接口</h2>
 */
public interface AccountListener {

	/**
	 * 准备
	 * 
	 */
	void onPrepare();

	/**
	 * 异常
	 * 
	 */
	void onError(int code,AccountParameter accountParameter);

	/**
	 * 取消
	 */
	void onCancel();

	
	/**
	 * 加载完毕
	 */
	void onLoaded(User user);
}
