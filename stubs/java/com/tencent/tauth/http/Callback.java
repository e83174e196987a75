/*
 * Stand-in for the Tencent (QQ) sign-in SDK's Callback: the answer of a TencentOpenAPI request,
 * as TencentAccountController implements it.
 */
package com.tencent.tauth.http;

public interface Callback {

	void onSuccess(Object obj);

	void onFail(int code, String msg);

	void onCancel(int type);
}
