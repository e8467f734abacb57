/* Stand-in for Google Play Billing (com.android.billingclient), which no open registry serves. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
	void onBillingSetupFinished(BillingResult result);

	void onBillingServiceDisconnected();
}
