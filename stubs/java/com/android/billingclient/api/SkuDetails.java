// Stand-in for Play Billing's SkuDetails (billing is not served here): a listing's price.
package com.android.billingclient.api;

public class SkuDetails {
    private final String price;

    public SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
