package com.quatalia.thinandtall;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
