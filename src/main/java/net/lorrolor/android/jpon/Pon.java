/*
 * Loads the native library pon when the class is first used and exposes its only native entry
 * point.
 */
package net.lorrolor.android.jpon;

import android.content.ContentResolver;

public class Pon {
	static {
		System.loadLibrary("pon");
	}

	public static native int omanko(String host, int port, String searchType, String[] params, ResultActivity resultActivity,
			ContentResolver contentResolver);

}
