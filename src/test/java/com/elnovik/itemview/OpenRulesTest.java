/*
 * Checks, under Robolectric, which screen CommonUtilities.onRelatedItemClicked opens for an item
 * of the Mars story, and how saveReadLater marks items, their story and the saved-items table.
 * marsStory finds the story in the launched feed's adapter by its shown title. tapOn drives the
 * click with the fixed FEED ids and reads the started intent from the main activity's shadow, so
 * each tap gets its own intent. The first test toggles the skipToSiteEnabled preference and moves
 * an item's publication date part way through, so the order of its steps matters.
 */
package com.elnovik.itemview;

import static com.elnovik.itemview.OpenStoryTest.MARS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.elnovik.ItemViewActivity;
import com.elnovik.WebViewActivity;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.model.Clusters;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.video.VideoPlayerActivity;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** The rules a tap on a story and the save-for-later option follow. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OpenRulesTest {
    /**
     * JUnit applies this rule around each test method here, as in the other item-view tests.
     */
    @Rule
    public final TestRule openedItems = ItemViews.forgetOpenedItems();

    /**
     * Passed as the feed list with every tap; the item-view intent must carry these ids back
     * unchanged, in this order, as assertArrayEquals checks.
     */
    private static final long[] FEED = {100036L, 100010L};

    /** The Mars story as the feed holds it: 100036 (full content), 100037, 100038 (a video). */
    private static Clusters marsStory(Activity main) throws InterruptedException {
        // Reads the clusters straight from the visible feed's adapter, so the feed must be loaded
        // first; the cast assumes that adapter is a SummaryViewAdapter.
        SummaryViewAdapter adapter = (SummaryViewAdapter) ItemViews.visibleFeed(main).getAdapter();
        for (Clusters cluster : adapter.getClusters()) {
            // Matches on the title of each cluster's showed item, which must equal MARS exactly.
            if (MARS.equals(cluster.getShowedItem().getTitle())) {
                return cluster;
            }
        }
        // Fails the test at once rather than returning null when no cluster carries the title.
        throw new AssertionError("No Mars story in the feed");
    }

    private static Intent tapOn(Activity main, Clusters story, long itemId) {
        CommonUtilities.onRelatedItemClicked(main, story.getRelatedItem(itemId), story, FEED, true);
        // Takes the next started intent off the shadow's queue; if the tap started nothing this is
        // null, and the caller's getComponent throws.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void aTapPlaysAVideoSkipsToTheSiteOpensAnOldSavedItemOnItsSiteOrOpensTheItemView() throws Exception {
        Activity main = ItemViews.launch();
        Clusters story = marsStory(main);

        // Item 100038 is the story's video, so the tap goes to the video player with the video
        // address as VIDEO_URL.
        Intent video = tapOn(main, story, 100038L);
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("https://www.youtube.com/watch?v=Xk3tQ9pLm2A", video.getStringExtra("VIDEO_URL"));

        // With skip-to-site still off, the full-content item opens the item view with the feed ids
        // and its own id.
        Intent itemView = tapOn(main, story, 100036L);
        assertEquals(ItemViewActivity.class.getName(), itemView.getComponent().getClassName());
        assertArrayEquals(FEED, itemView.getLongArrayExtra("bundle_key_id"));
        assertEquals(100036L, itemView.getLongExtra("bundle_rel_item_id", -1L));

        // With skipToSiteEnabled on, an ordinary item goes to the web view on its uri while
        // 100036, which has full content, still opens the item view; the flag is switched off
        // again before the saved-item checks.
        SharedPreference.writeBoolean("skipToSiteEnabled", true);
        Intent site = tapOn(main, story, 100037L);
        assertEquals(WebViewActivity.class.getName(), site.getComponent().getClassName());
        assertEquals(story.getRelatedItem(100037L).getUri(), site.getStringExtra("uri"));
        Intent proprietary = tapOn(main, story, 100036L);
        assertEquals(ItemViewActivity.class.getName(), proprietary.getComponent().getClassName());
        SharedPreference.writeBoolean("skipToSiteEnabled", false);

        // A just-saved item opens in the item view; once its publicationDate is set 31 days back,
        // the same tap goes to the web view on its uri instead.
        RelatedItems saved = story.getRelatedItem(100037L);
        CommonUtilities.saveReadLater(main, false, saved);
        assertEquals(ItemViewActivity.class.getName(), tapOn(main, story, 100037L).getComponent().getClassName());
        saved.publicationDate = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31);
        Intent old = tapOn(main, story, 100037L);
        assertEquals(WebViewActivity.class.getName(), old.getComponent().getClassName());
        assertEquals(saved.getUri(), old.getStringExtra("uri"));
    }

    @Test
    public void savingForLaterMarksTheItemAndItsStoryUntilTheLastSavedItemIsRemoved() throws Exception {
        Activity main = ItemViews.launch();
        Clusters story = marsStory(main);
        RelatedItems first = story.getRelatedItem(100036L);
        RelatedItems second = story.getRelatedItem(100037L);
        ItemMetaDataDbAdapter saved = ItemMetaDataDbAdapter.getInstance(main);

        // Saving two items of one story marks both items and the story, and stores both ids.
        CommonUtilities.saveReadLater(main, false, first);
        CommonUtilities.saveReadLater(main, false, second);
        assertTrue(first.isReadLater() && second.isReadLater() && story.isReadLater());
        assertTrue(saved.getReadLaterItemsIds().containsAll(Arrays.asList(100036L, 100037L)));

        // The second argument true removes: taking one of two saved items out leaves the story
        // marked, and taking the last out clears the story mark and empties the stored ids.
        CommonUtilities.saveReadLater(main, true, first);
        assertFalse(first.isReadLater());
        assertTrue(story.isReadLater());
        assertFalse(saved.getReadLaterItemsIds().contains(100036L));

        CommonUtilities.saveReadLater(main, true, second);
        assertFalse(story.isReadLater());
        assertTrue(saved.getReadLaterItemsIds().isEmpty());
    }
}
