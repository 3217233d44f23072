/*
 * Checks ad caps. A CapLimiter counts impressions per unit, or per unit and network, against a
 * CapLimit of a count per window in hours. The factory's interstitial limiter shares the
 * interstitial unit's count. InterstitialImpressionGuardian holds interstitials apart by a minimum
 * gap.
 */
package com.elnovik.rules;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elnovik.AppStart;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.nfa.CapLimit;
import com.elnovik.nfa.CapLimiter;
import com.elnovik.nfa.CapLimiterFactory;
import com.elnovik.nfa.ICapLimiter;
import com.elnovik.nfa.InterstitialImpressionGuardian;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** How many ads a unit, a network and the interstitials may show. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CapLimitsTest {
    @After
    public void tearDown() throws Exception {
        Rules.reset();
    }

    @Test
    public void unitsAndNetworksCountTheirOwnImpressionsWithinTheirWindow() throws Exception {
        // CapLimit(2, 1) lets the unit show two an hour, while the two network limiters on the
        // same unit allow one each.
        ICapLimiter unit = new CapLimiter("/dfp/native", new CapLimit(2, 1));
        ICapLimiter facebook = new CapLimiter("/dfp/native", "Facebook", new CapLimit(1, 1));
        ICapLimiter dfp = new CapLimiter("/dfp/native", "DFP", new CapLimit(1, 1));
        assertFalse(unit.hasReachedCap());

        facebook.recordImpression();
        unit.recordImpression();
        assertTrue(facebook.hasReachedCap());
        assertFalse("another network has its own count", dfp.hasReachedCap());
        // The unit's single impression is counted apart from the network's, so the unit is still
        // below its two.
        assertFalse("the unit allows two", unit.hasReachedCap());
        unit.recordImpression();
        assertTrue(unit.hasReachedCap());
        // A null CapLimit never reports the cap as reached.
        assertFalse("no cap, no limit", new CapLimiter("/dfp/native", "AppLovin", null).hasReachedCap());

        // The window is in hours: 2.0 / 3600 of an hour is two seconds.
        ICapLimiter twoSeconds = new CapLimiter("/dfp/comments", new CapLimit(1, 2.0 / 3600));
        twoSeconds.recordImpression();
        assertTrue(twoSeconds.hasReachedCap());
        // Idles until the two seconds pass and the impression drops out of the window.
        Rules.idleUntil("an impression older than the window no longer counts", () -> !twoSeconds.hasReachedCap());
    }

    @Test
    public void interstitialsAreCappedAcrossManagersAndKeptApart() throws Exception {
        Context context = Rules.start(false);
        ICapLimiter interstitial = CapLimiterFactory.getInstance(context, CapLimiterFactory.getDefaultCapLimit(context));
        assertFalse(interstitial.hasReachedCap());
        // An impression recorded by a plain CapLimiter on the interstitial unit id also counts for
        // the factory's limiter.
        new CapLimiter(ElnoVikApplication.getDFPInterstitialUnitID(), new CapLimit(1, 1)).recordImpression();
        assertTrue("one interstitial an hour, whichever manager showed it", interstitial.hasReachedCap());
        assertFalse("the config's cap wins over the default", CapLimiterFactory.getInstance(context, new CapLimit(2, 1)).hasReachedCap());

        InterstitialImpressionGuardian guardian = new InterstitialImpressionGuardian();
        assertFalse(guardian.hasReachedCap());
        guardian.recordImpression();
        assertTrue(guardian.hasReachedCap());
        // Backdating lastImpressionTime by 50 seconds still caps, and by 61 seconds frees the
        // guardian.
        AppStart.set(InterstitialImpressionGuardian.class, guardian, "lastImpressionTime", System.currentTimeMillis() - 50_000);
        assertTrue("less than a minute apart", guardian.hasReachedCap());
        AppStart.set(InterstitialImpressionGuardian.class, guardian, "lastImpressionTime", System.currentTimeMillis() - 61_000);
        assertFalse(guardian.hasReachedCap());
    }
}
