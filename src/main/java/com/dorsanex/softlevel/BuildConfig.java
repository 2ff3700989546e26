package com.dorsanex.softlevel;

public final class BuildConfig {

	public static final boolean DEBUG = true;
}
