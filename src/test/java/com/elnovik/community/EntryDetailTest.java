/*
 * Opens an entry's detail screen from a feed row and checks what it lists. A post is opened by
 * tapping its body container and a poll by tapping its comments action. Both tests wait for
 * asynchronously loaded rows before asserting on them. The second test turns off the
 * "comments_ena" preference before the community opens and checks that an up vote in the detail
 * starts the login screen.
 */
package com.elnovik.community;

import static com.elnovik.AppStart.row;
import static com.elnovik.AppStart.visibleTexts;
import static com.elnovik.community.CommunityScreens.feed;
import static com.elnovik.community.CommunityScreens.next;
import static com.elnovik.community.CommunityScreens.waitUntil;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.DetailedSoapboxActivity;
import com.elnovik.LoginActivity;
import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.utilities.SharedPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** An entry's detail with its full body or poll and its comments. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EntryDetailTest {
    @Before
    public void freshDevice() throws Exception {
        CommunityScreens.freshDevice();
    }

    @After
    public void newProcess() throws Exception {
        CommunityScreens.newProcess();
    }

    @Test
    public void tappingAnEntryOpensItsBodyAndComments() throws Exception {
        MainActivity main = CommunityScreens.openCommunity();

        // Tapping the row's container opens the detail with its list at the top.
        row(feed(main), "Where do you read the news first?").findViewById(R.id.container).performClick();
        DetailedSoapboxActivity post = next(main);
        RecyclerView list = post.findViewById(R.id.recycler_view);
        // Comments load after the detail opens, so the test waits for the first one before
        // checking the second.
        waitUntil(() -> row(list, "Headlines, then whatever the comments are about.") != null);
        assertNotNull(row(list, "Sports first, always."));
        // The detail shows the full body text of the post.
        assertTrue(visibleTexts(row(list, "Where do you read the news first?")).contains(
                "I start with the science pages and end with sports. What is your order, and why?"));
        CommunityScreens.pressBack(post);
        // Back then returnResult makes main the current screen again for the second entry.
        CommunityScreens.returnResult(main, post);

        // Opening through the comments action makes the detail scroll down to the comments.
        row(feed(main), "Who wins the cup final?").findViewById(R.id.action_comments).performClick();
        DetailedSoapboxActivity poll = next(main);
        RecyclerView pollList = poll.findViewById(R.id.recycler_view);
        // Once the comments are in, the list is scrolled to the first of them (an ad that loads
        // later may take a row above it).
        waitUntil(() -> !poll.getIntent().hasExtra("bundle_scroll_comments"));
        assertNotNull(row(pollList, "Harbor, no doubt."));
        // Scrolls back up, since the poll's options sit above the comments the list was scrolled
        // to.
        pollList.scrollToPosition(0);
        waitUntil(() -> visibleTexts(pollList).contains("Draw, then penalties"));
        assertTrue(visibleTexts(pollList).containsAll(List.of("Harbor FC", "The holders")));
        // None of the visible texts is a percentage, so the poll shows its options rather than
        // results.
        assertTrue(visibleTexts(pollList).stream().noneMatch(text -> text.endsWith("%")));
    }

    @Test
    public void withCommentsOffAVoteOnTheEntryAsksForALogin() throws Exception {
        // Written before the community opens, so the screens start with comments off.
        SharedPreference.writeBoolean("comments_ena", false);
        MainActivity main = CommunityScreens.openCommunity();
        row(feed(main), "Where do you read the news first?").findViewById(R.id.container).performClick();
        DetailedSoapboxActivity post = next(main);
        RecyclerView list = post.findViewById(R.id.recycler_view);
        waitUntil(() -> row(list, "Where do you read the news first?") != null);
        // The test never signs in; an up vote on the entry starts LoginActivity.
        row(list, "Where do you read the news first?").findViewById(R.id.action_up_vote).performClick();
        assertTrue(next(post) instanceof LoginActivity);
    }
}
