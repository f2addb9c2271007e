// Stand-in for the Google Play Billing library (com.android.billingclient.api.ProductDetails).
package com.android.billingclient.api;

/**
 * Keeps only id and type, unlike the library's fuller product record.
 */
public final class ProductDetails {
	private final String productId;
	private final String productType;

	ProductDetails(String productId, String productType) {
		this.productId = productId;
		this.productType = productType;
	}

	public String getProductId() {
		return productId;
	}

	public String getProductType() {
		return productType;
	}
}
