/*
 * Stand-in for the obfuscated outside class ew.h, whose a(Context) IndexActivity calls at start.
 * Nothing says what it does, so it does nothing.
 */
package com.arhglnvg.tjrgzdhejb.wdwdrj.ew;

import android.content.Context;

public class h {

	public static void a(Context context) {
	}
}
