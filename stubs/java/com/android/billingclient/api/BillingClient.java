// Stand-in for the Google Play Billing library (com.android.billingclient.api.BillingClient).
// It acts as a store that never takes money: the connection answers OK, no purchase is listed,
// "premium_version" is the one product it describes, and the purchase flow answers USER_CANCELED.
// Only a test's own call to registerPurchaseForTest puts a purchase in the store.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class BillingClient {

	public @interface BillingResponseCode {
		int SERVICE_DISCONNECTED = -1;
		int OK = 0;
		int USER_CANCELED = 1;
		int ITEM_NOT_OWNED = 8;
	}

	public @interface ConnectionState {
		int DISCONNECTED = 0;
		int CONNECTED = 2;
		int CLOSED = 3;
	}

	public @interface ProductType {
		String INAPP = "inapp";
	}

	/** The one product this store sells. */
	static final String PRODUCT_ID = "premium_version";

	/** Purchases registered by tests, by product id. */
	private static final Map<String, Purchase> purchases = new LinkedHashMap<>();

	/** How many purchase flows were launched in this process (read by tests). */
	private static int purchaseFlows = 0;

	/** For tests only: the store lists a purchase of productId (PURCHASED, not yet acknowledged),
	 * and a purchase flow for it completes. Passing null empties the store again. */
	public static synchronized void registerPurchaseForTest(String productId) {
		if (productId == null) {
			purchases.clear();
		} else {
			purchases.put(productId, new Purchase(productId, "token." + productId));
		}
	}

	/** For tests only: how many purchase flows the app has launched so far. */
	public static synchronized int purchaseFlowCountForTest() {
		return purchaseFlows;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public abstract void startConnection(BillingClientStateListener listener);
	public abstract void endConnection();
	public abstract int getConnectionState();
	public abstract void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener);
	public abstract void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener);
	public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);
	public abstract void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener);

	public static final class Builder {
		private PurchasesUpdatedListener listener;

		private Builder() {}

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder enablePendingPurchases() {
			return this;
		}

		public BillingClient build() {
			return new Store(listener);
		}
	}

	private static final class Store extends BillingClient {
		private final PurchasesUpdatedListener listener;
		private int state = ConnectionState.DISCONNECTED;

		Store(PurchasesUpdatedListener listener) {
			this.listener = listener;
		}

		private BillingResult result(int ok) {
			return new BillingResult(state == ConnectionState.CONNECTED ? ok : BillingResponseCode.SERVICE_DISCONNECTED);
		}

		@Override
		public void startConnection(BillingClientStateListener listener) {
			state = ConnectionState.CONNECTED;
			listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
		}

		@Override
		public void endConnection() {
			state = ConnectionState.CLOSED;
		}

		@Override
		public int getConnectionState() {
			return state;
		}

		@Override
		public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
			List<Purchase> list = new ArrayList<>();
			synchronized (BillingClient.class) {
				if (ProductType.INAPP.equals(params.getProductType())) list.addAll(purchases.values());
			}
			listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), list);
		}

		@Override
		public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
			List<ProductDetails> list = new ArrayList<>();
			for (QueryProductDetailsParams.Product product : params.getProductList()) {
				if (PRODUCT_ID.equals(product.getProductId()) && ProductType.INAPP.equals(product.getProductType())) {
					list.add(new ProductDetails(PRODUCT_ID, ProductType.INAPP));
				}
			}
			listener.onProductDetailsResponse(result(BillingResponseCode.OK), list);
		}

		@Override
		public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
			BillingResult launched = result(BillingResponseCode.OK);
			if (launched.getResponseCode() != BillingResponseCode.OK) return launched;
			List<Purchase> bought = new ArrayList<>();
			synchronized (BillingClient.class) {
				purchaseFlows++;
				for (BillingFlowParams.ProductDetailsParams p : params.getProductDetailsParamsList()) {
					Purchase purchase = purchases.get(p.getProductDetails().getProductId());
					if (purchase != null) bought.add(purchase);
				}
			}
			if (listener != null) {
				if (bought.isEmpty()) {
					listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
				} else {
					listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), bought);
				}
			}
			return launched;
		}

		@Override
		public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
			int code = BillingResponseCode.ITEM_NOT_OWNED;
			synchronized (BillingClient.class) {
				for (Purchase purchase : purchases.values()) {
					if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
						purchase.acknowledged = true;
						code = BillingResponseCode.OK;
					}
				}
			}
			listener.onAcknowledgePurchaseResponse(result(code));
		}
	}
}
