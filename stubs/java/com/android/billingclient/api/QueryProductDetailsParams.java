// Stand-in for the Google Play Billing library (com.android.billingclient.api.QueryProductDetailsParams).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class QueryProductDetailsParams {
	private List<Product> productList = new ArrayList<>();

	private QueryProductDetailsParams() {}

	public static Builder newBuilder() {
		return new Builder();
	}

	public List<Product> getProductList() {
		return productList;
	}

	public static final class Builder {
		private final QueryProductDetailsParams params = new QueryProductDetailsParams();

		public Builder setProductList(List<Product> productList) {
			params.productList = new ArrayList<>(productList);
			return this;
		}

		/**
		 * Accepts an empty or mixed-type product list, which the library rejects.
		 */
		public QueryProductDetailsParams build() {
			return params;
		}
	}

	public static final class Product {
		private String productId;
		private String productType;

		private Product() {}

		public static Builder newBuilder() {
			return new Builder();
		}

		public String getProductId() {
			return productId;
		}

		public String getProductType() {
			return productType;
		}

		public static final class Builder {
			private final Product product = new Product();

			public Builder setProductId(String productId) {
				product.productId = productId;
				return this;
			}

			public Builder setProductType(String productType) {
				product.productType = productType;
				return this;
			}

			/**
			 * Builds without an id or type, where the library throws.
			 */
			public Product build() {
				return product;
			}
		}
	}
}
