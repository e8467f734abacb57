/* Stand-in for Google Play Billing (com.android.billingclient), which no open registry serves. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
	void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
}
