package com.elnovik.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.grow.userprofile.infeeds.InFeedItem;
import com.elnovik.model.Badge;
import com.elnovik.model.InFeed;
import com.elnovik.model.UserProfile;
import com.elnovik.utilities.SharedPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The grow cards' rules: when the feeds add the profile cards, with the chance made a roll the test chooses
 * (ShadowRoll). It runs in a sandbox of its own and so uses no stand-in server: the profile comes
 * as the EVENT_UP_DATA broadcast that GetUserProfileTask sends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowRoll.class, instrumentedPackages = "com.elnovik.utilities")
public class GrowChanceTest {

    @Before
    public void setUp() throws Exception {
        ProfileRun.freshApp();
        ShadowRoll.roll = 10;
        // the app fetches no profile of its own meanwhile: only the test's broadcasts arrive
        SharedPreference.writeBoolean("comments_ena", false);
    }

    /** The next tests find none of this one's singletons. */
    @After
    public void tearDown() throws Exception {
        ShadowRoll.roll = 10;
        ProfileRun.freshApp();
    }

    @Test
    public void profileCardsFollowTheServerOrTheChanceAndShowOncePerDay() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView feed = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_all_news)
                .getView().findViewById(R.id.recycler_view);
        UserProfile profile = new UserProfile();
        profile.points = 14;
        Badge commenter = new Badge();
        commenter.badgeType = Badge.TYPE_COMMENTER;
        commenter.ownedLevel = 1;
        commenter.points = 4;
        commenter.nextLevelPoints = 10;
        profile.badges = new ArrayList<>(Arrays.asList(commenter));
        List<Integer> both = Arrays.asList(InFeedItem.TYPE_NEXT_BADGE, InFeedItem.TYPE_TOTAL_POINTS);

        // The server's in-feeds: a card each; a next-badge card needs a badge in progress
        assertEquals(both, cardsAfter(main, feed, profile, -1, InFeed.TYPE_NEXT_BADGE, InFeed.TYPE_TOTAL_POINTS));
        commenter.nextLevelPoints = 0;
        assertEquals(Arrays.asList(InFeedItem.TYPE_TOTAL_POINTS),
                cardsAfter(main, feed, profile, -1, InFeed.TYPE_NEXT_BADGE, InFeed.TYPE_TOTAL_POINTS));
        // A kind of card seen less than a day ago is not added again
        assertEquals(Arrays.asList(), cardsAfter(main, feed, profile, 23, InFeed.TYPE_TOTAL_POINTS));
        assertEquals(Arrays.asList(InFeedItem.TYPE_TOTAL_POINTS), cardsAfter(main, feed, profile, 24, InFeed.TYPE_TOTAL_POINTS));

        // No in-feeds: a card only with the 1-in-5 chance (a roll of 1 or 2 out of 10); the next
        // badge when it is 40 % of the way or more, else the points
        ShadowRoll.roll = 3;
        commenter.nextLevelPoints = 10;
        assertEquals(Arrays.asList(), cardsAfter(main, feed, profile, -1));
        ShadowRoll.roll = 2;
        assertEquals(Arrays.asList(InFeedItem.TYPE_NEXT_BADGE), cardsAfter(main, feed, profile, -1));
        commenter.points = 3;
        assertEquals(Arrays.asList(InFeedItem.TYPE_TOTAL_POINTS), cardsAfter(main, feed, profile, -1));
    }

    /**
     * The profile cards in the feed, sorted by kind, once the profile arrives: the feed's cards
     * cleared first, and each kind last seen the given hours ago (-1: never).
     */
    private List<Integer> cardsAfter(MainActivity main, RecyclerView feed, UserProfile profile, int seenHoursAgo,
                                     String... inFeeds) throws InterruptedException {
        for (int type : new int[]{InFeedItem.TYPE_NEXT_BADGE, InFeedItem.TYPE_TOTAL_POINTS}) {
            main.sendBroadcast(new Intent("event_remove_gi").putExtra("grow_item_type", type).setPackage(main.getPackageName()));
        }
        ProfileRun.waitFor("no profile cards", () -> growTypes(feed).isEmpty());
        for (int type : new int[]{InFeedItem.TYPE_NEXT_BADGE, InFeedItem.TYPE_TOTAL_POINTS}) {
            SharedPreference.writeLong("grow_shown_" + type,
                    seenHoursAgo < 0 ? 0 : System.currentTimeMillis() - seenHoursAgo * 3_600_000L);
        }
        Intent intent = new Intent("EVENT_UP_DATA").putExtra("bundle_up", profile).setPackage(main.getPackageName());
        if (inFeeds.length > 0) {
            ArrayList<InFeed> list = new ArrayList<>();
            for (String type : inFeeds) {
                list.add(new InFeed(type));
            }
            intent.putParcelableArrayListExtra("bundle_infeeds", list);
        }
        main.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> types = growTypes(feed);
        Collections.sort(types);
        return types;
    }

    /** The kinds of profile cards in the feed. */
    private static List<Integer> growTypes(RecyclerView feed) {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < feed.getAdapter().getItemCount(); i++) {
            int type = feed.getAdapter().getItemViewType(i);
            if (type == InFeedItem.TYPE_NEXT_BADGE || type == InFeedItem.TYPE_TOTAL_POINTS) {
                types.add(type);
            }
        }
        return types;
    }
}
