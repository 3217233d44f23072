package com.elnovik.ads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.android.billingclient.api.StandInBilling;
import com.elnovik.AdsRemovalActivity;
import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.AdsRemovalHelper;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.UUID;

/** Ads removal: the offer, the purchase through billing, the free trial, the ads-free flag. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AdsRemovalTest {

    @Before
    public void setUp() throws Exception {
        AdsKit.resetSingletons();
    }

    /**
     * The menu opens the ads-removal screen with the offer at the store's price; the purchase
     * goes to the store and, cancelled there, changes nothing; the free trial is refused by the
     * trial check, so the ads stay.
     */
    @Test
    public void removeAdsScreenOffersThePurchaseAndTheTrial() throws Exception {
        Activity main = AdsKit.launch().get();
        assertTrue(AdsKit.waitFor(() -> AdsKit.adPositions(main).size() == 2 && CommentsManager.isLoggedInSilently()));

        shadowOf(main).clickMenuItem(R.id.drawer_remove_ads);
        ActivityController<AdsRemovalActivity> screen = Robolectric.buildActivity(AdsRemovalActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        TextView offer = screen.get().findViewById(R.id.remove_ads);
        assertTrue(AdsKit.waitFor(() -> "Remove ads $0.99".equals(offer.getText().toString())));

        offer.performClick();
        AdsKit.idle(1000);
        assertTrue(screen.get().findViewById(R.id.trial_button).isShown());
        assertTrue(AdsRemovalHelper.canShowAdsCached());

        // the trial check refuses: the screen shows its after-trial state and the ads stay
        screen.get().findViewById(R.id.trial_button).performClick();
        assertTrue(AdsKit.waitFor(() -> AdsKit.shows(screen.get(), screen.get().getString(R.string.trial_ended))));
        assertTrue(AdsRemovalHelper.canShowAdsCached());
        Activity feed = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(AdsKit.waitFor(() -> AdsKit.adPositions(feed).size() > 0));
    }

    /**
     * The ads-free decision: unknown means unpaid; a purchase the store reports, and the server's
     * ads-free flag (an invite challenge won), each turn the ads off.
     */
    @Test
    public void purchaseAndAdsFreeFlagTurnAdsOffWhileUnknownIsUnpaid() throws Exception {
        Activity main = AdsKit.launch().get();
        assertTrue(AdsKit.waitFor(() -> CommentsManager.isLoggedInSilently()));
        assertTrue(AdsRemovalHelper.canShowAdsCached());

        StandInBilling.grantPurchase(AdsRemovalHelper.AD_REMOVAL_SKU);
        try {
            Activity purchased = openScreen(main);
            assertTrue(AdsKit.waitFor(() -> !AdsRemovalHelper.canShowAdsCached()));
            assertTrue(AdsKit.waitFor(() -> AdsKit.shows(purchased, purchased.getString(R.string.enjoy_ad_free))));
        } finally {
            StandInBilling.revokePurchases();
        }
        openScreen(main);
        assertTrue(AdsKit.waitFor(AdsRemovalHelper::canShowAdsCached));

        winInviteChallenge();
        openScreen(main);
        assertTrue(AdsKit.waitFor(() -> !AdsRemovalHelper.canShowAdsCached()));
    }

    private static Activity openScreen(Activity main) {
        shadowOf(main).clickMenuItem(R.id.drawer_remove_ads);
        return Robolectric.buildActivity(AdsRemovalActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Three friends follow the app user's invite link and start the app on new devices. */
    private static void winInviteChallenge() throws Exception {
        JsonObject user = CommentsManager.getBaseJsonObject();
        String link = AdsKit.post(AdsKit.CONTENT + "api/world/start_massive_invite.json", user)
                .getAsJsonObject("status").get("inviteLink").getAsString();
        for (int i = 0; i < 3; i++) {
            AdsKit.get(link);
            JsonObject device = new JsonObject();
            device.addProperty("networkName", "AndroidDevice");
            device.addProperty("userName", UUID.randomUUID().toString());
            AdsKit.post(AdsKit.CONTENT + "api/world/comments_login.json", device);
        }
    }
}
