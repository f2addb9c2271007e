// Stand-in for the Google Play Billing library (com.android.billingclient.api.BillingFlowParams).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class BillingFlowParams {
	private List<ProductDetailsParams> productDetailsParamsList = new ArrayList<>();

	private BillingFlowParams() {}

	public static Builder newBuilder() {
		return new Builder();
	}

	public List<ProductDetailsParams> getProductDetailsParamsList() {
		return productDetailsParamsList;
	}

	public static final class Builder {
		private final BillingFlowParams params = new BillingFlowParams();

		public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
			params.productDetailsParamsList = new ArrayList<>(list);
			return this;
		}

		/** As the library does, refuses a flow without products. */
		public BillingFlowParams build() {
			if (params.productDetailsParamsList.isEmpty()) {
				throw new IllegalArgumentException("Details of the products must be provided.");
			}
			return params;
		}
	}

	public static final class ProductDetailsParams {
		private ProductDetails productDetails;

		private ProductDetailsParams() {}

		public static Builder newBuilder() {
			return new Builder();
		}

		public ProductDetails getProductDetails() {
			return productDetails;
		}

		public static final class Builder {
			private final ProductDetailsParams params = new ProductDetailsParams();

			public Builder setProductDetails(ProductDetails productDetails) {
				params.productDetails = productDetails;
				return this;
			}

			/**
			 * Builds even when setProductDetails was never called, while the library throws
			 * without product details.
			 */
			public ProductDetailsParams build() {
				return params;
			}
		}
	}
}
