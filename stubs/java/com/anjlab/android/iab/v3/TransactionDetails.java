// Stand-in for the billing library's transaction details (billing is not served here).
package com.anjlab.android.iab.v3;

public class TransactionDetails {
    public final PurchaseInfo purchaseInfo;

    public TransactionDetails(boolean autoRenewing) {
        purchaseInfo = new PurchaseInfo();
        purchaseInfo.purchaseData.autoRenewing = autoRenewing;
    }

    public static class PurchaseInfo {
        public final PurchaseData purchaseData = new PurchaseData();
    }

    public static class PurchaseData {
        public boolean autoRenewing;
    }
}
