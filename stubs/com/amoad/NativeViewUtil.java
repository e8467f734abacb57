/* Stand-in for the AMoAd ad SDK, which no open registry serves: only what NativeViewSite calls; it loads no ads. */
package com.amoad;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.lang.ref.WeakReference;

class NativeViewUtil {
	static View inflate(final Context context, final int layoutId) {
		return LayoutInflater.from(context).inflate(layoutId, null);
	}

	/** There is no ad network here: every load ends, on the UI thread, in the failure listener. */
	static void asyncLoadInfo(final Context context, final String sid, final String tag,
			final WeakReference<View> templateViewRef, final AMoAdNativeFailureListener failureListener,
			final AMoAdNativeListener listener, final AMoAdNativeViewCoder coder, final Analytics analytics) {
		AMoAdUtils.executeOnUiThread(context, new Runnable() {
			@Override
			public void run() {
				final View view = templateViewRef.get();
				if (failureListener != null && view != null) {
					failureListener.onFailure(sid, tag, view);
				}
			}
		});
	}

	/** Nothing was rendered into the template view, so there is nothing to clear. */
	static void clearView(final Context context, final View view) {
	}
}
