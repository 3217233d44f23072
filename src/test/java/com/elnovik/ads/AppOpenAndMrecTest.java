/*
 * Checks two ad placements on an app started through AdsKit.launch. The first is the app-open ad
 * shown on returning to the foreground, counted from captured log lines under the tag Elnovik. The
 * second is an AppLovin MaxAdView in the item screen's MREC container, reached by tapping a story
 * card. Singletons are reset before each test.
 */
package com.elnovik.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.applovin.mediation.ads.MaxAdView;
import com.elnovik.AppStart;
import com.elnovik.ItemViewActivity;
import com.elnovik.MainActivity;
import com.elnovik.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** The app-open ad and the MREC of the item's metadata row. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppOpenAndMrecTest {

    @Before
    public void setUp() throws Exception {
        AdsKit.resetSingletons();
    }

    /** Leaving the app and coming back to it shows the app-open ad loaded meanwhile. */
    @Test
    public void appOpenAdShowsOnReturningToTheApp() throws Exception {
        ActivityController<MainActivity> main = AdsKit.launch();
        AdsKit.idle(1000);
        // Read after launch and a second of idling, so earlier app-open displays are excluded; the
        // test needs only a rise above this count.
        long before = appOpenAdsShown();

        main.pause().stop();
        AdsKit.idle(1000);
        main.start().resume();
        assertTrue(AdsKit.waitFor(() -> appOpenAdsShown() > before));
    }

    /** The item's metadata row holds an AppLovin MREC, loaded for the article's screen. */
    @Test
    public void mrecShowsInTheItemMetadataRow() throws Exception {
        Activity main = AdsKit.launch().get();
        assertTrue(AdsKit.waitFor(() -> AdsKit.types(main).size() > 0));
        // the first story card (a grow card may come before it)
        RecyclerView feed = AdsKit.list(main);
        // The article title locates the first story card, skipping any grow card;
        // findContainingItemView climbs to that row so the whole card is clicked.
        feed.findContainingItemView(AppStart.find(feed, view -> view.getId() == R.id.textViewArticleTitle)).performClick();
        Activity item = Robolectric.buildActivity(ItemViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        // The container is null until the metadata row is inflated, hence the null check before
        // counting children.
        assertTrue(AdsKit.waitFor(() -> item.findViewById(R.id.containerMREC) != null
                && ((ViewGroup) item.findViewById(R.id.containerMREC)).getChildCount() > 0));
        ViewGroup container = item.findViewById(R.id.containerMREC);
        assertTrue(container.isShown());
        assertEquals(MaxAdView.class, container.getChildAt(0).getClass());
    }

    private static long appOpenAdsShown() {
        // Counts every matching line logged so far, so callers compare against a count read
        // earlier.
        return ShadowLog.getLogsForTag("Elnovik").stream()
                .filter(log -> "onAdDisplayed Applovin Appopen".equals(log.msg)).count();
    }
}
