/*
 * Tracks whether the single in-app product named by PREMIUM_KEY has been bought, using the Play
 * Billing client and caching the answer in the default SharedPreferences. connect stores the
 * activity and whether to offer the product, then on a successful setup runs CheckPaid. That step
 * queries owned purchases, acknowledges new ones and records the premium flag with a timestamp,
 * then either continues to GetProductList to launch the purchase flow or ends the connection. A
 * completed purchase reported to the listener runs Paid, which records the flag and re-runs
 * CheckPaid. isPremium and shouldCheck read only the cached flag and timestamp, so they need no
 * connection.
 */
package app.image;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;

public class BillingManager {



    /**
     * Steps driven through handleStep; a normal run is CheckPaid followed by either GetProductList
     * or a disconnect, and Paid always leads back to CheckPaid.
     */
    enum PurchaseStep {
        GetProductList, Paid, CheckPaid
    }

    static void log(Context context, String message) {
        // no-op
    }

    /**
     * Product ID queried and offered by the billing calls; the preference key read and written
     * below is the same text but typed as a literal, so the two must be changed together.
     */
    static String PREMIUM_KEY = "premium_version";

    private BillingClient billingClient;

    /**
     * Set by connect to request the purchase flow after the ownership check; Paid clears it so the
     * check that follows a purchase disconnects instead of launching the flow again.
     */
    private boolean productListPending = false;

    /**
     * Activity from the latest connect call, used as the SharedPreferences context and to launch
     * the billing flow, so connect must run before any step.
     */
    private Activity activity;

    /**
     * Receives results from launched purchase flows; each purchase in PURCHASED state triggers one
     * Paid step whatever its product, and a non-OK result or null list changes nothing.
     */
    private PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() ==
                            Purchase.PurchaseState.PURCHASED) {
                        handleStep(PurchaseStep.Paid);
                    }
                }
            }
        }
    };


    /**
     * Reports premium only when the stored flag is true and the stored check time is recent. Times
     * are stored as milliseconds divided by 100, so the limit of 24 * 3600 = 86400 units is 8640
     * seconds, about 2.4 hours; a flag with no stored time is compared against 0 and counts as
     * stale.
     */
    public static boolean isPremium(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean value = prefs.getBoolean("premium_version", false);
        // no premium flag stored: not premium
        if (!value) return false;

        long lastcheck = prefs.getLong("check_paid_premium_version", 0);
        lastcheck = (System.currentTimeMillis() / 100 - lastcheck);
        if (lastcheck < 24 * 3600) {
            return true;
        }
        return false;
    }

    // a re-check at start-up is due unless a premium flag was confirmed recently
    public static boolean shouldCheck(Context context) {
        return !isPremium(context);
    }

    public BillingManager(Context context) {
        // The client forwards purchase results to purchaseListener; no connection is opened until
        // connect is called.
        billingClient = BillingClient.newBuilder(context)
                .setListener(purchaseListener)
                .enablePendingPurchases().build();
    }

    public void connect(Activity activity, boolean getProductList) {
        // Both fields are read later from billing callbacks, so they are set before the connection
        // starts; if setup does not return OK, no step runs.
        this.activity = activity;
        this.productListPending = getProductList;
        log(activity, "Connection");
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    handleStep(PurchaseStep.CheckPaid);
                }
            }

            // A lost connection is not reopened here; a new connect call is needed to run the
            // steps again.
            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    public void disconnect() {
        // Ends the connection only when it is up, so calling this twice or before connecting does
        // nothing.
        if (billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTED) {
            billingClient.endConnection();
        }
    }

    public void handleStep(PurchaseStep step) {
        switch (step) {
            case CheckPaid:
                QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();
                // Asks for the in-app purchases the account owns; the callback does the
                // bookkeeping and then chooses the next step.
                billingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        log(activity, "CheckPaid::onQueryPurchasesResponse");
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                            for (Purchase purchase : list) {
                                // Only the first product ID of each purchase is compared with
                                // PREMIUM_KEY.
                                if (purchase.getProducts().get(0).equals(PREMIUM_KEY)) {
                                    // A purchase that is bought but not yet acknowledged is
                                    // acknowledged here; the outcome is only passed to log.
                                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                                AcknowledgePurchaseParams.newBuilder()
                                                        .setPurchaseToken(purchase.getPurchaseToken())
                                                        .build();
                                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                                            @Override
                                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                                int responseCode = billingResult.getResponseCode();
                                                if (responseCode == BillingClient.BillingResponseCode.OK) {
                                                    log(activity, "onAcknowledgePurchaseResponse=TRUE");
                                                }
                                            }
                                        });
                                    }
                                    // The flag and a fresh timestamp are written for every
                                    // matching purchase, whatever its state; commit writes
                                    // synchronously, so isPremium sees them at once.
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                                    prefs.edit().putBoolean("premium_version", true).commit();
                                    prefs.edit().putLong("check_paid_premium_version", System.currentTimeMillis() / 100).commit();
                                    log(activity, "premium_version=TRUE");
                                }
                            }
                            // Only an empty purchase list clears the flag; a list holding other
                            // products leaves the stored flag and timestamp unchanged.
                            if (list.size() == 0) {
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                                prefs.edit().putBoolean("premium_version", false).commit();
                                log(activity, "premium_version=FALSE");
                            }
                        }
                        // Runs whether or not the query succeeded, so a failed query still leads
                        // to the purchase flow or to disconnecting.
                        if(productListPending){
                            handleStep(PurchaseStep.GetProductList);
                        } else {
                            disconnect();
                        }
                    }
                });
                break;
            case GetProductList:
                // Requests details for the one premium product so a purchase flow can be built
                // from them.
                List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                productList.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(PREMIUM_KEY)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build());
                QueryProductDetailsParams.Builder queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder();
                queryProductDetailsParams.setProductList(productList);
                billingClient.queryProductDetailsAsync(queryProductDetailsParams.build(), new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult,
                                  List<ProductDetails> productDetailsList) {
                        log(activity, "GetProductList::onProductDetailsResponse");
                        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                        // Every returned detail entry is added to the flow parameters, and the
                        // flow is launched on the stored activity; its outcome arrives in
                        // purchaseListener.
                        for (ProductDetails productDetails : productDetailsList) {
                            productDetailsParamsList.add(
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(productDetails)
                                            .build()
                            );
                        }
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .build();

                        // Launch the billing flow
                        billingClient.launchBillingFlow(activity, billingFlowParams);
                    }
                });
                break;

            case Paid:
                log(activity, "Paid");
                // Records premium as soon as a purchase is reported; the CheckPaid run below then
                // acknowledges it.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                prefs.edit().putBoolean("premium_version", true).commit();
                prefs.edit().putLong("check_paid_premium_version", System.currentTimeMillis() / 100).commit();
                // Clearing the request makes the following CheckPaid end with disconnect rather
                // than offering the product again.
                this.productListPending = false;
                handleStep(PurchaseStep.CheckPaid);
                break;
        }
    }

}
