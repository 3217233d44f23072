/*
 * Drives the community feed of MainActivity through Robolectric to check entry votes and poll
 * votes. Results are read back from the row views and from counts of recorded requests. Each test
 * starts after CommunityScreens.freshDevice and ends with CommunityScreens.newProcess. Rows are
 * found by title through row(feed(main), title), and most checks look the row up again rather than
 * keep a view that may have been rebound. Request counts are read as a baseline before an action
 * and compared with it afterwards, so requests made while the feed loaded don't skew the checks.
 */
package com.elnovik.community;

import static com.elnovik.AppStart.row;
import static com.elnovik.AppStart.visibleTexts;
import static com.elnovik.community.CommunityScreens.feed;
import static com.elnovik.community.CommunityScreens.requests;
import static com.elnovik.community.CommunityScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.LoginActivity;
import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.views.PollOptionTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Voting an entry up or down, and voting in a poll. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VoteTest {
    /**
     * Title of the entry voted on; its up- and down-vote requests carry the id 7001.
     */
    private static final String POST = "Where do you read the news first?";

    @Before
    public void freshDevice() throws Exception {
        CommunityScreens.freshDevice();
    }

    @After
    public void newProcess() throws Exception {
        CommunityScreens.newProcess();
    }

    @Test
    public void upAndDownVotesMoveTheScoreButNotOnOnesOwn() throws Exception {
        MainActivity main = CommunityScreens.openCommunity();
        // Baselines read before any click, so the waits below can test for exactly one more
        // request each.
        int score = score(main, POST);
        long ups = requests("post_up_vote/7001.json");
        long downs = requests("post_down_vote/7001.json");

        // Voting while signed out opens LoginActivity first; the vote is sent only after
        // returnResult hands the sign-in back to main.
        row(feed(main), POST).findViewById(R.id.action_up_vote).performClick();
        LoginActivity login = CommunityScreens.next(main);
        CommunityScreens.signIn((FragmentActivity) login);
        CommunityScreens.returnResult(main, login);
        // the vote asked for goes through once the login has succeeded
        waitUntil(() -> requests("POST https://content.elnovik.test/api/post_up_vote/7001.json") == ups + 1);
        assertEquals(score + 1, score(main, POST));
        // A down vote after one's own up vote moves the score by two: from a start of 12 it goes
        // to 13 after the up vote, then to 11.
        row(feed(main), POST).findViewById(R.id.action_down_vote).performClick();
        waitUntil(() -> requests("post_down_vote/7001.json") == downs + 1);
        waitUntil(() -> score(main, POST) == score - 1);

        // A post written by the signed-in user must reject votes; the check is the snackbar text
        // plus a score still at 0.
        View own = CommunityScreens.composePost(main, "Bike lanes", "Which street needs one most?");
        own.findViewById(R.id.action_up_vote).performClick();
        assertEquals(main.getString(R.string.error_cannot_vote_self_post), CommunityScreens.snackbar(main));
        assertEquals(0, score(main, "Bike lanes"));
    }

    @Test
    public void pollVoteShowsPercentagesAndChoice_closedPollShowsFinalResults() throws Exception {
        MainActivity main = CommunityScreens.openCommunity();
        CommunityScreens.signIn(main);
        String poll = "Who wins the cup final?";
        // Baselines for poll-vote requests and for the shown total, both read before voting.
        long votes = requests("POST https://content.elnovik.test/api/cast_poll_vote.json");
        // The total comes from the first text ending in " votes", so "41 votes" splits to 41;
        // findFirst().get() throws if the row shows no such text.
        int total = Integer.parseInt(visibleTexts(row(feed(main), poll)).stream().filter(t -> t.endsWith(" votes")).findFirst().get().split(" ")[0]);

        option(row(feed(main), poll), "The holders").performClick();
        // The wait ends once the row shows three percentages, one per option.
        waitUntil(() -> percents(row(feed(main), poll)).size() == 3);
        // The shown percentages must add up to exactly 100, so their rounding has to keep the sum,
        // e.g. 33, 33 and 34.
        assertEquals(100, percents(row(feed(main), poll)).stream().mapToInt(Integer::intValue).sum());
        assertTrue(visibleTexts(row(feed(main), poll)).contains((total + 1) + " votes"));
        assertEquals(main.getColor(R.color.background_poll_option_voted), fill(option(row(feed(main), poll), "The holders")));
        assertEquals(main.getColor(R.color.background_poll_option_not_voted), fill(option(row(feed(main), poll), "Harbor FC")));
        assertEquals(votes + 1, requests("POST https://content.elnovik.test/api/cast_poll_vote.json"));
        // A second vote in the same poll is refused on the device: a snackbar appears and no
        // further request is sent.
        option(row(feed(main), poll), "Harbor FC").performClick();
        assertEquals(main.getString(R.string.already_voted), CommunityScreens.snackbar(main));
        assertEquals(votes + 1, requests("POST https://content.elnovik.test/api/cast_poll_vote.json"));

        String closed = "Should the city keep the old theatre?";
        // The closed poll shows its results without any vote, under the final_results label.
        waitUntil(() -> percents(row(feed(main), closed)).size() == 3);
        assertTrue(visibleTexts(row(feed(main), closed)).containsAll(List.of(main.getString(R.string.final_results),
                "Keep and restore it", "60%", "Sell it", "20%", "Turn it into a library")));

        // the up-voted poll's row, bound again to the poll only voted in, shows no up vote
        row(feed(main), closed).findViewById(R.id.action_up_vote).performClick();
        // The wait holds until the up-vote icon carries the up-voted tint.
        waitUntil(() -> tinted(row(feed(main), closed), R.color.comment_upvoted));
        // The closed poll's holder is bound at the open poll's position, so the adapter must set
        // the up-vote tint on every bind instead of leaving the recycled view's tint.
        int pollPosition = feed(main).getChildAdapterPosition(row(feed(main), poll));
        RecyclerView.ViewHolder recycled = feed(main).getChildViewHolder(row(feed(main), closed));
        feed(main).getAdapter().bindViewHolder(recycled, pollPosition);
        assertTrue(tinted(recycled.itemView, R.color.comment_actions_default));
    }

    /**
     * Compares the up-vote icon's colour filter with a new SRC_IN filter of the given colour; this
     * relies on PorterDuffColorFilter comparing by colour and mode.
     */
    private static boolean tinted(View row, int color) {
        return new PorterDuffColorFilter(row.getContext().getColor(color), PorterDuff.Mode.SRC_IN)
                .equals(((ImageView) row.findViewById(R.id.action_up_vote)).getColorFilter());
    }

    /** Up votes minus down votes, as the entry's row shows it. */
    private static int score(MainActivity main, String title) {
        // Throws NumberFormatException if the count text is not a plain integer, which fails the
        // test.
        return Integer.parseInt(((TextView) row(feed(main), title).findViewById(R.id.action_vote_count)).getText().toString());
    }

    /**
     * Returns the text_option view itself, which is what fill reads and what a click goes to; the
     * label must match exactly.
     */
    private static View option(View row, String option) {
        ViewGroup options = row.findViewById(R.id.container_poll_options);
        for (int i = 0; i < options.getChildCount(); i++) {
            View text = options.getChildAt(i).findViewById(R.id.text_option);
            if (option.equals(((TextView) text).getText().toString())) {
                return text;
            }
        }
        // Fails with the missing label instead of returning null.
        throw new AssertionError("no option " + option);
    }

    /** The colour the option's share of the votes is filled in with. */
    private static int fill(View option) throws Exception {
        // Reads the private fillPaint field of PollOptionTextView by reflection, so renaming that
        // field breaks this helper.
        Field paint = PollOptionTextView.class.getDeclaredField("fillPaint");
        paint.setAccessible(true);
        return ((Paint) paint.get(option)).getColor();
    }

    /** The result percentages the poll's row shows, option by option. */
    private static List<Integer> percents(View row) {
        List<Integer> percents = new ArrayList<>();
        for (String text : visibleTexts(row.findViewById(R.id.container_poll_options))) {
            // Only texts inside the options container that end in % count, so "60%" gives 60 and
            // labels or vote counts are skipped.
            if (text.endsWith("%")) {
                percents.add(Integer.parseInt(text.substring(0, text.length() - 1)));
            }
        }
        return percents;
    }
}
