/*
 * Stand-in for Play Billing's PurchasesResponseListener (com.android.billingclient.api), which is
 * not used from its registry here. Told the user's current purchases.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {

    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
