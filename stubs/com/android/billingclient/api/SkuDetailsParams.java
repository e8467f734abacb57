/* Stand-in for Google Play Billing (com.android.billingclient), which no open registry serves. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
	final List<String> skus;
	final String type;

	private SkuDetailsParams(final List<String> skus, final String type) {
		this.skus = skus;
		this.type = type;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private List<String> skus = new ArrayList<String>();
		private String type;

		public Builder setSkusList(final List<String> skus) {
			this.skus = new ArrayList<String>(skus);
			return this;
		}

		public Builder setType(final String type) {
			this.type = type;
			return this;
		}

		public SkuDetailsParams build() {
			return new SkuDetailsParams(this.skus, this.type);
		}
	}
}
