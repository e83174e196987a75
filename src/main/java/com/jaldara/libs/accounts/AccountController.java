/*
 * Contract for one account kind's login, given a context, parameters and a listener.
 */
package com.jaldara.libs.accounts;

import android.content.Context;

/**
 * 一种帐号的登录
 */
public interface AccountController {

	void login(Context context, AccountParameter parameter, AccountListener listener);
}
