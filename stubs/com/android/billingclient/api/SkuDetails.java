/* Stand-in for Google Play Billing (com.android.billingclient), which no open registry serves. */
package com.android.billingclient.api;

public class SkuDetails {
	private final String sku;

	SkuDetails(final String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return this.sku;
	}
}
