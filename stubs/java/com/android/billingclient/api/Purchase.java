/*
 * Stand-in for Play Billing's Purchase (com.android.billingclient.api), which is not used from its
 * registry here. A purchase of the user's: its products, state, token and whether it was
 * acknowledged.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class Purchase {

    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final ArrayList<String> skus;
    private final int purchaseState;
    private final String purchaseToken;
    private boolean acknowledged;

    Purchase(List<String> skus, int purchaseState, String purchaseToken) {
        this.skus = new ArrayList<>(skus);
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<>(skus);
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    void acknowledge() {
        acknowledged = true;
    }

    @Override
    public String toString() {
        return "Purchase{" + skus + ", state " + purchaseState + ", acknowledged " + acknowledged + "}";
    }
}
