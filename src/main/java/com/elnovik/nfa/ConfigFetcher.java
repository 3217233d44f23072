/*
 * Fetches an ad network configuration for each ad type, optionally per source, from a remote
 * endpoint and caches the raw JSON in shared preferences. fetchConfig answers first from a valid
 * cached copy. It goes to the network only when there was no cached answer or the cache's two-hour
 * expiry has passed. fetchFromNFA's callbacks parse the body, fall back to the cache when the body
 * is empty or lists no networks, and write back only fresh valid bodies. Every delivered response
 * passes through handleResponse, and network results reach the caller through
 * onConfigFetchedListener on the main thread.
 */
package com.elnovik.nfa;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.elnovik.R;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.utilities.CacheUtil;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.NetworkUtil;
import com.elnovik.utilities.SharedPreference;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ConfigFetcher {
    /**
     * Items which ads can represent
     */
    public static final int NATIVE = 0;
    public static final int INTERSTITIAL = 1;
    public static final int COMMENTS = 2;
    public static final int ITEM_VIEW = 3;
    public static final int FULL_CONTENT = 4;
    public static final String TAG = ConfigFetcher.class.getCanonicalName();
    /**
     * Two hours; a cached response older than this is still delivered at once, but it also
     * triggers a refetch.
     */
    private static final long CACHE_TIME = TimeUnit.HOURS.toMillis(2);

    /**
     * Filled positionally with the ad unit, the SDK level from getSystemVersion and "tablet" or
     * "phone"; a non-empty source is then appended as a query parameter.
     */
    private static String URL_FMT = "https://ads.adconfig.example/v1%1s/android/%2s/%3s"; // AdUnit, Version, Form

    private final Context context;
    private HTTPSConnection client;
    private boolean isTablet;
    /**
     * Records whether the current fetchConfig call already gave the listener a cached result;
     * fetchFromNFA snapshots it so that a network failure stays silent in that case.
     */
    private boolean respondedWithCached;

    /**
     * The tablet flag and the HTTP client use the context as passed, but only the application
     * context is stored, so the kept reference does not hold an activity.
     */
    public ConfigFetcher(Context context) {
        this.client = new HTTPSConnection(context);
        this.isTablet = context.getResources().getBoolean(R.bool.isTablet);
        this.context = context.getApplicationContext();
    }

    /**
     * Behaves like the three-argument form with no source, so it uses the source-less cache keys.
     */
    public void fetchConfig(@AdType int adType, final onConfigFetchedListener listener) {
        fetchConfig(adType,null, listener);
    }

    /**
     * The listener may be called twice: first synchronously on the caller's thread with the cached
     * result, then on the main thread once an expired cache has been refetched, because onResponse
     * does not check respondedWithCached. With no valid cached copy, only the network path
     * answers.
     */
    public void fetchConfig(@AdType int adType,@Nullable String source,final onConfigFetchedListener listener) {

        final String adUnit = getAdUnit(adType);

        // Unknown ad types and missing unit IDs end here with a synchronous onError and no
        // request.
        if (TextUtils.isEmpty(adUnit)) {
            LogUtils.LOGW(TAG, "Empty ad unit,skipping request");
            listener.onError();
            return;
        }

        // Reset on every call; fetchFromNFA hands this call's value to its own network callbacks.
        respondedWithCached = false;

        NFAResponse tempResponse = getCachedResponse(adType,source);
        if (tempResponse != null) {
            LogUtils.LOGI(LogUtils.TAG_MONETIZATION, String.format("Responded with cache with: adType %s, adUnit %s - %s", adTypeToString(adType), adUnit, tempResponse.toString()));
            handleResponse(tempResponse, adUnit,source);
            listener.onFetched(tempResponse);
            respondedWithCached = true;
        }

        // Checked even after a cache hit by passing the expiry key and CACHE_TIME to CacheUtil; a
        // successful network write stamps this key in onResponse.
        boolean isCacheExpired = CacheUtil.isCacheExpired(getCacheExpirationKey(adType,source), CACHE_TIME);

        if (!respondedWithCached || isCacheExpired)
            fetchFromNFA(adType,source,listener, adUnit);

    }

    /**
     * Being public, this can be called directly, skipping the cache lookup; the snapshot below
     * then carries whatever value the last fetchConfig call left in the field.
     */
    public void fetchFromNFA(@AdType final int adType,@Nullable String source, final onConfigFetchedListener listener, final String adUnit) {

        LogUtils.LOGI(TAG, String.format("Fetching adType %s, adUnit %s from NFA", adTypeToString(adType), adUnit));

        final String systemVersion = getSystemVersion();
        final String deviceType = getDeviceType();
        String url = String.format(URL_FMT, adUnit, systemVersion, deviceType);

        if(!TextUtils.isEmpty(source)){
            url = CommonUtilities.addURLParameter(url,"source",source);
        }

        // The callbacks below read this request's value, not the field a later call resets.
        final boolean respondedWithCached = this.respondedWithCached;
        client.getDataAsync(url, new Callback() {
            // This request's own response.
            private NFAResponse nfaResponse;

            // Builds the analytics parameters: the exception class and message, or "Empty
            // response" when there is no exception, then the resolved host IP, connectivity and
            // the current time. Resolving the IP looks up the host name, and a failed lookup only
            // drops that parameter.
            protected void reportError(Exception e, URL url) {
                List<EventParameter> list = new ArrayList<>();
                if (e != null) {
                    list.add(EventParameter.from("Cause", e.getClass().getCanonicalName()));
                    list.add(EventParameter.from("Message", TextUtils.isEmpty(e.getMessage()) ? "" : e.getMessage()));
                } else {
                    list.add(EventParameter.from("Cause", "Empty response"));
                }

                if (url != null) {
                    try {
                        list.add(EventParameter.from("IP", InetAddress.getByName(url.getHost()).getHostAddress()));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                list.add(EventParameter.from("Has internet", NetworkUtil.hasInternet(context)));
                list.add(EventParameter.from("Time", System.currentTimeMillis()));

                AnalyticsManager.log("NFA Error", list.toArray(new EventParameter[list.size()]));
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // When a cached answer was already delivered, a failure is dropped with no logging
                // or callback; otherwise the cache is the last resort before onError.
                if (!respondedWithCached) {
                    nfaResponse = getCachedResponse(adType,source);
                    if (nfaResponse != null) {
                        handleResponse(nfaResponse, adUnit,source);
                        dispatchOnFetched(listener, nfaResponse);
                    } else {
                        reportError(e, call.request().url().url());
                        dispatchOnError(listener);
                    }
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    Gson mGson = new Gson();
                    final String fetchedConfig = response.body().string();
                    // An empty body leaves nfaResponse null, and the check below falls back to the cache.
                    if (!TextUtils.isEmpty(fetchedConfig))
                        nfaResponse = mGson.fromJson(fetchedConfig, NFAResponse.class);

                    // A response is invalid when it is null, has no networks list or has an empty
                    // one, so a body that parses but lists no networks is treated like an empty
                    // body.
                    final boolean fromCache = !isValidResponse(nfaResponse);
                    if (fromCache) {
                        nfaResponse = getCachedResponse(adType,source);
                        if (nfaResponse == null) {
                            reportError(null, response.request().url().url());
                            dispatchOnError(listener);
                            return;
                        }
                    }
                    LogUtils.LOGI(LogUtils.TAG_MONETIZATION + " - " + adTypeToString(adType), nfaResponse.toString());
                    LogUtils.LOGI(LogUtils.TAG_MONETIZATION, " URL = " + response.request().url().toString());

                    handleResponse(nfaResponse, adUnit,source);
                    // Only a valid fetched body is cached and stamped; after the cached fallback the
                    // cache and its expiry stay as they were.
                    if (!fromCache) {
                        LogUtils.LOGI(TAG, String.format("Writing NFAResponse of %s to cache", adTypeToString(adType)));
                        SharedPreference.writeString(getCacheKey(adType, source), fetchedConfig);
                        SharedPreference.writeLong(getCacheExpirationKey(adType, source), System.currentTimeMillis());
                    }
                    dispatchOnFetched(listener, nfaResponse);

                } catch (Exception e) {
                    reportError(e, response.request().url().url());
                    dispatchOnError(listener);
                }
            }
        });

    }

    private void forceNetwork(List<Network> networks,String adUnit,String source) {
    }

    /**
     * Changes the response in place: it records the source, gives each network the ad unit it was
     * fetched for, and sorts the networks by their natural ordering. This runs on cached and fresh
     * responses alike before any listener sees them.
     */
    private void handleResponse(NFAResponse nfaResponse, String adUnit,@Nullable String source) {
        if (nfaResponse == null || nfaResponse.getNetworks() == null)
            return;

        nfaResponse.sourceUsed = source;

        for (Network element : nfaResponse.getNetworks())
            element.setAdUnit(adUnit);

        Collections.sort(nfaResponse.getNetworks());
    }

    /**
     * Delivers the given response on the main looper.
     */
    private void dispatchOnFetched(final onConfigFetchedListener listener, final NFAResponse nfaResponse) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFetched(nfaResponse);
            }
        });
    }

    /**
     * Counterpart of dispatchOnFetched for failures, also posted to the main looper.
     */
    private void dispatchOnError(final onConfigFetchedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError();
            }
        });
    }


    @Nullable
    private NFAResponse getCachedResponse(@AdType int adType,@Nullable String source) {
        LogUtils.LOGI(TAG, String.format("Recovering NFAResponse of %s", adTypeToString(adType)));

        String cachedResponse = SharedPreference.readString(getCacheKey(adType, source), "");
        if (TextUtils.isEmpty(cachedResponse))
            return null;

        try {
            Gson mGson = new Gson();
            NFAResponse nfaResponse = mGson.fromJson(cachedResponse, NFAResponse.class);
            if (isValidResponse(nfaResponse)) {
                LogUtils.LOGI(TAG, String.format("Recovered - %s", nfaResponse.toString()));
                return nfaResponse;
            }
        } catch (Exception e) {
            LogUtils.LOGI(TAG, String.format("Could not recover - %s", adTypeToString(adType)));
        }

        return null;
    }

    private boolean isValidResponse(NFAResponse response) {
        return response != null && response.getNetworks() != null && !response.getNetworks().isEmpty();
    }

    /**
     * Gets the phones current version
     *
     * @return version
     */
    private String getSystemVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * Gets device type: phone or tablet
     *
     * @return device type
     */
    private String getDeviceType() {
        return isTablet ? "tablet" : "phone";
    }

    /**
     * Starts from the native unit ID, which also remains the answer for any value outside the five
     * types. INTERSTITIAL prefers a unit stored in shared preferences and falls back to the
     * built-in interstitial ID only when that entry is empty.
     */
    public static String getAdUnit(@AdType int adType) {
        String adUnit = ElnoVikApplication.getDFPNativeUnitID();
        if (adType == INTERSTITIAL) { /* If no remote settings could be found */
            adUnit = SharedPreference.readString("IOS_CONFIG_NTERSTITIAL", "");
            if (TextUtils.isEmpty(adUnit))
                adUnit = ElnoVikApplication.getDFPInterstitialUnitID();
        } else if (adType == NATIVE) {
            adUnit = ElnoVikApplication.getDFPNativeUnitID();
        } else if (adType == ITEM_VIEW) {
            adUnit = ElnoVikApplication.getDFPNativeUnitID();
        } else if (adType == COMMENTS) {
            adUnit = ElnoVikApplication.getDfpCommentsUnitID();
        } else if (adType == FULL_CONTENT){
            adUnit = ElnoVikApplication.getDFPNativeUnitID();
        }

        return adUnit;
    }

    /**
     * Gives the short name used in logs and cache keys; an unknown type yields an empty string, so
     * its keys become just "NFA_" plus the source.
     */
    public static String adTypeToString(@AdType int adType) {
        if (adType == NATIVE)
            return "feed";
        if (adType == COMMENTS)
            return "comments";
        if (adType == INTERSTITIAL)
            return "interstitial";
        if (adType == ITEM_VIEW)
            return "itemview";
        if (adType == FULL_CONTENT)
            return "full_content";
        return "";
    }

    /**
     * Example: COMMENTS with source "home" gives "NFA_commentshome", and with a null or empty
     * source it gives "NFA_comments". The expiration key appends "_EXP" to the same string.
     */
    public String getCacheKey(@AdType int adType,@Nullable  String source) {
        return "NFA_" + adTypeToString(adType).concat(TextUtils.isEmpty(source)?"":source);
    }
    public String getCacheExpirationKey(@AdType int adType,@Nullable String source) {
        return "NFA_" + adTypeToString(adType).concat(TextUtils.isEmpty(source)?"":source).concat("_EXP");
    }

    /**
     * Marker kept only in source, letting lint restrict int parameters to the five ad type
     * constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({NATIVE, INTERSTITIAL, COMMENTS, ITEM_VIEW, FULL_CONTENT})
    public @interface AdType {
    }

    /**
     * Gets one result or one error per delivery path; see fetchConfig for when both the cache and
     * the network deliver.
     */
    public interface onConfigFetchedListener {
        void onFetched(NFAResponse result);

        void onError();
    }
}
