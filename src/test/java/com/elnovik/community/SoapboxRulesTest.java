/*
 * Tests SoapboxManager directly against the test server. A vote changes the entry's counts and
 * metadata at once and is rolled back when the server refuses it. Refusals, whether for login,
 * content or the server, reach listeners as numeric error codes. Reported, deleted and blocked
 * entries stay out of the feed after the page is rebuilt from cache and after a refresh. The
 * shared listener records error codes and vote directions into lists that the tests poll with
 * waitUntil. entry() finds entries in DataManager's cached feeds, so the tests act on the same
 * objects the app shows, and metadatas and refresh reach private fields by reflection.
 */
package com.elnovik.community;

import static com.elnovik.AppStart.row;
import static com.elnovik.community.CommunityScreens.feed;
import static com.elnovik.community.CommunityScreens.requests;
import static com.elnovik.community.CommunityScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.collection.LongSparseArray;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.data.DataManager;
import com.elnovik.model.SoapboxEntry;
import com.elnovik.model.SoapboxMetadata;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SoapboxManager;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The rules the community jobs rest on: vote state and its undo, error codes, feed filtering. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SoapboxRulesTest {
    /**
     * Filled by the listener as answers arrive; JUnit builds a new test instance for each test, so
     * every test starts with empty lists.
     */
    private final List<Integer> errors = new ArrayList<>();
    private final List<Boolean> votes = new ArrayList<>();
    /**
     * Only onError and onPollVoted are overridden, so the tests observe just error codes and vote
     * directions.
     */
    private final SoapboxManager.SoapboxListener listener = new SoapboxManager.SoapboxListener() {
        @Override
        public void onError(int code, Object... extras) {
            errors.add(code);
        }

        @Override
        public void onPollVoted(SoapboxEntry entry, boolean up) {
            votes.add(up);
        }
    };

    @Before
    public void freshDevice() throws Exception {
        CommunityScreens.freshDevice();
    }

    @After
    public void newProcess() throws Exception {
        CommunityScreens.newProcess();
    }

    @Test
    public void voteChangesCountsAndStateAndIsUndoneWhenRefused() throws Exception {
        MainActivity main = CommunityScreens.openCommunity();
        // Signed in first; the next test shows a vote without login being refused.
        CommunityScreens.signIn(main);
        SoapboxManager manager = SoapboxManager.getInstance(main);
        manager.addListener(listener);
        SoapboxEntry entry = entry("Night buses: which routes are missing?");
        int up = entry.upVotes;
        int down = entry.downVotes;

        // Vote requests for this entry before voting, so +2 below counts only this test's two
        // votes.
        long sent = requests("_vote/" + entry.getId());

        // vote returns true and changes the count and metadata right away, before the server
        // answers.
        assertTrue(manager.vote(entry, true));
        assertEquals(up + 1, entry.upVotes);
        assertTrue(manager.getMetadata(entry.getId()).isUpVoted());
        waitUntil(() -> votes.equals(List.of(true)));
        // A second up vote on an already up-voted entry returns false and sends nothing.
        assertFalse(manager.vote(entry, true));
        // Switching to down moves the vote: the up count returns to its start and the down count
        // rises by one.
        assertTrue(manager.vote(entry, false));
        assertEquals(up, entry.upVotes);
        assertEquals(down + 1, entry.downVotes);
        assertTrue(manager.getMetadata(entry.getId()).isDownVoted());
        waitUntil(() -> votes.equals(List.of(true, false)));
        assertEquals(sent + 2, requests("_vote/" + entry.getId()));
        // After both answers arrive the counts are unchanged, so the server's answers do not
        // overwrite the local counts.
        assertEquals(up, entry.upVotes);
        assertEquals(down + 1, entry.downVotes);

        // An entry the server no longer has (deleted meanwhile): the vote is undone as the answer
        // comes (on the client's thread, so the shown count is not checked in between).
        SoapboxEntry gone = new SoapboxEntry();
        gone.postID = 6999;
        gone.upVotes = 4;
        gone.downVotes = 1;
        gone.authorNetworkID = "g-220417";
        assertTrue(manager.vote(gone, true));
        // The server's refusal for the missing entry arrives as ERROR_UNKNOWN, and the lines below
        // check that the counts and up-vote state were restored.
        waitUntil(() -> errors.contains(SoapboxManager.ERROR_UNKNOWN));
        assertEquals(4, gone.upVotes);
        assertEquals(1, gone.downVotes);
        assertFalse(manager.getMetadata(6999).isUpVoted());
    }

    @Test
    public void serverAndLoginRefusalsMapToErrorCodes() throws Exception {
        MainActivity main = CommunityScreens.openCommunity();
        SoapboxManager manager = SoapboxManager.getInstance(main);
        manager.addListener(listener);
        SoapboxEntry post = entry("Where do you read the news first?");

        // Without a login, vote returns false and reports ERROR_NOT_LOGGED_IN.
        assertFalse(manager.vote(post, true));
        waitUntil(() -> errors.contains(SoapboxManager.ERROR_NOT_LOGGED_IN));
        CommunityScreens.signIn(main);
        // Cleared so the final list holds only the codes from this point on.
        errors.clear();

        // Each of these three holds a word the server refuses, in the title, the body or a poll
        // option; all three give 103, so their order does not matter.
        manager.createPost("Darn buses", "Late again.", "General");
        manager.createPost("Buses", "Late again, you idiot.", "General");
        manager.createPoll("Which line?", Arrays.asList("Line 4", "Bloody line 9"), TimeUnit.DAYS.toMillis(1), "General");
        waitUntil(() -> errors.size() == 3);
        // The unknown mailbox "Nowhere" gives the fourth code, 105.
        manager.createPost("Buses", "Late again.", "Nowhere");
        waitUntil(() -> errors.size() == 4);

        manager.vote(post, true);
        // Waits for both the request and the raised count before going on.
        waitUntil(() -> requests("post_up_vote/7001") > 0 && post.upVotes > 0);
        // Lets the vote's answer finish before the local record is removed.
        CommunityScreens.settle();
        metadatas(manager).remove(post.getId()); // the vote's local record lost, as after a reinstall
        // With no local record the manager sends the up vote again, and the server's refusal
        // arrives as 101.
        manager.vote(post, true);
        waitUntil(() -> errors.size() == 5);

        SoapboxEntry poll = entry("Who wins the cup final?");
        poll.expirationDate = 0; // a stale copy that counts the open poll as closed
        // The stale copy makes the result request fail with 102.
        manager.getPollResult(poll);
        waitUntil(() -> errors.size() == 6);

        // The exact order: three content refusals, the unknown mailbox, the repeated vote, then
        // the closed poll.
        assertEquals(Arrays.asList(103, 103, 103, 105, 101, 102), errors);
    }

    @Test
    public void reportedDeletedAndBlockedEntriesStayOutOfTheFeed() throws Exception {
        MainActivity main = CommunityScreens.openCommunity();
        CommunityScreens.composePost(main, "Spare keys", "Found at the library desk.");
        // Fetches the General feed again before the entries are looked up.
        refresh(main);
        SoapboxManager manager = SoapboxManager.getInstance(main);
        manager.report(entry("Where do you read the news first?"));
        manager.delete(entry("Spare keys"));
        SoapboxEntry blocked = entry("Who wins the cup final?");
        CommentsManager.getInstance(main).blockUser(blocked.authorNetworkID, blocked.getId(), blocked.getCommentType(), blocked.displayName);
        // Only the delete request is awaited before the page is rebuilt.
        waitUntil(() -> requests("delete_post/") > 0);

        // The page is made again from the cached feed, then refreshed from the server.
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        tabs.getTabAt(2).select();
        tabs.getTabAt(0).select();
        // Waiting for an entry that should stay proves the list is filled, so the absence checks
        // cannot pass on an empty list.
        waitUntil(() -> feed(main) != null && row(feed(main), "Should the city keep the old theatre?") != null);
        assertShowsNone(main);
        refresh(main);
        // After the refresh the kept entry is still listed and the three removed ones are still
        // absent.
        assertNotNull(row(feed(main), "Should the city keep the old theatre?"));
        assertShowsNone(main);
    }

    private static void assertShowsNone(MainActivity main) {
        assertNull(row(feed(main), "Where do you read the news first?"));
        assertNull(row(feed(main), "Spare keys"));
        assertNull(row(feed(main), "Who wins the cup final?"));
    }

    /** Pulls the General feed to refresh and waits for the server's answer. */
    private static void refresh(MainActivity main) throws Exception {
        long fetches = requests("get_user_generated_content.json?mailbox=General");
        // The feed's parent is the SwipeRefreshLayout; its private mListener is read by reflection
        // and called directly, with refreshing set first, as a pull gesture would do.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) feed(main).getParent();
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Done once a new General fetch has been counted and the spinner has stopped.
        waitUntil(() -> requests("get_user_generated_content.json?mailbox=General") > fetches && !swipe.isRefreshing());
    }

    /** The General feed's entry with the title, as the app keeps it. */
    private static SoapboxEntry entry(String title) {
        // Searches the General, Local and Sports cached feeds in turn and returns the first entry
        // with the title, throwing if none has it.
        for (String mailbox : new String[]{"General", "Local", "Sports"}) {
            if (DataManager.getInstance().getSoapboxFeedEntries(mailbox) != null) {
                for (SoapboxEntry entry : DataManager.getInstance().getSoapboxFeedEntries(mailbox).getData()) {
                    if (title.equals(entry.title)) {
                        return entry;
                    }
                }
            }
        }
        throw new AssertionError("no entry " + title);
    }

    @SuppressWarnings("unchecked")
    private static LongSparseArray<SoapboxMetadata> metadatas(SoapboxManager manager) throws Exception {
        // Reads SoapboxManager's private "metadatas" field, the per-entry local vote records keyed
        // by id.
        Field field = SoapboxManager.class.getDeclaredField("metadatas");
        field.setAccessible(true);
        return (LongSparseArray<SoapboxMetadata>) field.get(manager);
    }
}
