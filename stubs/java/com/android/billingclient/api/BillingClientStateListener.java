/*
 * Stand-in for Play Billing's BillingClientStateListener (com.android.billingclient.api), which is
 * not used from its registry here. Told when the billing service is connected or lost.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
