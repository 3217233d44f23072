/*
 * Stand-in for Play Billing's BillingClient (com.android.billingclient.api), which is not used
 * from its registry here. It answers as the store would for a user who has paid for nothing: it
 * connects, lists the products asked for, finds no purchases and no purchase history, and every
 * purchase flow ends cancelled (USER_CANCELED), so nothing the app does can make it paid. Only a
 * test, from this package, can record a purchase (grantPurchaseForTest) and take it back
 * (revokePurchasesForTest). The connection's and the purchase flow's callbacks come on the main
 * looper; the queries answer at once on the caller's thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
    }

    public @interface ConnectionState {
        int DISCONNECTED = 0;
        int CONNECTING = 1;
        int CONNECTED = 2;
        int CLOSED = 3;
    }

    /**
     * The price the stand-in store lists every product at.
     */
    static final String STAND_IN_PRICE = "$0.99";

    private static final List<Purchase> purchases = Collections.synchronizedList(new ArrayList<Purchase>());

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile int connectionState = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * For tests only: the user owns the product from now on, as if bought and not yet acknowledged.
     */
    static void grantPurchaseForTest(String sku) {
        purchases.add(new Purchase(Collections.singletonList(sku), Purchase.PurchaseState.PURCHASED, UUID.randomUUID().toString()));
    }

    /**
     * For tests only: the user owns nothing again.
     */
    static void revokePurchasesForTest() {
        purchases.clear();
    }

    public void startConnection(final BillingClientStateListener listener) {
        connectionState = ConnectionState.CONNECTING;
        handler.post(new Runnable() {
            @Override
            public void run() {
                connectionState = ConnectionState.CONNECTED;
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public boolean isReady() {
        return connectionState == ConnectionState.CONNECTED;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        if (!isReady()) {
            listener.onQueryPurchasesResponse(disconnected(), new ArrayList<Purchase>());
            return;
        }
        List<Purchase> owned = new ArrayList<>();
        if (SkuType.INAPP.equals(skuType)) {
            synchronized (purchases) {
                owned.addAll(purchases);
            }
        }
        listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), owned);
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        if (!isReady()) {
            listener.onPurchaseHistoryResponse(disconnected(), null);
            return;
        }
        listener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<PurchaseHistoryRecord>());
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!isReady()) {
            listener.onSkuDetailsResponse(disconnected(), null);
            return;
        }
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus)
            details.add(new SkuDetails(sku, params.type, STAND_IN_PRICE));
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
    }

    /**
     * Opens the purchase flow; the user leaves it without paying, or is told the product is
     * already owned.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady())
            return disconnected();
        final SkuDetails product = params.skuDetails;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (purchasesUpdatedListener == null)
                    return;
                if (product != null && owns(product.getSku()))
                    purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned"), null);
                else
                    purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        int code = BillingResponseCode.ERROR;
        synchronized (purchases) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    purchase.acknowledge();
                    code = BillingResponseCode.OK;
                }
            }
        }
        final BillingResult result = new BillingResult(code, code == BillingResponseCode.OK ? "" : "Unknown purchase token");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    private static boolean owns(String sku) {
        synchronized (purchases) {
            for (Purchase purchase : purchases) {
                if (purchase.getSkus().contains(sku) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                    return true;
            }
        }
        return false;
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service disconnected");
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
