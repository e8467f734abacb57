package net.lorrolor.android.jpon;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
	public final static boolean DEBUG = false;
	public final static String APPLICATION_ID = "net.lorrolor.android.jpon";
	public final static String BUILD_TYPE = "release";
	public final static int VERSION_CODE = 52;
	public final static String VERSION_NAME = "1.0.52";
}
