/*
 * Stand-in for Play Billing's PurchaseHistoryRecord (com.android.billingclient.api), which is not
 * used from its registry here. A past purchase. The stand-in's users have made none, so no record
 * is ever made.
 */
package com.android.billingclient.api;

public class PurchaseHistoryRecord {

    private PurchaseHistoryRecord() {
    }
}
