/* Stand-in for Google Play Billing (com.android.billingclient), which no open registry serves. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
	final List<String> skus;

	private SkuDetailsParams(final List<String> skus) {
		this.skus = skus;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private List<String> skus = new ArrayList<String>();

		public Builder setSkusList(final List<String> skus) {
			this.skus = new ArrayList<String>(skus);
			return this;
		}

		/** Every sku here is a subscription. */
		public Builder setType(final String type) {
			return this;
		}

		public SkuDetailsParams build() {
			return new SkuDetailsParams(this.skus);
		}
	}
}
