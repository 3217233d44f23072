package com.android.billingclient.api;

/** For the tests only: makes the billing stand-in's user paid for a product, or unpaid again. */
public final class StandInBilling {
    private StandInBilling() {
    }

    public static void grantPurchase(String sku) {
        BillingClient.grantPurchaseForTest(sku);
    }

    public static void revokePurchases() {
        BillingClient.revokePurchasesForTest();
    }
}
