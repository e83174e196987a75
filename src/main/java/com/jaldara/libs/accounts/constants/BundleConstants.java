/*
 * Intent extra keys shared by the login and registration screens. The sending and reading sides
 * must use the same constant for each value.
 */
package com.jaldara.libs.accounts.constants;

/**
 * 登录、注册页之间传递的参数名
 */
public class BundleConstants {
	/** 从评论转来登录 **/
	public static final String COMMENTTOLOGIN = "commenttologin";
	public static final String COMMENTTOLOGIN_KEY = "commenttologin_key";
	/** 第三方帐号：来源、帐号 id、头像、昵称 **/
	public static final String FROMID = "fromid";
	public static final String UID = "uid";
	public static final String AVATER = "avater";
	public static final String USERNAME = "username";
}
