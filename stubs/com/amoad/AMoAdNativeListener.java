/* Stand-in for the AMoAd ad SDK, which no open registry serves: only what NativeViewSite calls; it loads no ads. */
package com.amoad;

public interface AMoAdNativeListener {
}
