/*
 * Fetches the comment thread of one article item through the app's own fetch task and checks which
 * authors' comments stay shown after blocks and reports. Each fetch runs GetClustersCommentsTask
 * for MARS_ITEM and idles the main looper until its listener has stored a result. Blocks go
 * through CommentsManager, while reports are written straight into CommentDBAdapter. Dropping the
 * CommentsManager singleton then makes the next fetch build a fresh manager, so whatever stays
 * hidden must come from stored state. The steps build on each other in order, and Rules.reset runs
 * afterwards so no singleton carries into the next test.
 */
package com.elnovik.rules;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.elnovik.AppStart;
import com.elnovik.database.CommentDBAdapter;
import com.elnovik.model.ClusterComments;
import com.elnovik.model.Comment;
import com.elnovik.model.CommentMetadata;
import com.elnovik.social.CommentsManager;
import com.elnovik.tasks.GetClustersCommentsTask;
import com.elnovik.tasks.TaskListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/** Which comments of a thread are shown: not those of blocked users or reported ones, nor their replies. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommentFilteringTest {
    private static final long MARS_ITEM = 100036;
    /**
     * Author network IDs as getAuthorNetworkID returns them for the fetched thread; every
     * assertion matches them by equality.
     */
    private static final String MAYA = "fb-100201", TOM = "g-220417", SAM = "g-220981", LENA = "fb-100388", DEVICE = "dev-seed-0003";

    @After
    public void tearDown() throws Exception {
        Rules.reset();
    }

    @Test
    public void blockedAndReportedCommentsLeaveTheThreadWithTheirReplies() throws Exception {
        // start(false) keeps the https content hosts and drops managers left by earlier tests, so
        // the getInstance call below builds a new one.
        Context context = Rules.start(false);
        CommentsManager comments = CommentsManager.getInstance(context);
        ClusterComments thread = fetch(context);
        List<Comment> all = thread.getAllCommentsFiltered();
        assertTrue(authors(all).containsAll(Arrays.asList(MAYA, TOM, SAM, DEVICE, LENA)));
        // The full comment count is passed before any block, and no comment is expected to count
        // as filtered yet.
        assertFalse(comments.hasAnyFilteredComments(Comment.TYPE_ARTICLE, thread.getClusterId(), all.size()));

        // Blocking waits for the silent device login, since the silent user name read next comes
        // from it.
        Rules.idleUntil("the device account logged in", CommentsManager::isLoggedInSilently);
        // blockUser answers false here and true below, so its result tells whether a block was
        // taken.
        assertFalse("the user's own comments can't be blocked", comments.blockUser(CommentsManager.getSilentUserName(), MARS_ITEM, Comment.TYPE_ARTICLE, "Me"));
        assertTrue(comments.blockUser(MAYA, MARS_ITEM, Comment.TYPE_ARTICLE, "Maya Cohen"));
        // Reads the thread back from the manager instead of refetching, so the block must act on
        // the comments it already holds.
        List<String> shown = authors(comments.getClusterComments(thread.getClusterId()).getAllCommentsFiltered());
        assertFalse("blocked, and the others' replies to her go too", shown.contains(MAYA) || shown.contains(TOM) || shown.contains(SAM));
        assertTrue(shown.containsAll(Arrays.asList(DEVICE, LENA)));
        // The same count as before, now expected true because three authors' comments are hidden.
        assertTrue(comments.hasAnyFilteredComments(Comment.TYPE_ARTICLE, thread.getClusterId(), all.size()));

        // A report is a CommentMetadata row keyed by comment id and type: LENA's uses the article
        // type this thread has, and DEVICE's uses the community-post type.
        CommentDBAdapter.getInstance(context).insert(reported(idOf(all, LENA), Comment.TYPE_ARTICLE));
        CommentDBAdapter.getInstance(context).insert(reported(idOf(all, DEVICE), Comment.TYPE_SOAPBOX_POST));
        // Clears the static instance field, so the next fetch sees blocks and reports only if they
        // were stored.
        AppStart.set(CommentsManager.class, null, "instance", null);
        shown = authors(fetch(context).getAllCommentsFiltered());
        assertFalse("reports and blocks are kept across starts", shown.contains(LENA) || shown.contains(MAYA));
        assertTrue("a report on a community comment hides no article comment", shown.contains(DEVICE));

        // Clearing blocks leaves reports in place, so MAYA and her repliers come back while LENA
        // stays hidden.
        CommentsManager.getInstance(context).clearBlockedUsersList();
        shown = authors(fetch(context).getAllCommentsFiltered());
        assertTrue(shown.containsAll(Arrays.asList(MAYA, TOM, SAM, DEVICE)));
        assertFalse(shown.contains(LENA));
    }

    private static ClusterComments fetch(Context context) throws InterruptedException {
        // The listener may run off the test thread; the AtomicReference makes its result visible
        // to the polling below, and null means nothing has arrived yet.
        AtomicReference<ClusterComments> result = new AtomicReference<>();
        new GetClustersCommentsTask(context, new TaskListener<ClusterComments>() {
            @Override
            public void onSuccess(ClusterComments comments) {
                result.set(comments);
            }

            @Override
            public void onError() {
                fail("comments not fetched");
            }
        }).execute(MARS_ITEM);
        // Up to ten seconds of looper idling; a thread that never arrives fails here instead of
        // returning null.
        Rules.idleUntil("comments fetched", () -> result.get() != null);
        return result.get();
    }

    /**
     * Builds a reported metadata row; nothing is stored until the caller inserts it.
     */
    private static CommentMetadata reported(long commentId, int type) {
        CommentMetadata metadata = new CommentMetadata(commentId, type);
        metadata.report();
        return metadata;
    }

    private static List<String> authors(List<Comment> comments) {
        return comments.stream().map(Comment::getAuthorNetworkID).collect(Collectors.toList());
    }

    private static long idOf(List<Comment> comments, String author) {
        // Throws NoSuchElementException when the author has no comment in the list, and takes the
        // first match when the author has several.
        return comments.stream().filter(c -> author.equals(c.getAuthorNetworkID())).findFirst().get().getId();
    }
}
