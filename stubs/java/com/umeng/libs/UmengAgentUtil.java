/*
 * Stand-in for umeng's UmengAgentUtil: updateUmeng, which Session calls at start to set up umeng's
 * analytics. The analytics stand-in (MobclickAgent) keeps nothing and needs no setting up, so
 * this does nothing.
 */
package com.umeng.libs;

import android.content.Context;

public class UmengAgentUtil {

	public static void updateUmeng(Context context, boolean flag) {
	}
}
