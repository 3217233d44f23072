/*
 * The app's analytics front. Events with their parameters go to Flurry (FlurryAgent.logEvent, as
 * the callers' "Flurry event" names say), user properties to Firebase Analytics. logOutOfSession
 * is for events raised while no screen of the app is open (a push, the widget); they are sent the
 * same way, since neither service needs an open screen to take an event.
 */
package com.elnovik.grow;

import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.utilities.LogUtils;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsManager {
    private static final String TAG = "AnalyticsManager";

    private AnalyticsManager() {
    }

    public static void log(String event, EventParameter... params) {
        Map<String, String> values = new HashMap<>();
        if (params != null) {
            for (EventParameter param : params) {
                if (param != null) {
                    values.put(param.getName(), String.valueOf(param.getValue()));
                }
            }
        }
        LogUtils.LOGV(TAG, event + " " + values);
        FlurryAgent.logEvent(event, values);
    }

    public static void logOutOfSession(String event, EventParameter... params) {
        log(event, params);
    }

    public static void logRevenue(String event, String price) {
        log(event, EventParameter.from("Price", price));
    }

    public static void setUserProperty(String name, Object value) {
        ElnoVikApplication application = ElnoVikApplication.getinstance();
        if (application == null) {
            return;
        }
        FirebaseAnalytics.getInstance(application).setUserProperty(name, String.valueOf(value));
    }

    /**
     * The feed's counterpart of the interstitial's "Ad Impression Opportunity" event: a slot of
     * the item's ad type came on screen, filled by the named network.
     */
    public static void sendAdImpressionOpportunityEvent(NativeAdItem item, String filledBy) {
        log("Ad Impression Opportunity",
                EventParameter.from("Type", ConfigFetcher.adTypeToString(item.getAdType())),
                EventParameter.from("Filled By", filledBy),
                EventParameter.from("Position", item.getPosition()));
    }
}
