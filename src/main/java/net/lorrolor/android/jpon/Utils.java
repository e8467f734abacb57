/*
 * Builds, once per process, a cached map from version IDs to display labels using two parallel
 * string-array resources. The method is synchronized so that concurrent first calls build the map
 * only once.
 */
package net.lorrolor.android.jpon;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Utils {
	private static Map<String, String> versionToName = null;

	public static synchronized Map<String, String> getVersionToName(
			Context context) {
		if (versionToName == null) {
			versionToName = new HashMap<String, String>();
			String[] names = context.getResources().getStringArray(
					R.array.versionLabels);
			String[] ids = context.getResources().getStringArray(
					R.array.versionsX);
			// Pairs the arrays by index, so names must be at least as long as ids or an
			// ArrayIndexOutOfBoundsException is thrown. A duplicate ID keeps the last label.
			for (int i = 0; i < ids.length; ++i) {
				versionToName.put(ids[i], names[i]);
			}
		}
		return versionToName;
	}

}
