/*
 * Exercises CommentsManager directly, without the item screen. The single listener added in fresh
 * records each error code with its first parameter, each posted comment and each vote result in
 * three lists that the tests poll. The tests cover which texts are valid, the vote rules,
 * filtering of blocked users, how the server's refusals map to codes, and the nickname dialog's
 * length check. assertError runs an action and reads the first error it adds, comments fetches the
 * story through GetClustersCommentsTask, and post sends raw requests as other users over
 * HTTPSConnection.
 */
package com.elnovik.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.elnovik.R;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.fragments.CommentChangeDisplayNameDialog;
import com.elnovik.menu.SettingTabFragmentActivity;
import com.elnovik.model.ClusterComments;
import com.elnovik.model.Comment;
import com.elnovik.social.CommentPostData;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.tasks.GetClustersCommentsTask;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.SharedPreference;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.Response;

/**
 * The rules comments rest on: which comments are sent, how votes go, whose comments are filtered
 * out, how the server's refusals map to error codes, and how long a nickname must be.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommentRulesTest {
    /**
     * STORY_ITEM and STORY_CLUSTER are always passed together to createForArticle, so posts land
     * in the same story that comments() reads.
     */
    private static final long STORY_ITEM = 100036;
    private static final long STORY_CLUSTER = 5025;
    /**
     * Network id of an author whose comments are among the story's comments, as the blocking test
     * checks first.
     */
    private static final String MAYA = "fb-100201";

    /**
     * Each entry is {code, first parameter or null}.
     */
    private final List<Object[]> errors = new ArrayList<>();
    private final List<Comment> posted = new ArrayList<>();
    private final List<Boolean> votes = new ArrayList<>();
    private Activity activity;
    private CommentsManager manager;

    @Before
    public void fresh() throws Exception {
        Screens.freshDevice();
        Screens.configure();
        // A plain Activity is enough to serve as the context for the manager and for the fetch
        // task.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = CommentsManager.getInstance(activity);
        manager.addListener(new CommentsManager.BaseCommentListener() {
            @Override
            public void onError(int errorCode, Object... params) {
                // Only the first parameter is kept; assertError compares against it.
                errors.add(new Object[]{errorCode, params.length > 0 ? params[0] : null});
            }

            @Override
            public void onPosted(Comment comment, int position, long relatedItemID) {
                posted.add(comment);
            }

            @Override
            public void onVoted(Comment comment, boolean success, long relatedItemID) {
                votes.add(success);
            }
        });
    }

    @After
    public void forget() throws Exception {
        Screens.forgetManagers();
    }

    @Test
    public void aCommentIsSentWhenItHasTextAndIsNotTheOneJustSent() throws Exception {
        // A null or blank text is refused before any sign-in.
        assertFalse(manager.isValidComment(null, STORY_ITEM));
        assertFalse(manager.isValidComment("   ", STORY_ITEM));
        assertTrue(manager.isValidComment("Launch windows are tight", STORY_ITEM));

        Screens.signInQuietly(activity);
        manager.post("Launch windows are tight", CommentPostData.createForArticle(STORY_CLUSTER, STORY_ITEM));
        Screens.waitUntil(() -> posted.size() == 1);
        // After a post, a padded copy of the same text is refused for the same item, while the
        // same text on another item (100010) and new text here are both accepted.
        assertFalse(manager.isValidComment(" Launch windows are tight ", STORY_ITEM));
        assertTrue(manager.isValidComment("Launch windows are tight", 100010));
        assertTrue(manager.isValidComment("And the budget too", STORY_ITEM));
    }

    @Test
    public void votesGoOncePerWayAndNeverOnYourOwnComment() throws Exception {
        Comment other = comments().get(0);
        // Voting before sign-in returns false and reports code 0, the same code as posting before
        // sign-in.
        assertFalse(manager.vote(other, Comment.TYPE_ARTICLE, true, STORY_ITEM));
        Screens.waitUntil(() -> !errors.isEmpty());
        assertEquals(0, errors.get(0)[0]);

        Screens.signInQuietly(activity);
        int up = other.getUpVotes();
        int down = other.getDownVotes();
        assertTrue(manager.vote(other, Comment.TYPE_ARTICLE, true, STORY_ITEM));
        Screens.waitUntil(() -> votes.size() == 1);
        assertEquals(Boolean.TRUE, votes.get(0));
        assertEquals(up + 1, other.getUpVotes());
        // A second vote in the same direction is refused at once, while switching direction is
        // accepted and moves one vote from up to down.
        assertFalse(manager.vote(other, Comment.TYPE_ARTICLE, true, STORY_ITEM));
        assertTrue(manager.vote(other, Comment.TYPE_ARTICLE, false, STORY_ITEM));
        Screens.waitUntil(() -> votes.size() == 2);
        assertEquals(up, other.getUpVotes());
        assertEquals(down + 1, other.getDownVotes());

        manager.post("My own view on it", CommentPostData.createForArticle(STORY_CLUSTER, STORY_ITEM));
        Screens.waitUntil(() -> posted.size() == 1);
        assertTrue(CommentsManager.isCommentOwner(posted.get(0)));
        // The comment just posted belongs to the signed-in user, so voting on it is refused.
        assertFalse(manager.vote(posted.get(0), Comment.TYPE_ARTICLE, true, STORY_ITEM));
    }

    @Test
    public void aBlockedUsersCommentsAndTheRepliesToThemAreFilteredOut() throws Exception {
        Screens.signInQuietly(activity);
        List<Comment> before = comments();
        assertTrue(authors(before).contains(MAYA));

        assertTrue(manager.blockUser(MAYA, STORY_ITEM, Comment.TYPE_ARTICLE, "Maya Cohen"));
        // Blocking your own user name is refused.
        assertFalse(manager.blockUser(CommentsManager.getUserName(), STORY_ITEM, Comment.TYPE_ARTICLE, "me"));
        assertTrue(manager.isCommentingUserBlocked(MAYA));
        List<Comment> shown = manager.getClusterComments(STORY_CLUSTER).getAllCommentsFiltered();
        assertFalse(authors(shown).contains(MAYA));
        for (Comment comment : shown) {
            assertTrue(comment.getParent() == null || !MAYA.equals(comment.getParent().getAuthorNetworkID()));
        }
        // In this story's data exactly three comments go: the ones by MAYA and the replies to
        // them.
        assertEquals(before.size() - 3, shown.size());
        assertTrue(manager.hasAnyFilteredComments(Comment.TYPE_ARTICLE, STORY_CLUSTER, before.size()));
        // The block request goes out in the background, after blockUser has already returned.
        Screens.waitUntil(() -> Screens.requestsSince(0).contains("POST https://content.elnovik.test/api/world/block_user.json"));

        manager.clearBlockedUsersList();
        assertFalse(manager.isCommentingUserBlocked(MAYA));
        // Clearing the block list brings back the same authors in the same order.
        assertEquals(authors(before), authors(comments()));
    }

    @Test
    public void serverRefusalsMapToTheirErrorCodes() throws Exception {
        CommentPostData story = CommentPostData.createForArticle(STORY_CLUSTER, STORY_ITEM);
        assertError(0, null, () -> manager.post("Before signing in", story));
        Screens.signInQuietly(activity);
        // Setting the "comments_tos" preference to false revokes the terms, so the next post
        // reports code 1; the line after restores it.
        SharedPreference.writeBoolean("comments_tos", false);
        assertError(1, null, () -> manager.post("Before the terms", story));
        SharedPreference.writeBoolean("comments_tos", true);
        assertError(3, null, () -> manager.post("What an idiot plan", story));
        // The display-name refusal carries the rejected name as its parameter; NicknameTest shows
        // this name already in use.
        assertError(7, "Maya Cohen", () -> manager.changeDisplayName("Maya Cohen"));
        // A refusal without a code of its own: try again later.
        assertError(5, null, () -> manager.changeDisplayName("ab"));
        // Migrating reports code 6 with the Google social object itself as the parameter.
        assertError(6, SocialManager.getInstance().getGoogleSocial(),
                () -> manager.migrate(SocialManager.getInstance().getGoogleSocial()));

        // Three other users report a comment: its author is banned, and the ban's end comes along.
        manager.post("Reported soon", story);
        // Waits for the post so posted.get(0) has the id the reports refer to.
        Screens.waitUntil(() -> posted.size() == 1);
        for (int i = 0; i < 3; i++) {
            // Each pass logs in a new device identity under a random UUID and sends its identity
            // object as the report body, so the three reports come from three different users.
            JsonObject reporter = post("api/world/comments_login.json",
                    "{\"networkName\":\"AndroidDevice\",\"userName\":\"" + UUID.randomUUID() + "\"}").getAsJsonObject("identity");
            post("api/comment_report_abuse/" + posted.get(0).getId() + ".json", reporter.toString());
        }
        assertError(2, null, () -> manager.post("Still here", story));
        // The parameter of code 2 is a Long in epoch milliseconds, and it must lie in the future.
        assertTrue((Long) errors.get(errors.size() - 1)[1] > System.currentTimeMillis());

        // Thirty logins in a minute are as many as one identity may make.
        String login = "{\"networkName\":\"Facebook\",\"userName\":\"" + CommentsManager.getUserName()
                + "\",\"accessToken\":\"t\"}";
        // The body runs only after a successful login, and i < 29 fails if the 30th login in the
        // loop succeeds, so a refusal must come within 30 requests; after it, manager.login must
        // report code 4.
        for (int i = 0; i < 30 && post("api/world/comments_login.json", login).get("success").getAsBoolean(); i++) {
            assertTrue(i < 29);
        }
        assertError(4, null, () -> manager.login(SocialManager.getInstance().getFacebookSocial()));
    }

    @Test
    public void aNicknameNeedsMoreThanTwoCharacters() throws Exception {
        FragmentActivity settings = Robolectric.buildActivity(SettingTabFragmentActivity.class).setup().get();
        new CommentChangeDisplayNameDialog().show(settings.getSupportFragmentManager(), CommentChangeDisplayNameDialog.TAG);
        AlertDialog dialog = (AlertDialog) Screens.dialog(settings, CommentChangeDisplayNameDialog.TAG);
        android.widget.EditText edit = dialog.findViewById(R.id.change_nickname);

        edit.setText("ab");
        // "ab" keeps OK disabled and "abc" enables it, so the dialog requires at least three
        // characters.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        edit.setText("abc");
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // Three spaces pass here; the server trims and refuses them as too short.
        edit.setText("   ");
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // Sign-in happens after the dialog opens but before OK, so the name change request reaches
        // the server as a signed-in user.
        Screens.signInQuietly(settings);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.waitUntil(() -> !errors.isEmpty());
        assertEquals(5, errors.get(0)[0]);
        // A refused name leaves the dialog open.
        assertTrue(dialog.isShowing());
    }

    /** The action makes the manager tell its listeners of the error code, with the parameter when given. */
    private void assertError(int code, Object param, Runnable action) throws InterruptedException {
        // The size before the action is the index of the first error it adds, so later errors do
        // not disturb the check.
        int count = errors.size();
        action.run();
        Screens.waitUntil(() -> errors.size() > count);
        assertEquals(code, errors.get(count)[0]);
        if (param != null) {
            assertEquals(param, errors.get(count)[1]);
        }
    }

    /** The story's comments as the app fetches and filters them. */
    private List<Comment> comments() throws InterruptedException {
        // Filled by the task's callback; onError leaves it empty.
        List<ClusterComments> result = new ArrayList<>();
        new GetClustersCommentsTask(activity, new TaskListener<ClusterComments>() {
            @Override
            public void onSuccess(ClusterComments comments) {
                result.add(comments);
            }

            @Override
            public void onError() {
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, STORY_ITEM);
        Screens.waitUntil(() -> !result.isEmpty());
        // Returns the filtered list from the first result only.
        return result.get(0).getAllCommentsFiltered();
    }

    private static List<String> authors(List<Comment> comments) {
        List<String> authors = new ArrayList<>();
        for (Comment comment : comments) {
            authors.add(comment.getAuthorNetworkID());
        }
        return authors;
    }

    /** A request of another user, straight to the stand-in. */
    private JsonObject post(String path, String body) throws Exception {
        // try-with-resources closes the response; the body is parsed as a JSON object, and
        // "success" must be present whether true or false, since callers read it.
        try (Response response = new HTTPSConnection(activity).post("https://content.elnovik.test/" + path, body)) {
            JsonObject answer = JsonParser.parseString(response.body().string()).getAsJsonObject();
            assertNotNull(answer.get("success"));
            return answer;
        }
    }
}
