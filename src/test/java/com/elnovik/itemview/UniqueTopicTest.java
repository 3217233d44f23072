/*
 * Follows the Mars item's unique topic from its metadata row, closes the item view and opens the
 * My Topics tab. The test then expects the feed request to name the topic, percent-encoded in its
 * path, and the Mars story to be listed in the feed now shown.
 */
package com.elnovik.itemview;

import static com.elnovik.itemview.ItemViews.pageRow;
import static com.elnovik.itemview.OpenStoryTest.MARS;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elnovik.ItemViewActivity;
import com.elnovik.R;
import com.elnovik.viewadapters.v2.recyclermodels.ItemMetadataModel;
import com.elnovik.views.UniqueTopicView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/** Following the item's unique topic from the metadata row puts it in My Topics. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UniqueTopicTest {
    @Rule
    public final TestRule openedItems = ItemViews.forgetOpenedItems();

    @Test
    public void followingTheUniqueTopicAddsItToMyTopics() throws Exception {
        Activity main = ItemViews.launch();
        ItemViewActivity item = ItemViews.openStory(main, MARS);

        UniqueTopicView topic = pageRow(item, ItemMetadataModel.ViewHolder.class).findViewById(R.id.unique_topic);
        // The view reads as checked right after the click.
        topic.performClick();
        assertTrue(topic.isChecked());

        item.finish();
        // Counted after finish, so only requests from opening My Topics are searched.
        int before = StandInServer.start().requests().size();
        main.findViewById(R.id.tab_my_topics).performClick();
        ItemViews.waitFor("the My Topics feed", () -> ItemViews.requestsSince(before).stream()
                .anyMatch(r -> r.contains("/get_my_news_global/") && r.contains("/Mars%20Sample%20Mission.json")));
        ItemViews.rowWith(ItemViews.visibleFeed(main), MARS);
    }
}
