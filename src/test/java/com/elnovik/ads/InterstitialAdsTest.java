package com.elnovik.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.AppStart;
import com.elnovik.nfa.InterstitialImpressionGuardian;
import com.elnovik.nfa.interstitial.NFAInterstitialManager;
import com.elnovik.utilities.SharedPreference;
import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** Full-screen interstitials: mediated after the splash and on request, DFP, AppLovin. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InterstitialAdsTest {
    private static final String UNIT = "/dfp/interstitial";

    @Before
    public void setUp() throws Exception {
        AdsKit.resetSingletons();
    }

    /**
     * The mediated interstitial (its first network, AdMob) shows as MainActivity opens after
     * the splash, and the AppLovin interstitial when the feed is scrolled to its end.
     */
    @Test
    public void interstitialAfterTheSplashAndAtTheFeedsEnd() throws Exception {
        long before = shown("AdMob");
        Activity main = AdsKit.launch().get();
        assertEquals(1, shown("AdMob") - before);

        assertTrue(AdsKit.waitFor(() -> AdsKit.types(main).size() > 10));
        long atEnd = appLovinShown("scroll_end");
        RecyclerView feed = AdsKit.list(main);
        assertTrue(AdsKit.waitFor(() -> {
            if (feed.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                feed.smoothScrollToPosition(feed.getAdapter().getItemCount() - 1);
            }
            return appLovinShown("scroll_end") > atEnd;
        }));
    }

    /**
     * On request (a story closes asking for one) the mediated interstitial shows; the next is held
     * by the guardian for a minute even when the ad unit's hourly cap would allow it, and by the
     * unit's cap once the minute is over.
     */
    @Test
    public void onRequestTheGuardianAndTheUnitCapHold() throws Exception {
        Activity main = AppStart.launch();
        assertTrue(AdsKit.waitFor(() -> SharedPreference.readLong("NFA_interstitial_EXP", 0) > 0));
        AdsKit.idle(1000);
        long before = shown("AdMob");
        closeStoryAskingForAnAd(main);
        assertEquals(1, shown("AdMob") - before);

        // the unit's impression two hours back: only the guardian holds
        unitImpressionAt(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(2));
        closeStoryAskingForAnAd(main);
        assertEquals(1, shown("AdMob") - before);

        // the guardian's impression two minutes back: only the unit's cap holds
        unitImpressionAt(System.currentTimeMillis());
        InterstitialImpressionGuardian guardian = new InterstitialImpressionGuardian();
        AppStart.set(InterstitialImpressionGuardian.class, guardian, "lastImpressionTime",
                System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(2));
        AppStart.set(NFAInterstitialManager.class, null, "impressionGuardian", guardian);
        closeStoryAskingForAnAd(main);
        assertEquals(1, shown("AdMob") - before);
    }

    /** Without the mediated interstitial's ad config, the DFP interstitial shows as it loads. */
    @Test
    public void dfpInterstitialTakesOverWithoutTheAdConfig() throws Exception {
        SharedPreference.writeString("IOS_CONFIG_NTERSTITIAL", "/dfp/retired");
        AdsKit.launch();
        assertTrue(AdsKit.waitFor(() -> SharedPreference.readStringList(UNIT).size() == 1));
    }

    private static void closeStoryAskingForAnAd(Activity main) throws Exception {
        assertTrue(AdsKit.waitFor(() -> AdsKit.types(main).size() > 0));
        AdsKit.list(main).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent story = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(story, Activity.RESULT_OK, new Intent().putExtra("result_key", 1));
        AdsKit.idle(500);
    }

    private static void unitImpressionAt(long time) {
        SharedPreference.writeStringList(UNIT, Collections.singletonList(String.valueOf(time)));
    }

    /** Interstitials the mediated managers showed from the network. */
    private static long shown(String network) {
        return FlurryAgent.getLoggedEvents().stream()
                .filter(event -> "Ad Impression Opportunity".equals(event.name)
                        && "interstitial".equals(event.params.get("Type"))
                        && network.equals(event.params.get("Filled By")))
                .count();
    }

    /** AppLovin interstitials shown for the user's action. */
    private static long appLovinShown(String action) {
        return FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getLoggedEvents().stream()
                .filter(event -> "ad_show".equals(event.name) && action.equals(event.params.getString("user_action")))
                .count();
    }
}
