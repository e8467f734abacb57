/* Stand-in for Google Play Billing (com.android.billingclient), which no open registry serves. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers unpaid: the connection is OK, no purchase is found unless a test has set one with
 * {@link #setPurchases}, and a billing flow buys nothing.
 */
public class BillingClient {
	public interface BillingResponseCode {
		int OK = 0;
		int USER_CANCELED = 1;
	}

	public interface SkuType {
		String SUBS = "subs";
	}

	private static List<Purchase> purchases = new ArrayList<Purchase>();
	private static final List<String> launchedSkus = new ArrayList<String>();

	private final PurchasesUpdatedListener listener;

	private BillingClient(final PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	/** For tests only: the purchases that later queries find. */
	public static void setPurchases(final List<Purchase> list) {
		purchases = new ArrayList<Purchase>(list);
	}

	/** For tests only: the skus of every billing flow launched so far. */
	public static List<String> getLaunchedSkus() {
		return launchedSkus;
	}

	public static Builder newBuilder(final Context context) {
		return new Builder();
	}

	public void startConnection(final BillingClientStateListener stateListener) {
		stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
	}

	public void endConnection() {
	}

	public void queryPurchasesAsync(final String skuType, final PurchasesResponseListener responseListener) {
		responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK),
				new ArrayList<Purchase>(purchases));
	}

	public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
		final List<SkuDetails> details = new ArrayList<SkuDetails>();
		for (final String sku : params.skus) {
			details.add(new SkuDetails(sku));
		}
		responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
	}

	public BillingResult launchBillingFlow(final Activity activity, final BillingFlowParams params) {
		launchedSkus.add(params.skuDetails.getSku());
		final BillingResult result = new BillingResult(BillingResponseCode.USER_CANCELED);
		this.listener.onPurchasesUpdated(result, null);
		return result;
	}

	public static class Builder {
		private PurchasesUpdatedListener listener;

		public Builder enablePendingPurchases() {
			return this;
		}

		public Builder setListener(final PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public BillingClient build() {
			return new BillingClient(this.listener);
		}
	}
}
