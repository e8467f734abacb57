/* Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no open registry serves: it shows no ads. */
package com.google.android.gms.ads;

public class AdSize {
	public static final AdSize MEDIUM_RECTANGLE = new AdSize();
}
