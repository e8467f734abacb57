/* Stand-in for the AMoAd ad SDK, which no open registry serves: only what NativeViewSite calls; it loads no ads. */
package com.amoad;

import android.view.View;

public interface AMoAdNativeFailureListener {
	/** Called when no ad could be loaded into the template view. */
	void onFailure(String sid, String tag, View templateView);
}
