/*
 * Checks that each manager's write requests reach the current content host over https, and how
 * TagsManager counts, takes back and undoes tag votes against the server's answers.
 * assertWritesGoTo fires one write from each of four managers, then reads the StandInServer
 * request log from an index noted beforehand, so earlier traffic is ignored. Votes use STORY, two
 * item ids of one story, so a vote on either item shows on both. Rules.start drops the managers
 * between phases, so each phase reads its hosts afresh.
 */
package com.elnovik.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elnovik.extras.TagsManager;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Comment;
import com.elnovik.model.LoginIdentity;
import com.elnovik.model.Tag;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SoapboxManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.SharedPreference;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/** Where the managers send their writes, and how a tag vote counts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManagerRulesTest {
    /**
     * Item ids of one story; a vote on any of them is checked against all of them.
     */
    private static final List<Long> STORY = Arrays.asList(100017L, 100018L);

    @After
    public void tearDown() throws Exception {
        Rules.reset();
    }

    @Test
    public void everyWriteGoesToTheHttpsFormOfTheCurrentContentHost() throws Exception {
        Context context = Rules.start(false);
        // The config's own https hosts.
        assertWritesGoTo(context, "https://content.elnovik.test/api/world/");

        // The config is rewritten to plain http, yet writes are still expected at the https form
        // of the host.
        context = Rules.start(true);
        assertWritesGoTo(context, "https://content.elnovik.test/api/world/");

        // A language change moves every write to the German host and subsystem.
        LocaleManager.getInstance().setLocale("de", context);
        assertWritesGoTo(context, "https://content-de.elnovik.test/api/welt/");
    }

    /**
     * One write of each manager; none may go anywhere but the host's https form, and all must arrive.
     * A language change's late delete_notification_id goes, as meant, to the earlier language's server.
     */
    private static void assertWritesGoTo(Context context, String base) throws Exception {
        // Only requests after this index count, since the log keeps the traffic of every earlier
        // test.
        int before = StandInServer.start().requests().size();
        CommentsManager comments = CommentsManager.getInstance(context);
        Rules.idleUntil("logged in", () -> CommentsManager.isLoggedInSilently() || CommentsManager.isLoggedIn());
        // Gives the manager an identity built from its base JSON, and sets comments_tos, before
        // any write is made.
        comments.setLoginIdentity(new Gson().fromJson(CommentsManager.getBaseJsonObject(), LoginIdentity.class), null, false);
        SharedPreference.writeBoolean("comments_tos", true);

        comments.blockUser("g-220981", 7002, Comment.TYPE_SOAPBOX_POST, "Sam Whitfield");
        SoapboxManager.getInstance(context).createPost("Title", "Body", "General");
        UserProfileManager.getInstance(context).updateUserTagline("Reads everything", new TaskListener<String>() {
            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onError() {
            }
        });
        TagsManager tags = TagsManager.getInstance(context);
        Tag boring = Rules.json("{'name':'Boring','count':0}", Tag.class);
        tags.voteTag(100017, STORY, boring);

        List<String> expected = Arrays.asList("POST " + base + "block_user.json", "POST " + base + "create_post.json?mailbox=General",
                "POST " + base + "update_tagline.json", "POST " + base + "vote_tag.json");
        // Waits, for up to ten seconds, until all four requests have arrived, in any order.
        Rules.idleUntil("writes arrive at " + base, () -> since(before).containsAll(expected));
        // The refused tag vote is undone before the next start, whose preferences it would write.
        Rules.idleUntil("the refused tag vote is undone", () -> !tags.isTagVoted(boring, 100017, STORY));
        List<String> window = since(before);
        // Checks every POST in the window, not just the four expected, so a stray write to another
        // host fails the test.
        for (String request : window) {
            if (request.startsWith("POST") && !request.contains("delete_notification_id.json")) {
                assertTrue(request + " in " + window, request.startsWith("POST " + base));
            }
        }
        // The static profile URL must also have been rebuilt for the current host, which
        // Rules.start does through updateURLs.
        assertEquals(base + "get_personal_profile.json", UserProfileManager.URL_PERSONAL_PROFILE_SUBSYSTEM);
    }

    private static List<String> since(int before) {
        List<String> requests = StandInServer.start().requests();
        // A view over the log from before to its current end; it is taken anew on each poll, so
        // requests that arrive later are seen.
        return requests.subList(before, requests.size());
    }

    @Test
    public void aTagCountsOncePerStoryAndTheServerKeepsTheCount() throws Exception {
        Context context = Rules.start(false);
        // Creates the comments manager and waits for its silent login before any vote.
        CommentsManager.getInstance(context);
        Rules.idleUntil("logged in", CommentsManager::isLoggedInSilently);
        TagsManager tags = TagsManager.getInstance(context);
        Tag funny = Rules.json("{'name':'Funny','count':10}", Tag.class);

        // The local count of 10 is stale; once the server answers, the count is expected to drop
        // below it.
        assertTrue(tags.voteTag(100017, STORY, funny));
        assertTrue("voted for every item of the story", tags.isTagVoted(funny, 100018, STORY));
        assertFalse(tags.isTagVoted(funny, 100013, Arrays.asList(100013L, 100014L)));
        Rules.idleUntil("the server's count replaces the stale one", () -> funny.getCount() < 10);
        int counted = funny.getCount();

        // Sets a stale local count again, so the wait below can pass only once the server's figure
        // replaces it.
        funny.count = 20;
        // Voting on the other item of the same story counts as the same vote and takes it back.
        assertTrue(tags.voteTag(100018, STORY, funny));
        assertFalse("voting again on the story takes the vote back", tags.isTagVoted(funny, 100017, STORY));
        // A local take-back would leave 19; a count below that means the server's figure arrived,
        // and it must be one less than counted, so 7 would become 6.
        Rules.idleUntil("the take-back reached the server", () -> funny.getCount() < 19);
        assertEquals(counted - 1, funny.getCount());

        Tag unknown = Rules.json("{'name':'Boring','count':3}", Tag.class);
        // voteTag accepts this vote at first; the server then refuses it, the vote is undone, and
        // the local count of 3 stays.
        assertTrue(tags.voteTag(100017, STORY, unknown));
        Rules.idleUntil("a refused vote is undone", () -> !tags.isTagVoted(unknown, 100017, STORY));
        assertEquals(3, unknown.getCount());
    }
}
