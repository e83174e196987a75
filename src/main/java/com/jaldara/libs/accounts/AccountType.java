/*
 * Enumerates the supported account kinds; their declaration order fixes each ordinal value.
 */
package com.jaldara.libs.accounts;

/**
 * 帐号类型：自己的帐号、新浪微博、腾讯 QQ
 */
public enum AccountType {
	MZW, WEIBO, TENCENT
}
