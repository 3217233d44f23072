/*
 * Opens the Mars story from the launched feed into ItemViewActivity and checks the rows of its
 * first page, the server requests the open makes and the read mark it stores, then pages on to the
 * next story. The second test starts the item view with only an item id and expects the item to be
 * fetched through its cluster. Requests are compared by taking StandInServer's request count
 * before the action and reading only what came after, so traffic from the launch is left out.
 */
package com.elnovik.itemview;

import static com.elnovik.itemview.ItemViews.hasText;
import static com.elnovik.itemview.ItemViews.page;
import static com.elnovik.itemview.ItemViews.pageRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.elnovik.ItemViewActivity;
import com.elnovik.R;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.viewadapters.v2.recyclermodels.FullContentImageModel;
import com.elnovik.viewadapters.v2.recyclermodels.FullContentVideoModel;
import com.elnovik.viewadapters.v2.recyclermodels.ItemMetadataModel;
import com.elnovik.viewadapters.v2.recyclermodels.ItemViewHeaderModel;
import com.elnovik.viewadapters.v2.recyclermodels.ItemViewTagsModel;
import com.elnovik.viewadapters.v2.recyclermodels.SimplePreviewTextModel;
import com.elnovik.viewadapters.v2.recyclermodels.SimpleTextModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.StandInServer;

/** A feed card opens its story in the item view, which pages through the feed's stories. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OpenStoryTest {
    @Rule
    public final TestRule openedItems = ItemViews.forgetOpenedItems();

    /**
     * Title that this and the other item-view tests use to find the Mars card; it is matched
     * exactly.
     */
    static final String MARS = "Mars sample mission passes final design review";

    @Test
    public void aCardOpensItsStoryWithFullContentAndPagingMovesOn() throws Exception {
        Activity main = ItemViews.launch();
        // Count taken before the open, so requestsSince sees only what opening the story sends.
        int before = StandInServer.start().requests().size();

        ItemViewActivity item = ItemViews.openStory(main, MARS);

        assertEquals(100036L, page(item).getRelatedId());
        assertTrue(hasText(pageRow(item, ItemViewHeaderModel.ViewHolder.class), MARS));
        assertTrue(hasText(pageRow(item, SimpleTextModel.ViewHolder.class),
                "The review board approved the lander, the small rocket and the return capsule."));
        // The image and video rows are only reached; none of their text is checked.
        pageRow(item, FullContentImageModel.ViewHolder.class);
        pageRow(item, FullContentVideoModel.ViewHolder.class);
        assertTrue(hasText(pageRow(item, ItemMetadataModel.ViewHolder.class), "Mars Sample Mission"));
        assertTrue(hasText(pageRow(item, ItemViewTagsModel.ViewHolder.class), "Important"));
        List<String> requests = ItemViews.requestsSince(before);
        // The open both posts the opened item and fetches item 100036 with proprietary content;
        // requests.toString() is the failure message, listing everything that was sent.
        assertTrue(requests.toString(), requests.contains("POST https://content.elnovik.test/api/world/item_opened.json"));
        assertTrue(requests.toString(), requests.contains(
                "GET https://static.elnovik.test/api3/world/get_item/100036.json?proprietaryContent=1"));
        // After the open, the first flag in the read-cluster map's entry for 5025 must be true.
        assertTrue(ItemMetaDataDbAdapter.getInstance(item).getReadClusterMap().get(5025L)[0]);

        ((ViewPager) item.findViewById(R.id.pager)).setCurrentItem(1);
        // Paging loads asynchronously, so the test waits until page 1 shows item 100010 and its
        // list holds more than two rows before reading the preview text.
        ItemViews.waitFor("the next story", () -> page(item).getRelatedId() == 100010L
                && ItemViews.pageList(item).getAdapter().getItemCount() > 2);
        assertTrue(hasText(pageRow(item, SimplePreviewTextModel.ViewHolder.class), "The bill caps yearly rent "
                + "rises and sets up a fund for new social housing. More details are expected later today, "
                + "according to the report."));
    }

    @Test
    public void anItemMissingLocallyIsFetchedWithItsCluster() throws Exception {
        ItemViews.launch();
        int before = StandInServer.start().requests().size();
        // The intent carries only bundle_rel_item_id, with no bundle_key_id feed list as a tapped
        // card gives.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemViewActivity.class)
                .putExtra("bundle_rel_item_id", 100050L);

        ItemViewActivity item = ItemViews.start(intent);
        // More than two rows in the page list is taken as the fetched content being shown.
        ItemViews.waitFor("the fetched story", () -> ItemViews.pageList(item).getAdapter().getItemCount() > 2);

        // The item is fetched through the single-cluster endpoint, keyed by the item id 100050.
        assertTrue(ItemViews.requestsSince(before).stream()
                .anyMatch(r -> r.contains("/api6/world/get_cluster_global/100050.json")));
        assertEquals(100050L, page(item).getItem().getItemID());
    }
}
