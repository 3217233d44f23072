/*
 * Stand-in for Play Billing's PurchaseHistoryResponseListener (com.android.billingclient.api),
 * which is not used from its registry here. Told the user's past purchases.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {

    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecords);
}
