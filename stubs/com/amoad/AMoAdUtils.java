/* Stand-in for the AMoAd ad SDK, which no open registry serves: only what NativeViewSite calls; it loads no ads. */
package com.amoad;

import android.content.Context;
import android.os.Handler;

class AMoAdUtils {
	static void executeOnUiThread(final Context context, final Runnable runnable) {
		new Handler(context.getMainLooper()).post(runnable);
	}
}
