// Stand-in for the Google Play Billing library (com.android.billingclient.api.QueryPurchasesParams).
package com.android.billingclient.api;

public final class QueryPurchasesParams {
	private String productType;

	private QueryPurchasesParams() {}

	public static Builder newBuilder() {
		return new Builder();
	}

	public String getProductType() {
		return productType;
	}

	public static final class Builder {
		private final QueryPurchasesParams params = new QueryPurchasesParams();

		public Builder setProductType(String productType) {
			params.productType = productType;
			return this;
		}

		/**
		 * Builds with no product type set, which the library refuses.
		 */
		public QueryPurchasesParams build() {
			return params;
		}
	}
}
