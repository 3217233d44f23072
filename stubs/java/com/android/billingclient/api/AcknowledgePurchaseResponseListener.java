/*
 * Stand-in for Play Billing's AcknowledgePurchaseResponseListener (com.android.billingclient.api),
 * which is not used from its registry here. Told the result of an acknowledgement.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
