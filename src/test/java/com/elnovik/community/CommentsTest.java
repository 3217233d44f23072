package com.elnovik.community;

import static com.elnovik.AppStart.row;
import static com.elnovik.AppStart.visibleTexts;
import static com.elnovik.community.CommunityScreens.feed;
import static com.elnovik.community.CommunityScreens.requests;
import static com.elnovik.community.CommunityScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.DetailedSoapboxActivity;
import com.elnovik.MainActivity;
import com.elnovik.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/** Commenting on an entry and acting on its comments, in the entry's detail. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CommentsTest {
    /**
     * Gives the test a new ANDROID_ID, so its own sign-in accounts, and drops the singletons an
     * earlier test left.
     */
    @Before
    public void freshDevice() throws Exception {
        CommunityScreens.freshDevice();
    }

    /**
     * Clears the singletons and the kept activity controllers, so the next test finds none of this
     * one's state.
     */
    @After
    public void newProcess() throws Exception {
        CommunityScreens.newProcess();
    }

    @Test
    public void commentVoteReplyDeleteReportAndBlock() throws Exception {
        MainActivity main = CommunityScreens.openCommunity();
        // Goes through the FAB, and the login screen when it is asked for, then backs out of the
        // composer, leaving MainActivity resumed and signed in.
        CommunityScreens.signIn(main);
        row(feed(main), "Where do you read the news first?").findViewById(R.id.container).performClick();
        // next pauses MainActivity, creates and resumes the detail, then stops MainActivity,
        // keeping the detail's controller for returnResult.
        DetailedSoapboxActivity detail = CommunityScreens.next(main);
        RecyclerView list = detail.findViewById(R.id.recycler_view);
        waitUntil(() -> row(list, "Sports first, always.") != null);
        // A baseline, so the check below asks for exactly one more POST to this entry, whatever
        // was posted before.
        long posted = requests("POST https://content.elnovik.test/api/post_add_comment/7001.json");

        ((EditText) detail.findViewById(R.id.enter_comment)).setText("Culture pages, then the rest.");
        detail.findViewById(R.id.send_comment).performClick();
        waitUntil(() -> row(list, "Culture pages, then the rest.") != null);
        assertEquals(posted + 1, requests("POST https://content.elnovik.test/api/post_add_comment/7001.json"));

        View tom = row(list, "Sports first, always.");
        // Read before the vote so the check is relative: a shown "12" makes the test wait for
        // "13".
        int score = Integer.parseInt(((TextView) tom.findViewById(R.id.action_vote_count)).getText().toString());
        tom.findViewById(R.id.upvote).performClick();
        waitUntil(() -> requests("comment_up_vote/") > 0);
        // The row is looked up again on each poll instead of reusing tom. score + 1 + "" adds
        // first, then makes a string: 12 + 1 gives "13".
        waitUntil(() -> (score + 1 + "").equals(((TextView) row(list, "Sports first, always.").findViewById(R.id.action_vote_count)).getText().toString()));

        row(list, "Sports first, always.").findViewById(R.id.reply).performClick();
        Dialog reply = CommunityScreens.dialog(detail, "CommentReply");
        ((EditText) reply.findViewById(R.id.enter_comment)).setText("Same here, the match reports first.");
        reply.findViewById(R.id.send_comment).performClick();
        waitUntil(() -> row(list, "Same here, the match reports first.") != null);

        // The extra action on the user's own comments is answered positively to delete them, the
        // reply before the comment it answers.
        row(list, "Same here, the match reports first.").findViewById(R.id.extra_action).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> row(list, "Same here, the match reports first.") == null);
        row(list, "Culture pages, then the rest.").findViewById(R.id.extra_action).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> row(list, "Culture pages, then the rest.") == null);

        row(list, "Headlines, then whatever the comments are about.").findViewById(R.id.extra_action).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> row(list, "Headlines, then whatever the comments are about.") == null);
        assertTrue(requests("comment_report_abuse/") > 0);

        // The negative answer blocks the author, so the comment goes and the entry's header row
        // shows the blocked-comments notice.
        row(list, "Sports first, always.").findViewById(R.id.extra_action).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        waitUntil(() -> row(list, "Sports first, always.") == null);
        assertNull(row(list, "Sports first, always."));
        assertTrue(visibleTexts(row(list, "Where do you read the news first?")).contains(detail.getString(R.string.some_comments_been_blocked)));
    }

    @Test
    public void replyDialogOnAThreadIsSavedWithTheScreen() throws Exception {
        MainActivity main = CommunityScreens.openCommunity();
        CommunityScreens.signIn(main);
        row(feed(main), "Where do you read the news first?").findViewById(R.id.container).performClick();
        DetailedSoapboxActivity first = CommunityScreens.next(main);
        waitUntil(() -> row(first.findViewById(R.id.recycler_view), "Sports first, always.") != null);
        row(first.findViewById(R.id.recycler_view), "Sports first, always.").findViewById(R.id.reply).performClick();
        Dialog reply = CommunityScreens.dialog(first, "CommentReply");
        ((EditText) reply.findViewById(R.id.enter_comment)).setText("Same here.");
        reply.findViewById(R.id.send_comment).performClick();
        waitUntil(() -> row(first.findViewById(R.id.recycler_view), "Same here.") != null);
        // Finishing through finishAfterTransition and returning to MainActivity makes the next tap
        // start a new detail that fetches the comments again.
        CommunityScreens.pressBack(first);
        CommunityScreens.returnResult(main, first);

        // Fetched again, the reply is linked to its comment; the user leaves with a reply to it open
        row(feed(main), "Where do you read the news first?").findViewById(R.id.container).performClick();
        DetailedSoapboxActivity detail = CommunityScreens.next(main);
        waitUntil(() -> row(detail.findViewById(R.id.recycler_view), "Same here.") != null);
        row(detail.findViewById(R.id.recycler_view), "Same here.").findViewById(R.id.reply).performClick();
        CommunityScreens.dialog(detail, "CommentReply");
        Bundle state = new Bundle();
        // Saves the state as the platform does when the activity stops, with the reply dialog up.
        ShadowInstrumentation.getInstrumentation().callActivityOnSaveInstanceState(detail, state);
        Parcel parcel = Parcel.obtain();
        // writeBundle throws when the state holds a value a Parcel cannot take, so getting past
        // this line is the real check.
        parcel.writeBundle(state);
        assertTrue(parcel.dataSize() > 0);
    }

    /** Taps a button of the alert dialog on screen. */
    private static void answer(int button) throws Exception {
        // The confirmation dialog shows only after the click has run on the main looper, so this
        // waits for it.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }
}
