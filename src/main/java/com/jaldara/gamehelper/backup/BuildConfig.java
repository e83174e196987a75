package com.jaldara.gamehelper.backup;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
