/*
 * Stand-in for Play Billing's SkuDetails (com.android.billingclient.api), which is not used from
 * its registry here. A product of the store: its id, type and price.
 */
package com.android.billingclient.api;

public class SkuDetails {

    private final String sku;
    private final String type;
    private final String price;

    SkuDetails(String sku, String type, String price) {
        this.sku = sku;
        this.type = type;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "SkuDetails{" + sku + ", " + type + ", " + price + "}";
    }
}
