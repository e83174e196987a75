/*
 * Stand-in for umeng's UmengUpdateListener: the answer of an update check, as MenuUtils
 * implements it (status 0 an update, 1 none, 2 no wifi, 3 time out).
 */
package com.umeng.update;

public interface UmengUpdateListener {

	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
