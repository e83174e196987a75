/*
 * Stand-in for umeng's UmengUpdateAgent, an outside update service: the members MenuUtils calls.
 * There is no update server here: update answers "no update" (status 1) to the listener set
 * last, and there is never an update to show.
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
	private static UmengUpdateListener listener;

	/** Nothing is ever popped up or fetched here, so the two settings change nothing. */
	public static void setUpdateAutoPopup(boolean auto) {
	}

	public static void setUpdateOnlyWifi(boolean wifi) {
	}

	public static void setUpdateListener(UmengUpdateListener l) {
		listener = l;
	}

	public static void update(Context context) {
		if (listener != null) {
			listener.onUpdateReturned(1, null);
		}
	}

	/** Never reached: update finds no update to show. */
	public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
	}
}
