/* Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no open registry serves: it shows no ads. */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
	public static void initialize(final Context context) {
	}
}
