/* Stand-in for Google Play Billing (com.android.billingclient), which no open registry serves. */
package com.android.billingclient.api;

public class BillingResult {
	private final int responseCode;

	public BillingResult(final int responseCode) {
		this.responseCode = responseCode;
	}

	public int getResponseCode() {
		return this.responseCode;
	}
}
