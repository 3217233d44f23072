/*
 * Stand-in for Play Billing's SkuDetailsResponseListener (com.android.billingclient.api), which is
 * not used from its registry here. Told the products a query found.
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
