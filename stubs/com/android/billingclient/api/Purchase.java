/* Stand-in for Google Play Billing (com.android.billingclient), which no open registry serves. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
	public interface PurchaseState {
		int UNSPECIFIED_STATE = 0;
		int PURCHASED = 1;
		int PENDING = 2;
	}

	private final List<String> skus;
	private final int purchaseState;
	private final long purchaseTime;

	/**
	 * Takes its fields directly; the library's Purchase parses a purchase's JSON and signature.
	 */
	public Purchase(final List<String> skus, final int purchaseState, final long purchaseTime) {
		this.skus = new ArrayList<String>(skus);
		this.purchaseState = purchaseState;
		this.purchaseTime = purchaseTime;
	}

	public List<String> getSkus() {
		return this.skus;
	}

	public int getPurchaseState() {
		return this.purchaseState;
	}

	public long getPurchaseTime() {
		return this.purchaseTime;
	}
}
