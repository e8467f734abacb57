/* Stand-in for the AMoAd ad SDK, which no open registry serves: only what NativeViewSite calls; it loads no ads. */
package com.amoad;

import android.util.Log;

class Logger {
	static void d(final String tag, final String message) {
		Log.d(tag, message);
	}
}
