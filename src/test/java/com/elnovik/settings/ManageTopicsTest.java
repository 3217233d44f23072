/*
 * Tests how topic types drive the My Topics screen. The first test stores Science as followed and
 * Sports as blocked, opens the management screen from the menu and swaps the two between the
 * Following and Blocked pages. The My Topics feed then shows the cup story instead of the Mars
 * story. The second test checks TopicDBAdapter directly for all five topic types. It calls
 * TopicsListFragment.onTopicStateChanged to move topics between types and checks the follow flag
 * and lists that result.
 */
package com.elnovik.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.elnovik.AppStart;
import com.elnovik.MainActivity;
import com.elnovik.ManageTopicsActivity;
import com.elnovik.R;
import com.elnovik.comments.Screens;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.fragments.TopicsListFragment;
import com.elnovik.model.Topic;
import com.elnovik.utilities.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Managing the followed and blocked topics from My Topics, and the topic types they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ManageTopicsTest {
    /**
     * Shown in My Topics while Science is followed, and gone once Science is blocked.
     */
    private static final String MARS = "Mars sample mission passes final design review";
    /**
     * Appears in My Topics only after Sports is followed.
     */
    private static final String CUP = "Harbor FC reach cup final after penalty shootout";

    @Before
    public void fresh() throws Exception {
        Screens.freshDevice();
    }

    @After
    public void forget() throws Exception {
        Screens.forgetManagers();
    }

    @Test
    public void followingABlockedTopicAndBlockingAFollowedOneUpdatesMyTopics() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The second argument is the follow flag; the second test checks it against isFollowed.
        TopicDBAdapter.getInstance(app).updateOrCreate("Science", true, Constants.FAVOURITE);
        TopicDBAdapter.getInstance(app).updateOrCreate("Sports", false, Constants.BLOCK);
        MainActivity main = Screens.launch().get();
        main.findViewById(R.id.tab_my_topics).performClick();
        // The tab's feed may not exist yet right after the tap, so both its presence and the Mars
        // row are polled.
        Screens.waitUntil(() -> Screens.feed(main, R.id.tab_my_topics) != null
                && AppStart.row(Screens.feed(main, R.id.tab_my_topics), MARS) != null);

        shadowOf(main).clickMenuItem(R.id.menu_add_topic);
        // Peeking leaves the started intent queued, so Screens.next can still take it afterwards.
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(Constants.MANAGE_TOPICS_REQ_CODE, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        FragmentActivity topics = Screens.next(main);
        assertEquals(ManageTopicsActivity.class.getName(), intent.getComponent().getClassName());
        ViewPager pager = topics.findViewById(R.id.pager);
        // The pager's first child holds the Following list and its second the Blocked list.
        RecyclerView following = pager.getChildAt(0).findViewById(R.id.recycler_view);
        RecyclerView blocked = pager.getChildAt(1).findViewById(R.id.recycler_view);
        assertEquals(Collections.singletonList("Science"), AppStart.visibleTexts(following));
        assertEquals(Collections.singletonList("Sports"), AppStart.visibleTexts(blocked));

        // Each tap moves the topic to the other list: Science becomes blocked and Sports followed.
        AppStart.row(following, "Science").findViewById(R.id.imgBlockTopic).performClick();
        AppStart.row(blocked, "Sports").findViewById(R.id.imgFavoriteTopic).performClick();
        pager.setCurrentItem(1, false);
        Screens.settle();
        // The Blocked list is looked up again after the page switch and is not reused from before.
        blocked = pager.getChildAt(1).findViewById(R.id.recycler_view);
        assertEquals(Collections.singletonList("Science"), AppStart.visibleTexts(blocked));
        pager.setCurrentItem(0, false);
        Screens.settle();
        assertEquals(Collections.singletonList("Sports"), AppStart.visibleTexts(pager.getChildAt(0).findViewById(R.id.recycler_view)));

        topics.finish();
        Screens.waitUntil(() -> AppStart.row(Screens.feed(main, R.id.tab_my_topics), CUP) != null);
        // Science is now blocked, so its Mars story must leave My Topics.
        assertNull(AppStart.row(Screens.feed(main, R.id.tab_my_topics), MARS));
    }

    @Test
    public void topicTypesDecideTheListsAndTheFollowFlag() throws Exception {
        // Only configures the app; MainActivity is not launched here.
        Screens.configure();
        TopicDBAdapter topics = TopicDBAdapter.getInstance(RuntimeEnvironment.getApplication());
        topics.updateOrCreate("Science", true, Constants.FAVOURITE);
        topics.updateOrCreate("Sports", false, Constants.BLOCK);
        topics.updateOrCreate("Health", true, Constants.FAVOURITE_AND_READ_LATER);
        topics.updateOrCreate("Politics", false, Constants.BLOCK_AND_READ_LATER);
        // Five topics, one for each type, so each list query can be told apart.
        topics.updateOrCreate("World", false, Constants.READ_LATER);

        // Blocked are both blocked types; the lists of the management screen hold one type each.
        assertEquals(Arrays.asList("Politics", "Sports"), topics.getBlockedTopicName());
        // Health is FAVOURITE_AND_READ_LATER, so the plain FAVOURITE query returns only Science.
        // The blocked names above come in name order, not insertion order, since Sports was stored
        // before Politics.
        assertEquals(Collections.singletonList("Science"), names(topics.getTopicsByType(Constants.FAVOURITE)));
        assertEquals(Collections.singletonList("Sports"), names(topics.getTopicsByType(Constants.BLOCK)));

        // Moving a topic between the lists sets its follow flag with its type; "neither" is -1.
        FragmentActivity screen = Robolectric.buildActivity(ManageTopicsActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so it is in place before
        // onTopicStateChanged is called.
        TopicsListFragment list = TopicsListFragment.newInstance(Constants.FAVOURITE);
        screen.getSupportFragmentManager().beginTransaction().add(list, "list").commitNow();
        Topic science = topics.getTopicsByName("Science");
        // Moving to BLOCK sets both the type and a cleared follow flag.
        list.onTopicStateChanged(science, Constants.BLOCK);
        assertEquals(Constants.BLOCK, topics.getTopicsByName("Science").getTopicType());
        assertFalse(topics.getTopicsByName("Science").isFollowed());
        Topic sports = topics.getTopicsByName("Sports");
        list.onTopicStateChanged(sports, Constants.FAVOURITE);
        assertTrue(topics.getTopicsByName("Sports").isFollowed());
        // Type -1 means neither list: the row is kept, with its follow flag cleared.
        list.onTopicStateChanged(topics.getTopicsByName("Sports"), -1);
        assertNotNull(topics.getTopicsByName("Sports"));
        assertFalse(topics.getTopicsByName("Sports").isFollowed());
        // Politics stays blocked, Science joins it, and Sports, now type -1, is in neither list.
        assertEquals(Arrays.asList("Politics", "Science"), topics.getBlockedTopicName());
        // Science moved to BLOCK and Sports to -1, and Health is a different type, so no plain
        // FAVOURITE topic remains.
        assertTrue(topics.getTopicsByType(Constants.FAVOURITE).isEmpty());
    }

    /**
     * Collects the topic names in the order the query returned them, so the order-sensitive
     * assertEquals above also checks ordering.
     */
    private static List<String> names(List<Topic> topics) {
        List<String> names = new ArrayList<>();
        for (Topic topic : topics) {
            names.add(topic.getTopicName());
        }
        return names;
    }
}
