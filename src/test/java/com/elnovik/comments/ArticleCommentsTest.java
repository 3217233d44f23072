/*
 * Drives one story's comment thread through the UI from start to end. It opens the story from the
 * feed, then posts and replies, votes, and deletes, reports and blocks comments. At the end it
 * checks the requests sent and the story's card back on the feed. The single test runs in order,
 * and each step relies on what the previous step left behind: the signed-in identity, and the
 * starting count read before anything is posted. countLine finds the count row, position gives a
 * comment's adapter position, voteCount reads a row's vote label, and post fills in the comment
 * box and sends it.
 */
package com.elnovik.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.elnovik.AppStart;
import com.elnovik.MainActivity;
import com.elnovik.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The comments of a story in the item view: post (signing in when asked), reply, vote,
 * delete, report and block, with the count and the feed card following.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ArticleCommentsTest {
    /**
     * The feed row's title, used both to open the item view and to find the story's card again
     * after returning.
     */
    private static final String STORY = "Mars sample mission passes final design review";

    @Before
    public void fresh() throws Exception {
        Screens.freshDevice();
    }

    @After
    public void forget() throws Exception {
        Screens.forgetManagers();
    }

    @Test
    public void commentOnAStoryAndActOnItsComments() throws Exception {
        ActivityController<MainActivity> controller = Screens.launch();
        MainActivity main = controller.get();
        AppStart.row(main.findViewById(R.id.recycler_view), STORY).performClick();
        FragmentActivity item = Screens.next(main);
        // Moves the feed activity through pause and stop, as Android does when another screen
        // covers it, so that the later restart().resume() is a legal lifecycle step.
        controller.pause().stop();
        ViewPager pager = item.findViewById(R.id.pager);
        // The comment list lives inside the pager child at the current item's index.
        RecyclerView list = pager.getChildAt(pager.getCurrentItem()).findViewById(R.id.recycler_view);
        // Waits for a known comment so the list is loaded; until then countLine can return null
        // and the parse below would fail.
        Screens.waitUntil(() -> AppStart.row(list, "Finally some good news from the lab.") != null);
        // For example "12 comments" splits to "12", giving a baseline of 12 for every later count
        // check.
        int count = Integer.parseInt(countLine(list).split(" ")[0]);
        // Marks how many requests are already logged, so later checks see only the requests this
        // test causes.
        int before = Screens.requestsSince(0).size();

        // Posting asks for a login first; then the comment goes to the top and the count follows.
        post(item, "First light on the sample tubes");
        // The first post only brings up the login, so the same text is posted again after signing
        // in with the Facebook option.
        Screens.signIn(item, R.id.radio_facebook, null);
        post(item, "First light on the sample tubes");
        Screens.waitUntil(() -> AppStart.row(list, "First light on the sample tubes") != null);
        View mine = AppStart.row(list, "First light on the sample tubes");
        // Your own comment offers Delete, and its up-vote button is disabled because a comment
        // cannot be voted on by its author.
        assertTrue(AppStart.visibleTexts(mine).contains(item.getString(R.string.delete)));
        assertFalse(mine.findViewById(R.id.upvote).isEnabled());
        assertEquals((count + 1) + " comments", countLine(list));

        AppStart.row(list, "Finally some good news from the lab.").findViewById(R.id.reply).performClick();
        Dialog reply = Screens.dialog(item, "CommentReplyDialog");
        ((EditText) reply.findViewById(R.id.enter_comment)).setText("Agreed, about time");
        reply.findViewById(R.id.send_comment).performClick();
        Screens.waitUntil(() -> AppStart.row(list, "Agreed, about time") != null);
        // The reply is placed directly under its parent, at the parent's adapter position plus
        // one.
        assertEquals(position(list, "Finally some good news from the lab.") + 1, position(list, "Agreed, about time"));
        assertEquals((count + 2) + " comments", countLine(list));

        // An up vote, then a down vote that replaces it.
        AppStart.row(list, "Who pays for the return rocket?").findViewById(R.id.upvote).performClick();
        // Starting from -1, the up vote gives 0, and switching to a down vote removes that +1 and
        // adds -1, giving -2.
        Screens.waitUntil(() -> voteCount(list, "Who pays for the return rocket?").equals("0"));
        AppStart.row(list, "Who pays for the return rocket?").findViewById(R.id.down_vote).performClick();
        Screens.waitUntil(() -> voteCount(list, "Who pays for the return rocket?").equals("-2"));

        // On your own comment the positive button deletes it; on the next row it reports the
        // comment, and on the third row the negative button blocks its author.
        AppStart.row(list, "First light on the sample tubes").findViewById(R.id.extra_action).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.row(list, "If the budget holds, that is.").findViewById(R.id.extra_action).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.row(list, "The capsule test video is great.").findViewById(R.id.extra_action).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screens.waitUntil(() -> AppStart.row(list, "If the budget holds, that is.") == null);
        assertNull(AppStart.row(list, "First light on the sample tubes"));
        assertNull(AppStart.row(list, "The capsule test video is great."));
        // The deletion takes count + 2 back to count + 1; the reported and blocked comments are
        // hidden, yet the number stays count + 1 and the line adds the blocked note.
        assertEquals((count + 1) + " comments " + item.getString(R.string.some_comments_been_blocked), countLine(list));

        List<String> sent = Screens.requestsSince(before);
        for (String path : new String[]{"world/item_add_comment/100036", "comment_up_vote/900004", "comment_down_vote/900004",
                "comment_report_abuse/900002", "world/block_user"}) {
            assertTrue(path + " in " + sent, sent.contains("POST https://content.elnovik.test/api/" + path + ".json"));
        }
        // Delete is matched with a pattern because the new comment's id is given by the server and
        // is not known beforehand.
        assertTrue(sent.toString(), sent.stream().anyMatch(r -> r.matches("POST https://content.elnovik.test/api/delete_comment/\\d+\\.json")));

        // Back on the feed, the card shows the newest comment and the new count.
        item.finish();
        controller.restart().resume();
        Screens.settle();
        List<String> card = AppStart.visibleTexts(AppStart.row(main.findViewById(R.id.recycler_view), STORY));
        assertTrue(card.toString(), card.contains("Facebook user: Agreed, about time"));
        // The card shows the number and the word on separate lines, unlike countLine, which joins
        // them with a space.
        assertTrue(card.toString(), card.contains((count + 1) + "\ncomments"));
    }

    /**
     * Returns after settling without waiting for the server; callers wait for the row they expect.
     */
    private static void post(FragmentActivity item, String text) throws InterruptedException {
        ((EditText) item.findViewById(R.id.enter_comment)).setText(text);
        item.findViewById(R.id.send_comment).performClick();
        Screens.settle();
    }

    /**
     * Expects the row to be on screen; a missing row makes the lookup fail.
     */
    private static String voteCount(RecyclerView list, String comment) {
        return ((TextView) AppStart.row(list, comment).findViewById(R.id.action_vote_count)).getText().toString();
    }

    /** The comment count line above the comments, its lines joined by a space. */
    private static String countLine(RecyclerView list) {
        // Scrolls to each position so the RecyclerView binds that row, and idles the main looper
        // so layout runs before the holder is read.
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            List<String> texts = holder == null ? null : AppStart.visibleTexts(holder.itemView);
            // Only single-text rows are considered; (?s) lets the pattern match across the line
            // break between number and word.
            if (texts != null && texts.size() == 1 && texts.get(0).matches("(?s)\\d+ comments.*")) {
                // For example "14\ncomments" becomes "14 comments"; if no row matches, the method
                // returns null.
                return texts.get(0).replaceAll("\\s+", " ");
            }
        }
        return null;
    }

    private static int position(RecyclerView list, String text) {
        return list.getChildAdapterPosition(AppStart.row(list, text));
    }
}
