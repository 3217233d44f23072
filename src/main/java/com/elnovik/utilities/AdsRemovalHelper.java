/*
 * Decides whether the app should show ads by combining three sources: Play Billing purchases of
 * the ad-removal item, a server trial check keyed by device ID and a product ID built from the
 * package name, and a server flag marking the signed-in user as ads-free. One shared instance owns
 * a BillingClient, and adding a listener starts its connection through bindIAB. Once billing setup
 * reports OK, checkAdRemovalStatus runs the three checks on a background thread into a fresh
 * IABData, saves the flags to shared preferences, and notifies listeners and local broadcast
 * receivers. Purchases made through the billing flow are acknowledged and trigger the same status
 * refresh. canShowAdsCached reads only the saved flags, so it answers before any check has run.
 */
package com.elnovik.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.ab180.airbridge.Airbridge;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import static com.elnovik.utilities.LogUtils.LOGD;
import static com.elnovik.utilities.LogUtils.LOGI;
import static com.elnovik.utilities.SharedPreference.readBoolean;
import static com.elnovik.utilities.SharedPreference.writeBoolean;

/**
 * Singleton reached through getInstance; status checks do nothing until billing setup has finished
 * and a user is logged in.
 */
public class AdsRemovalHelper {

    // Item types
    public static final String ITEM_TYPE_INAPP = BillingClient.SkuType.INAPP;

    // some fields on the getSkuDetails response bundle
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";

    // Billing response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;

    /**
     * Product ID of the ad-removal item, used to request its details and to recognise owned or
     * newly bought purchases.
     */
    public static final String AD_REMOVAL_SKU = "ads_removal";
    public static final String TEST_SKU = "android.test.purchased";

    /**
     * Codes passed to listeners' onError; in this class only IABHELPER_ERROR is dispatched.
     */
    public static final int IABHELPER_OK = 1000;
    public static final int IABHELPER_ERROR = -1000;

    public static String TAG = AdsRemovalHelper.class.getName();

    private BillingClient billingClient;

    private ServiceConnection mServiceConn;
    /**
     * Filled by checkTrial with the device ID first and the product ID second.
     */
    private String URL_FMT_TRIAL = "https://iap.newsapp.example/api/android/check_trial/%1s/%2s";

    /**
     * Assigned from the billing library's query callbacks, so they hold whatever the most recent
     * callback delivered.
     */
    private List<Purchase> purchaseQuerySkus;
    private List<PurchaseHistoryRecord> purchaseHistoryRecords;
    private final Context context;
    /**
     * Listeners receive connection, error and purchase-dialog events; removing the last one calls
     * unbindIAB.
     */
    private ArrayList<IABEventListener> listeners;
    private static AdsRemovalHelper instance = null;

    private boolean isServiceBounded;
    /**
     * Set only when billing setup reports OK; checkAdRemovalStatus requires it, and bindIAB
     * returns early once it is set.
     */
    private boolean isIABSetupDone;
    /**
     * Ads-free value from the previous check, compared with the new one to decide whether
     * EVENT_ADSFREE_CHANGED is broadcast.
     */
    private boolean lastAdsFreeState;

    private final HTTPSConnection client;

    /**
     * Set by beginTrial; makes checkTrial ask the server even when the saved on_trial flag is
     * false, and causes EVENT_IAB_TRIAL_STARTED after a successful check.
     */
    private boolean firstTrialRequest;

    /**
     * Volatile because doInBackground replaces it on a worker thread while showAds and the other
     * getters read it from the caller's thread; each check installs a new object rather than
     * editing the old one.
     */
    private volatile IABData mData;
    /**
     * start is set when binding begins, so the "total" timing logged after each check counts from
     * that moment.
     */
    private long start, end;
    private boolean isAdsFree;
    /**
     * Becomes true in setIsAdsFree; from then on checkAdsFree returns the pushed value instead of
     * asking the server.
     */
    private boolean isAdsFreeResponseAvailable;

    /**
     * Keyed by SKU ID and filled by the details callback in checkPurchase; purchaseAdRemoval needs
     * at least one entry.
     */
    private Map<String, SkuDetails> mSkuDetailsMap = new HashMap<>();
    /**
     * Last SKU ID seen in a details response; it only appears in log messages.
     */
    private String sku;

    /**
     * Receives billing-flow results. For every PURCHASED item, the SKU of the first purchase in
     * the list decides whether that item is acknowledged and treated as ad removal.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

            // When the client is not ready, the result is reported as purchase_failed whatever its
            // response code.
            if(billingClient.isReady()) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null){
                    Purchase items = purchases.get(0);

                    for (Purchase item : purchases) {
                        if (item.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            if (items.getSkus().get(0).equals(AD_REMOVAL_SKU)){

                                AcknowledgePurchaseParams ack = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(item.getPurchaseToken()).build();

                                // Acknowledgement runs asynchronously; the success event waits for
                                // an OK reply, but the dialog event and status refresh below run
                                // at once without waiting for it.
                                billingClient.acknowledgePurchase(ack, new AcknowledgePurchaseResponseListener() {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(final BillingResult billingResult) {

                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                            Log.i("Purchased", String.valueOf(billingResult.getResponseCode()));

                                            Airbridge.trackEvent("purchase_success", new HashMap() {},
                                                    new HashMap<String, Object>() {{put("ad_purchased",billingResult.getResponseCode()); }}
                                            );
                                        }

                                    }
                                });

                                // Listeners get true for a completed purchase and false for
                                // pending or unspecified states.
                                dispatchFireIAP(true);

                                // Starts a status check, broadcasts EVENT_AD_REMOVAL_PURCHASED and
                                // logs revenue.
                                onAdRemovalPurchased();

                                LOGI(TAG, "You have bought the " + sku + ". Excellent choice");
                            }
                        }
                        else if (item.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                            dispatchFireIAP(false);
                        } else if (item.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                            dispatchFireIAP(false);
                        }
                    }
                }
                else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    LOGI(TAG, "Cancelled the purchase " + sku);
                }
                else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    LOGI(TAG, "Item already owned " + sku);
                }
                else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                    LOGI(TAG, "Service Disconnected " + sku);
                }
                else {
                    LOGI(TAG, "Failed to purchase ad " + sku);

                    Airbridge.trackEvent("purchase_failed", new HashMap() {},
                            new HashMap<String, Object>() {{put("error_code",billingResult.getResponseCode());
                                                           put("error_msg", billingResult.getDebugMessage());
                            }
                    });
                }
            } else {
                LOGI(TAG, "Failed to purchase ad " + billingResult.getDebugMessage());

                Airbridge.trackEvent("purchase_failed", new HashMap() {},
                        new HashMap<String, Object>() {{put("error_code", billingResult.getResponseCode());
                            put("error_msg", billingResult.getDebugMessage());
                        }}
                );
            }
        }
    };

    /**
     * One snapshot of ad-related status. It is also the Gson target for the trial response, so its
     * field names must match that JSON; only the three trial fields are copied from the parsed
     * object. trialEndDate is compared with System.currentTimeMillis, so it is in epoch
     * milliseconds.
     */
    public static class IABData {
        public boolean isInTrial;
        public boolean purchasedRemoval;
        public long timeToExpiration;
        public long trialEndDate;
        public boolean isAdFree;
        public String adRemovalPrice;

        @Override
        public String toString() {
            // Used for log output; adRemovalPrice is not included.
            String str = "trail " + isInTrial + "\n"
                    + "timeToExpiration " + timeToExpiration + "\n"
                    + "trialEndDate " + trialEndDate + "\n"
                    + "purchsedRemoval " + purchasedRemoval + "\n"
                    + "isAdsFree " + isAdFree;
            return str;
        }
    }

    /**
     * Callbacks from status checks (onConnected or onError) and from purchases
     * (fireIAPDialogEvent).
     */
    public interface IABEventListener {
        void onConnected();
        void onError(int errorCode);
        void fireIAPDialogEvent(boolean show);
    }

    /**
     * Keeps the application context, so the long-lived singleton does not hold on to the caller's
     * activity.
     */
    private AdsRemovalHelper(Context context) {
        this.context = context.getApplicationContext();
        client = new HTTPSConnection(context);
        listeners = new ArrayList<>();
    }

    /**
     * Lazy and unsynchronized; only the first caller's context is used.
     */
    public static AdsRemovalHelper getInstance(Context context) {
        if(instance==null) {
            instance = new AdsRemovalHelper(context);
        }
        return instance;
    }

    public void addListener(IABEventListener listener) {
        // Binding happens before the listener is added, so a listener registered here misses
        // callbacks that fire synchronously during bindIAB.
        if (!isServiceBounded) bindIAB();
        listeners.add(listener);

    }

    /**
     * Unbinds only when no listeners remain.
     */
    public void removeListener(IABEventListener listener) {
        listeners.remove(listener);
        if(listeners.isEmpty()) {
            unbindIAB();
        }
    }

    /**
     * Does nothing until the SKU details response has filled the map; the outcome arrives later
     * through purchasesUpdatedListener.
     */
    public void purchaseAdRemoval(Activity activity) {
        LOGI(TAG, "sku details " + mSkuDetailsMap);
        if (mSkuDetailsMap.size() > 0) {
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(mSkuDetailsMap.get(AD_REMOVAL_SKU))
                    .build();

            LOGI(TAG, "billingflow params " + billingFlowParams);
            billingClient.launchBillingFlow(activity, billingFlowParams);
        }
    }

    public void checkAdRemovalStatus() {
        LOGI(TAG, "checkAdRemovalStatus()");

        // Runs checkPurchase once on the calling thread just for this log line, before the guard;
        // it catches its own exceptions, so without a client it logs false.
        LOGI(TAG, "Check Purchase " + checkPurchase());

        // Needs a logged-in user (normal or silent) and finished billing setup; otherwise nothing
        // is checked and no listener is called.
        if(!(CommentsManager.isLoggedIn() || CommentsManager.isLoggedInSilently()) || !isIABSetupDone) {
            LOGI(TAG, "Not logged in or IAB setup isn't done, skipping checkAdRemovalStatus");
            return;
        }

        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {
                // A fresh snapshot, so fields the checks do not set keep their defaults (false, 0,
                // null).
                mData = new IABData();

                // All three checks run even if an earlier one fails, and success needs all three;
                // for example, an empty trial response makes listeners get onError even when the
                // purchase check passed.
                boolean value = checkTrial();
                boolean value1 = checkPurchase();
                boolean value2 = checkAdsFree();

                end = System.currentTimeMillis();
                LOGI(TAG, String.format("total checkAdRemovalStatus took %d ms", end-start));
                return value1 && value && value2;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                if(aBoolean) {
                    LOGI( TAG, "doneQuery - " + mData.toString());
                    // The default is the new value, so on a first run with nothing saved the two
                    // match and no change event fires.
                    lastAdsFreeState = readBoolean("ads_free", mData.isAdFree);
                    writeBoolean("ad_removal", mData.purchasedRemoval);
                    writeBoolean("on_trial", mData.isInTrial);
                    writeBoolean("ads_free", mData.isAdFree);

                    dispatchOnConnected();

                    if(firstTrialRequest)
                        broadcastEvent("EVENT_IAB_TRIAL_STARTED");

                    if(lastAdsFreeState!=mData.isAdFree)
                        broadcastEvent("EVENT_ADSFREE_CHANGED");

                } else {
                    dispatchOnError(IABHELPER_ERROR);
                }
                // Updated on both the success and error paths.
                lastAdsFreeState = mData.isAdFree;
                super.onPostExecute(aBoolean);
            }
        };
        // Runs on the thread pool, so the check runs alongside other AsyncTasks instead of queuing
        // behind them.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns true with mData.isAdFree set, either from a value pushed by setIsAdsFree or from
     * posting the comments base JSON to the profile URL. A missing adsFree key counts as false; an
     * HTTP failure, success:false or any exception gives false.
     */
    private boolean checkAdsFree() {

        if(isAdsFreeResponseAvailable) {
            mData.isAdFree = isAdsFree;
            return true;
        }

        try {
            Response response = client.post(UserProfileManager.URL_PERSONAL_ENG, CommentsManager.getBaseJsonObject().toString());
            if (response.isSuccessful()) {
                String retval = response.body().string();
                JsonParser parser = new JsonParser();
                JsonObject object = parser.parse(retval).getAsJsonObject();
                if (object.get("success").getAsBoolean()) {
                    boolean isAdsFree = false;
                    if(object.has("adsFree")) {
                        isAdsFree = object.get("adsFree").getAsBoolean();
                    }
                    mData.isAdFree = isAdsFree;
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Reads the saved flag; static, so it works without an instance.
     */
    public static boolean onTrial() {
        boolean value = readBoolean("on_trial", false);
        return value;
    }

    /**
     * Before the first check has created mData this returns false, so no ads are shown; afterwards
     * ads show only when trial, purchase and ads-free are all false.
     */
    public boolean showAds() {

        if(mData!=null) {
            LOGI(TAG, "showAds() " + mData.toString());
        }

        return mData != null && !mData.isInTrial && !mData.purchasedRemoval && !mData.isAdFree;
    }

    public boolean purchasedAdRemoval() {
        return mData!=null && mData.purchasedRemoval;
    }

    /**
     * ANDROID_ID, used as the device key in the trial URL.
     */
    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * A package named p gives the product ID "p.ads".
     */
    public String getProductId() {
        return context.getPackageName().concat(".ads");
    }

    public boolean startedTrial() {
        return readBoolean("started_trial", false);
    }

    /**
     * Three cases: trial never started gives not in trial; started and either saved on_trial or
     * first request asks the server; otherwise not in trial. Returns false only when the server
     * answer is empty or cannot be parsed.
     */
    private boolean checkTrial() {
        if (!startedTrial()) {
            mData.isInTrial = false;
            return true;
        }

        if(onTrial() || firstTrialRequest) {

            String url = String.format(URL_FMT_TRIAL, getDeviceId(), getProductId());

            String retval = client.getDataFromServer(url);

            if (!TextUtils.isEmpty(retval)) {
                try {
                    IABData obj = new Gson().fromJson(retval, IABData.class);
                    mData.isInTrial = obj.isInTrial;
                    mData.timeToExpiration = obj.timeToExpiration;
                    mData.trialEndDate = obj.trialEndDate;

                    // For example, trialEndDate 1000 with the current time 1500 gives not in trial
                    // even if the server reported isInTrial true.
                    if(System.currentTimeMillis()>=mData.trialEndDate) {
                        mData.isInTrial = false;
                    }
                    // Saved here so the next onTrial check decides whether the server is asked
                    // again.
                    writeBoolean("on_trial", mData.isInTrial);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            mData.isInTrial = false;
            return true;
        }
        return false;
    }

    /**
     * With the client ready, starts both purchase queries and iterates whatever list
     * purchaseQuerySkus holds at that moment. The first PURCHASED entry sets purchasedRemoval by
     * its SKU and returns true, and an unacknowledged one is acknowledged and refreshed like a
     * fresh purchase. If there is none, it requests SKU details and marks no purchase. Any
     * exception returns false.
     */
    private boolean checkPurchase() {
        try {

            List<String> skuList = new ArrayList<> ();
            skuList.add(AD_REMOVAL_SKU);

            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(ITEM_TYPE_INAPP);

            if(billingClient.isReady()) {

                // Both queries only start here; their callbacks later assign the fields read
                // below.
                queryPurchasesAsync();

                queryPurchasesHistoryAsync();

                LOGI(TAG, "QUE_PUR_LIST_SIZE " + purchaseQuerySkus.size());

                LOGI(TAG, "QUE_PUR_HISTORYLIST_SIZE " + purchaseHistoryRecords.size());

                for (Purchase purchasesUpdate : purchaseQuerySkus) {

                    String sku = purchasesUpdate.getSkus().get(0);

                    if (purchasesUpdate.getPurchaseState() == (Purchase.PurchaseState.PURCHASED)) {

                        if (!purchasesUpdate.isAcknowledged()) {

                            AcknowledgePurchaseParams ack = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchasesUpdate.getPurchaseToken()).build();

                            billingClient.acknowledgePurchase(ack, new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(final BillingResult billingResult) {

                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        Log.i("Purchased", String.valueOf(billingResult.getResponseCode()));

                                        Airbridge.trackEvent("purchase_success", new HashMap() {},
                                                new HashMap<String, Object>() {{put("ad_purchased", billingResult.getResponseCode()); }}
                                        );
                                    }

                                }
                            });

                            dispatchFireIAP(true);

                            onAdRemovalPurchased();

                            LOGI(TAG, "You have bought the " + this.sku + ". Excellent choice");
                        }
                        if (sku.equals(AD_REMOVAL_SKU)) mData.purchasedRemoval = true;
                        else mData.purchasedRemoval = false;

                        return true;
                    }
                }
                // The callback fills the map that purchaseAdRemoval needs and stores the price for
                // getAdsRemovalPrice; the first entry is put before the loop and the loop puts
                // every entry again.
                billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK && skuDetailsList != null){

                            SkuDetails skuDetails = skuDetailsList.get(0);

                            mSkuDetailsMap.put(skuDetails.getSku(), skuDetails);

                            sku = skuDetails.getSku();

                            String price = skuDetails.getPrice();

                            if(sku.equals(AD_REMOVAL_SKU))
                                mData.adRemovalPrice = price;

                            for (SkuDetails item : skuDetailsList) {
                                mSkuDetailsMap.put(item.getSku(), item);
                            }
                        }
                    }
                });

                // Set before the details callback runs, since that callback only touches price and
                // map data.
                mData.purchasedRemoval = false;
            }
        } catch(Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Saving started_trial before the check is what makes checkTrial ask the server on this run.
     */
    public void beginTrial() {
        writeBoolean("started_trial", true);
        firstTrialRequest = true;
        checkAdRemovalStatus();
    }

    public long getTrialEndDate() {
        // Throws if no check has created mData yet.
        return mData.trialEndDate;
    }

    public String getAdsRemovalPrice() {
        // Empty string until a details response has supplied a price.
        if(mData!=null && mData.adRemovalPrice!=null) {
            return mData.adRemovalPrice;
        }
        return "";
    }

    public void onAdRemovalPurchased() {
        // The check runs asynchronously, so the revenue log below uses the price already known,
        // which may be empty.
        checkAdRemovalStatus();

        broadcastEvent("EVENT_AD_REMOVAL_PURCHASED");

        AnalyticsManager.logRevenue("ads_removal", getAdsRemovalPrice());
    }

    /**
     * For example, on_trial false, ads_free false and ad_removal true gives false, so no ads.
     */
    public static boolean canShowAdsCached() {
        boolean onTrail = onTrial();
        boolean adsFree = readBoolean("ads_free", false);
        boolean purchased = readBoolean("ad_removal", false);

        Log.i(TAG, String.format("canShowAdsCached: [onTrial %b,AdsFree %b,Purchased %b]", onTrail, adsFree, purchased));

        // Criteria for show ads would be
        // if user is not on trial AND he is not a ads free user AND not purchased ad removal
        // result will be false (i.e. No ads should be shown) if any of the above state is true

        return (!onTrail && !adsFree && !purchased);
    }

    /**
     * Before setup succeeds, each call builds a new BillingClient with pending purchases enabled
     * and connects it; once setup has succeeded it returns at once. On OK the setup flag is set
     * and a status check starts; any other code reports IABHELPER_ERROR to listeners.
     */
    public void bindIAB() {

        if(isIABSetupDone) {
            LOGI(TAG, "IAB setup done, skipping binding");
            return;
        }

        LOGI(TAG, "Binding to service.");
        start = System.currentTimeMillis();

        if (this.isIABSetupDone) throw new IllegalStateException("IAB helper is already set up or destroyed");
        LOGI(TAG, "Starting in-app billing setup.");
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(purchasesUpdatedListener).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                int responseCode = billingResult.getResponseCode();
                String debugMessage = billingResult.getDebugMessage();

                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    LOGI(TAG, "Billing service connected with error.");
                    dispatchOnError(IABHELPER_ERROR);
                    return;
                } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    mData.purchasedRemoval = true;
                    return;
                } else if (responseCode == BillingClient.BillingResponseCode.OK) {
                    isIABSetupDone = true;
                    end = System.currentTimeMillis();
                    LOGI(TAG, String.format("binding took %d ms", end - start));
                    checkAdRemovalStatus();
                }
                checkAdRemovalStatus();
            }
            @Override
            public void onBillingServiceDisconnected() {
                LOGI(TAG, "Billing service disconnected.");
                // Calls bindIAB again, which builds a new client only while setup has not
                // succeeded.
                bindIAB();
            }

        });
    }

    /**
     * Stores the owned-purchases list from the billing callback into purchaseQuerySkus; when not
     * ready it only logs the connection state.
     */
    private void queryPurchasesAsync() {

        if(billingClient.isReady()) {

            LOGI(TAG, "queryPurchasesAsync");

            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                    LOGI(TAG, "queryPurchasesAsync list" + purchases);
                    purchaseQuerySkus = purchases;
                }

            });
        } else {
            LOGI(TAG, "Billing connection state " + billingClient.getConnectionState());
        }

    }

    /**
     * Stores the purchase history from the billing callback; nothing in this class reads it except
     * a size log.
     */
    private void queryPurchasesHistoryAsync() {

        if(billingClient.isReady()) {

            LOGI(TAG, "queryPurchasesHistoryAsync");

            billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
                @Override
                public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchasesHistory) {
                    LOGI(TAG, "PurchaseHistoryRecord list" + purchasesHistory);

                    purchaseHistoryRecords = purchasesHistory;
                }

            });
        } else {
            LOGI(TAG, "Billing connection state " + billingClient.getConnectionState());
        }

    }

    /**
     * Listeners run on the calling thread: the main thread from onPostExecute, or the billing
     * callback thread for setup errors.
     */
    private void dispatchOnConnected() {
        for(IABEventListener listener : listeners) {
            listener.onConnected();
        }

    }

    private void dispatchFireIAP(boolean onlyproprgressBar) {
        {
            for(IABEventListener listener : listeners) {
                listener.fireIAPDialogEvent(onlyproprgressBar);
            }

        }
    }

    private void dispatchOnError(int errorCode) {
        for(IABEventListener listener : listeners) {
            listener.onError(errorCode);
        }

    }

    /**
     * Acts only when a service connection exists and the bound flag is set, and clears the flag
     * first.
     */
    public void unbindIAB() {

        if(mServiceConn!=null && isServiceBounded) {
            isServiceBounded = false;
            LOGI(TAG, "Unbinding from service.");
            if (context != null && billingClient!=null) context.unbindService(mServiceConn);
        }
    }

    /**
     * Sends an empty intent whose action is the event name, delivered only to receivers in this
     * process.
     */
    private void broadcastEvent(final String eventName) {
        final Intent event = new Intent(eventName);
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.sendBroadcast(event);
    }

    /**
     * From now on checkAdsFree uses this value instead of the server.
     */
    public void setIsAdsFree(boolean isAdsFree) {
        LOGD(TAG, "Setting isAdsFree =" + isAdsFree);
        isAdsFreeResponseAvailable = true;
        this.isAdsFree = isAdsFree;
    }

}
