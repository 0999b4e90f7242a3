// Stand-in for the billing library's BillingProcessor (billing is a service that is not rebuilt
// here). It answers unpaid: nothing is owned or subscribed, there are no listings, and a purchase
// ends in onBillingError. Only a test's own call to setOwned or setListing changes that.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingProcessor {
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private final IBillingHandler handler;
    private final List<String> ownedProducts = new ArrayList<>();
    private final Map<String, TransactionDetails> subscriptions = new HashMap<>();
    private final Map<String, SkuDetails> listings = new HashMap<>();

    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler,
                            List<String> productIds, List<String> subscriptionIds) {
        this.handler = handler;
    }

    public void initialize() {
        handler.onBillingInitialized();
    }

    /** For tests only: makes a product or a subscription owned, as a completed purchase does. */
    public void setOwned(String sku, boolean subscription) {
        if (subscription) subscriptions.put(sku, new TransactionDetails(true));
        else ownedProducts.add(sku);
        handler.onProductPurchased(sku, subscription ? subscriptions.get(sku) : null, subscription);
    }

    /** For tests only: gives a product or a subscription a listing with this price. */
    public void setListing(String sku, String price) {
        listings.put(sku, new SkuDetails(price));
    }

    public void tryReloadPurchaseInfor() {
    }

    public SkuDetails getPurchaseListingDetails(String productId) {
        return listings.get(productId);
    }

    public SkuDetails getSubscriptionListingDetails(String subscriptionId) {
        return listings.get(subscriptionId);
    }

    public List<String> listOwnedProducts() {
        return new ArrayList<>(ownedProducts);
    }

    public List<String> listOwnedSubscriptions() {
        return new ArrayList<>(subscriptions.keySet());
    }

    public boolean isPurchased(String productId) {
        return ownedProducts.contains(productId);
    }

    public boolean isSubscribed(String subscriptionId) {
        return subscriptions.containsKey(subscriptionId);
    }

    public TransactionDetails getSubscriptionTransactionDetails(String subscriptionId) {
        return subscriptions.get(subscriptionId);
    }

    public static boolean isIabServiceAvailable(Context context) {
        return true;
    }

    public boolean isSubscriptionSupported() {
        return true;
    }

    public boolean isOneTimePurchaseSupported() {
        return true;
    }

    public boolean purchase(Activity activity, String productId) {
        handler.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
        return false;
    }

    public boolean subscribe(Activity activity, String subscriptionId) {
        handler.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
        return false;
    }

    public void restorePurchase() {
        handler.onPurchaseHistoryRestored();
    }

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details, boolean isSubscription);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void noMoreActiveSub();

        void onBillingInitialized();
    }
}
