// Stand-in for the Google Play Billing library (com.android.billingclient.api.AcknowledgePurchaseParams).
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
	private String purchaseToken;

	private AcknowledgePurchaseParams() {}

	public static Builder newBuilder() {
		return new Builder();
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}

	public static final class Builder {
		private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

		public Builder setPurchaseToken(String purchaseToken) {
			params.purchaseToken = purchaseToken;
			return this;
		}

		/**
		 * A missing token passes here; the real library throws instead.
		 */
		public AcknowledgePurchaseParams build() {
			return params;
		}
	}
}
