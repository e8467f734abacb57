/* Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no open registry serves: it shows no ads. */
package com.google.android.gms.ads;

import android.content.Context;

/** Never loads, so it is never shown. */
public class InterstitialAd {
	public InterstitialAd(final Context context) {
	}

	public void setAdUnitId(final String adUnitId) {
	}

	public void loadAd(final AdRequest request) {
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
