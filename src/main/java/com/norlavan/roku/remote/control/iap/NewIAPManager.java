/*
 * Wraps the anjlab BillingProcessor to decide whether the user counts as premium, meaning they own
 * the one-time product or hold an auto-renewing subscription. The constructor creates and
 * initializes the processor. Its handler callbacks for initialization, purchase, restore and the
 * end of active subscriptions recompute the static mIsUpgraded flag. Each of them stores that flag
 * through RemoteApplication, persists it, and posts REMOVE_ADS on EventBus when the user is
 * upgraded. Billing state lives in static fields, so every instance shares it. subscribe and
 * purchase launch a Play flow only after initialization and when a connection is present.
 */
package com.norlavan.roku.remote.control.iap;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.SkuDetails;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.norlavan.roku.remote.control.R;
import com.norlavan.roku.remote.control.RemoteApplication;
import com.norlavan.roku.remote.control.util.Utils;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

public class NewIAPManager {

    private static BillingProcessor mBillingProcessor;
    /**
     * Shared premium flag. Only the billing callbacks and checkUpgradedProducts write it;
     * shouldHideAds and notifyUpgradePremium read it.
     */
    private static boolean mIsUpgraded = false;
    /**
     * Set only in onBillingInitialized. It gates subscribe, purchase, tryReloadPurchaseInfo and
     * allPriceLoaded.
     */
    private static boolean mReadyToPurchase = false;
    static final String USER_UPGRADED = "user_upgraded";



    /**
     * Subscription ids passed to the processor at construction. isSubscribed and
     * isAppSubscriptionId match against this same array.
     */
    private static final String[] mListSubs = {
            "sub.monthly",
            "sub.yearly.trial",
    };

    /**
     * Equal to the yearly entry in mListSubs, so skuYearly and skuTrial in allPriceLoaded look up
     * the same listing.
     */
    private static String currentTrialID = "sub.yearly.trial";

   public boolean shouldHideAds() {
        return mIsUpgraded;
    }

    public boolean isReadyToPurchase() {
        return mReadyToPurchase;
    }

    /**
     * Does nothing until onBillingInitialized has set mReadyToPurchase.
     */
    public void tryReloadPurchaseInfo() {
        if (mReadyToPurchase) {
            mBillingProcessor.tryReloadPurchaseInfor();
        }

    }

    /**
     * Returns true only when billing is initialized and listing details exist for the one-time
     * product, both subscriptions and the trial id. Any single null listing makes the result
     * false.
     */
    public boolean allPriceLoaded() {
        SkuDetails skuOnetime = getBillingProcessor().getPurchaseListingDetails(mListIAP[0]);
        SkuDetails  skuMonthly = getBillingProcessor().getSubscriptionListingDetails("sub.monthly");
        SkuDetails skuYearly = getBillingProcessor().getSubscriptionListingDetails("sub.yearly.trial");
        SkuDetails skuTrial = getBillingProcessor().getSubscriptionListingDetails(getTrialSubID());
        boolean allPriceLoaded = skuOnetime != null && skuMonthly != null && skuYearly != null && skuTrial != null && mReadyToPurchase;
        return allPriceLoaded;
    }

    /**
     * Only writes the value. Every caller follows this with saveUserDataToDisk so the flag is
     * persisted.
     */
    void setUpgradedToPremiumUser(boolean upgraded) {
        RemoteApplication.putConfigKeyValue(USER_UPGRADED,upgraded);
    }

    Context mContext;

    void saveUserDataToDisk() {
        RemoteApplication.saveUserData();
    }

    /**
     * An event is posted only for an upgrade, never for a downgrade. Subscribers therefore react
     * only when premium becomes active.
     */
    void notifyUpgradePremium() {
        if (mIsUpgraded) {
            EventBus.getDefault().post(new MessageEvent(MessageEvent.REMOVE_ADS));
        }
    }

    /**
     * Gates the restore-result toasts. It starts false and is turned on by restorePurchase.
     */
    private boolean mShowToast;

    public BillingProcessor getBillingProcessor() {
        return mBillingProcessor;
    }

   /**
    * The non-consumable product. Index 0 is what isPurchased, isAppNonConsumeProductId and
    * allPriceLoaded check.
    */
   private static String[] mListIAP = {
            "onenoads"
    };

    /**
     * Billing setup starts immediately. The context is kept for toasts and the
     * service-availability check.
     */
    public NewIAPManager(Context context) {
        mShowToast = false;
        mContext = context;
        billing(context);
    }

    public void billing(Context context) {
        // The product and subscription id lists at the end of this call tell the processor which
        // SKUs to manage.
        mBillingProcessor = new BillingProcessor(context, context.getResources().getString(R.string.iap_key), new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String productId, TransactionDetails details, boolean isSubscription) {
                Log.d("text", "onProductPurchased" + productId);
                // Purchases of ids outside mListIAP and mListSubs are ignored. The success toast
                // appears only for subscriptions.
                if (isAppPurchaseProductId(productId)) {
                    mIsUpgraded = true;
                    setUpgradedToPremiumUser(mIsUpgraded);
                    saveUserDataToDisk();
                    notifyUpgradePremium();
                    if (isSubscription)
                        showToast("You have successfully upgraded to Premium!", Toast.LENGTH_LONG);
                }
            }

            @Override
            public void onPurchaseHistoryRestored() {
                // Starts from the current mIsUpgraded and never resets it, so a true value stays
                // true here. An owned subscription from mListSubs that still auto-renews sets the
                // flag.
                for (String sku : mBillingProcessor.listOwnedSubscriptions())
                    if (isAppSubscriptionId(sku)) {
                        if (!isCanceledSubscription(sku)) {
                            mIsUpgraded = true;
                            break;
                        }
                    }
                // The one-time product is checked only when no subscription qualified.
                if (!mIsUpgraded) {
                    for (String sku : mBillingProcessor.listOwnedProducts())
                        if (isAppNonConsumeProductId(sku)) {
                            if (mBillingProcessor.isPurchased(sku)) {
                                mIsUpgraded = true;
                                break;
                            }
                        }
                }
                Log.d("text", "onPurchaseHistoryRestored" + mIsUpgraded+"-"+mShowToast);
                // The result is stored and broadcast only when upgraded. Toasts appear only after
                // restorePurchase has enabled mShowToast.
                if (mIsUpgraded) {
                    setUpgradedToPremiumUser(true);
                    saveUserDataToDisk();
                    notifyUpgradePremium();
                    if (mShowToast)
                        showToast("All purchases have been restored.", Toast.LENGTH_SHORT);
                } else {
                    if (mShowToast)
                        showToast("No previous purchases were found.", Toast.LENGTH_SHORT);

                }

            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
            }

            // Recomputes the flag from scratch, so it can drop back to false here.
            @Override
            public void noMoreActiveSub() {
                checkUpgradedProducts();

            }

            @Override
            public void onBillingInitialized() {
                // The ready flag is set before the check so that later purchase calls are allowed.
                mReadyToPurchase = true;
                checkUpgradedProducts();
            }
        }, Arrays.asList(mListIAP), Arrays.asList(mListSubs));
        // Starts the connection. The handler callbacks above fire later, not during this call.
        mBillingProcessor.initialize();
    }

    /**
     * Unlike the restore path, this can clear the flag. For example, a cancelled subscription plus
     * no one-time purchase stores false and posts no event.
     */
    private void checkUpgradedProducts() {
        mIsUpgraded = isPurchased() || isSubscribed();
        setUpgradedToPremiumUser(mIsUpgraded);
        saveUserDataToDisk();
        notifyUpgradePremium();
    }

    /**
     * A subscription counts only if it is subscribed and still auto-renewing. For example, if
     * sub.monthly is subscribed but not renewing, it is skipped and sub.yearly.trial is checked
     * next.
     */
    private boolean isSubscribed() {
        for (String sub : mListSubs) {
            if (mBillingProcessor.isSubscribed(sub)) {
                if (!isCanceledSubscription(sub)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Returns false while no processor exists.
     */
    private boolean isPurchased() {
        if (mBillingProcessor == null)
            return false;
        return mBillingProcessor.isPurchased(mListIAP[0]);

    }

    /**
     * Posts to the main looper so the Toast is created on the UI thread, whichever thread calls
     * this.
     */
    private void showToast(String text, int duration) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, text, duration).show();
            }
        });
    }

    /**
     * The availability check only shows a toast and then falls through to the readiness checks. If
     * subscriptions are unsupported, nothing is shown. Exceptions are printed and swallowed.
     */
    public void subscribe(Activity activity, String sku) {
        try {
            if (!mBillingProcessor.isIabServiceAvailable(mContext)) {
                showToast("In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16", Toast.LENGTH_SHORT);
            }
            if (!mReadyToPurchase) {
                showToast("Failed to purchase, please check your internet connection.", Toast.LENGTH_SHORT);
            } else if (Utils.isConnected()) {
                if (mBillingProcessor.isSubscriptionSupported()) {
                    mBillingProcessor.subscribe(activity, sku);
                }
            } else {
                showToast("Failed to purchase, please check your internet connection.", Toast.LENGTH_SHORT);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Same flow as subscribe, but for one-time products and gated on one-time purchase support.
     */
    public void purchase(Activity activity, String sku) {
        try {
            mBillingProcessor.isOneTimePurchaseSupported();
            if (!mBillingProcessor.isIabServiceAvailable(mContext)) {
                showToast("In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16", Toast.LENGTH_SHORT);
            }
            if (!mReadyToPurchase) {
                showToast("Failed to purchase, please check your internet connection.", Toast.LENGTH_SHORT);
            } else if (Utils.isConnected()) {
                if (mBillingProcessor.isOneTimePurchaseSupported()) {
                    mBillingProcessor.purchase(activity, sku);
                }
            } else {
                showToast("Failed to purchase, please check your internet connection.", Toast.LENGTH_SHORT);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
    public String getTrialSubID() {
        return currentTrialID;
    }

    /**
     * Derived by substring, with month tested first. For example, "sub.yearly.trial" has no
     * "month" but contains "year", so the result is "year". Otherwise an empty string is returned.
     */
    public String getTrialSubType() {
        if (getTrialSubID().contains("month"))
            return "month";
        else if (getTrialSubID().contains("year"))
            return "year";
        else return "";
    }
    /**
     * A missing processor or missing transaction details count as cancelled. Otherwise the
     * subscription is cancelled exactly when autoRenewing is false.
     */
    public boolean isCanceledSubscription(String sku) {
        if (mBillingProcessor != null) {
            TransactionDetails td = mBillingProcessor.getSubscriptionTransactionDetails(sku);
            if (td != null) {
                return !td.purchaseInfo.purchaseData.autoRenewing;
            }
        }
        return true;
    }


    /**
     * True for any subscription id or the one-time product id.
     */
    private boolean isAppPurchaseProductId(String sku) {
        if (isAppSubscriptionId(sku))
            return true;
        if (isAppNonConsumeProductId(sku))
            return true;
        return false;
    }

    private boolean isAppSubscriptionId(String sku) {
        for (String subid : mListSubs) {
            if (sku.equals(subid))
                return true;

        }
        return false;
    }

    /**
     * Matches only mListIAP[0] exactly. sku must be non-null.
     */
    protected boolean isAppNonConsumeProductId(String sku) {
        if (sku.equals(mListIAP[0]))
            return true;
        else
            return false;
    }


    /**
     * Turns toasts on so that onPurchaseHistoryRestored reports the outcome. The result arrives
     * through that callback, not from this call.
     */
    public void restorePurchase(boolean showToast) {
        Log.d("text", "restorePurchase");
        mShowToast = true;
        mBillingProcessor.restorePurchase();
    }
}
