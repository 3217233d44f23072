/*
 * Drives the post composer through its views the way a user would, then checks the feed row it
 * produces and how many create requests reached the test server. Each request count is read before
 * the action and compared after it, so traffic from opening the community screen does not affect
 * the checks. The poll tests go through two helpers: fillOptions types into the option rows by
 * position, and setDuration works the duration picker dialog and waits for it to close. The
 * bad-words test and the poll-checks test look at the composer's own reaction, a snackbar, a
 * disabled button or no request sent, rather than at the feed.
 */
package com.elnovik.community;

import static com.elnovik.AppStart.row;
import static com.elnovik.AppStart.visibleTexts;
import static com.elnovik.community.CommunityScreens.feed;
import static com.elnovik.community.CommunityScreens.requests;
import static com.elnovik.community.CommunityScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elnovik.ComposeSoapboxEntryActivity;
import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.fragments.PollDurationPickerDialog;
import com.elnovik.social.SoapboxManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** Composing a post and a poll, the bad-words refusal, and the poll's checks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ComposeTest {
    /**
     * Runs before every test, so each one starts from the same device state.
     */
    @Before
    public void freshDevice() throws Exception {
        CommunityScreens.freshDevice();
    }

    @After
    public void newProcess() throws Exception {
        CommunityScreens.newProcess();
    }

    @Test
    public void composedPostShowsAtTheTopOfItsMailbox() throws Exception {
        MainActivity main = CommunityScreens.openCommunity();
        // Read before composing, so the check at the end counts only this post's request and not
        // anything sent while the community screen opened.
        long posts = requests("POST https://content.elnovik.test/api/world/create_post.json?mailbox=General");

        // composePost hands back the feed row of the new post, which the assertions below inspect
        // directly.
        View row = CommunityScreens.composePost(main, "Ferry timetable", "Should the late ferry run on Sundays too?");

        assertTrue(visibleTexts(row).containsAll(List.of("Should the late ferry run on Sundays too?", "0 comments")));
        // Position 0 of the layout manager is the top of the list, so the new post must be the
        // first row rather than just somewhere in the feed.
        assertEquals(row, feed(main).getLayoutManager().findViewByPosition(0));
        assertEquals(posts + 1, requests("POST https://content.elnovik.test/api/world/create_post.json?mailbox=General"));
    }

    @Test
    public void composedPollWithOptionsAndDurationShowsInTheFeed() throws Exception {
        MainActivity main = CommunityScreens.openCommunity();
        ComposeSoapboxEntryActivity composer = CommunityScreens.openComposer(main);
        long polls = requests("POST https://content.elnovik.test/api/world/create_poll.json?mailbox=General");

        composer.findViewById(R.id.icon_poll).performClick();
        ((EditText) composer.findViewById(R.id.edit_title)).setText("Best market day?");
        // fillOptions looks rows up by index, and getChildAt returns null past the last row, so
        // the extra row added here is what lets three options be typed.
        composer.findViewById(R.id.icon_add_option).performClick();
        fillOptions(composer, "Friday", "Saturday", "Sunday");
        // Two days, five hours and zero minutes produce the label "2d 5h" that the next line
        // checks.
        setDuration(composer, 2, 5);
        assertEquals("2d 5h", ((TextView) composer.findViewById(R.id.text_poll_length)).getText().toString().trim());
        CommunityScreens.post(main, composer);

        // Posting is asynchronous, so the test polls until the row titled with the question
        // appears.
        waitUntil(() -> row(feed(main), "Best market day?") != null);
        assertTrue(visibleTexts(row(feed(main), "Best market day?")).containsAll(List.of("Friday", "Saturday", "Sunday", "0 votes")));
        assertEquals(polls + 1, requests("POST https://content.elnovik.test/api/world/create_poll.json?mailbox=General"));
    }

    @Test
    public void badWordsAreRefusedWithTheirMessage() throws Exception {
        MainActivity main = CommunityScreens.openCommunity();
        ComposeSoapboxEntryActivity composer = CommunityScreens.openComposer(main);

        ((EditText) composer.findViewById(R.id.edit_title)).setText("What the heck");
        ((EditText) composer.findViewById(R.id.edit_body)).setText("Nothing else.");
        // The title holds a word the composer refuses, so tapping post should show the error
        // instead of sending anything.
        composer.findViewById(R.id.button_post).performClick();

        assertEquals(composer.getString(R.string.error_soapbox_bad_words), CommunityScreens.snackbar(composer));
        // A refused post leaves the composer open with the text still in it.
        assertFalse(composer.isFinishing());
    }

    @Test
    public void pollNeedsTitleTwoOptionsAndAtMostSevenDays() throws Exception {
        MainActivity main = CommunityScreens.openCommunity();
        ComposeSoapboxEntryActivity composer = CommunityScreens.openComposer(main);
        View post = composer.findViewById(R.id.button_post);
        // Taken before any tap; no poll may be sent in this test, so the count must be unchanged
        // at the end.
        long polls = requests("create_poll.json");
        composer.findViewById(R.id.icon_poll).performClick();

        // Two options alone are not enough: with no title yet, the post button stays disabled.
        fillOptions(composer, "Yes", "No");
        assertFalse(post.isEnabled());
        ((EditText) composer.findViewById(R.id.edit_title)).setText("Longer library hours?");
        // Typing into the same rows again replaces the texts, and an empty second option disables
        // the button even though a title is now present.
        fillOptions(composer, "Yes", "");
        assertFalse(post.isEnabled());
        fillOptions(composer, "Yes", "No");
        assertTrue(post.isEnabled());

        // Seven days and one hour is past the limit, so this tap must not send a poll.
        setDuration(composer, 7, 1);
        post.performClick();
        // A zero length is refused too.
        setDuration(composer, 0, 0);
        post.performClick();
        // Lets queued work run, so any request that a tap did send would show up in the count
        // below.
        CommunityScreens.settle();
        assertEquals(polls, requests("create_poll.json"));

        // The bounds checked directly: exactly seven days and one minute pass, while one
        // millisecond over seven days and zero fail.
        assertTrue(SoapboxManager.isValidPollLength(TimeUnit.DAYS.toMillis(7)));
        assertTrue(SoapboxManager.isValidPollLength(TimeUnit.MINUTES.toMillis(1)));
        assertFalse(SoapboxManager.isValidPollLength(TimeUnit.DAYS.toMillis(7) + 1));
        assertFalse(SoapboxManager.isValidPollLength(0));
    }

    /** Types the texts into the option rows, first row first. */
    private static void fillOptions(ComposeSoapboxEntryActivity composer, String... options) {
        // Text i goes into row i, first row first; more texts than rows makes getChildAt return
        // null and the cast call fail.
        ViewGroup rows = composer.findViewById(R.id.options_container);
        for (int i = 0; i < options.length; i++) {
            ((EditText) rows.getChildAt(i).findViewById(R.id.edit_option)).setText(options[i]);
        }
    }

    /** Sets the poll length in the duration picker and taps OK. */
    private static void setDuration(ComposeSoapboxEntryActivity composer, int days, int hours) throws Exception {
        // The tap opens PollDurationPickerDialog, which is then looked up by its fragment tag.
        composer.findViewById(R.id.container_poll_duration).performClick();
        Dialog dialog = CommunityScreens.dialog(composer, PollDurationPickerDialog.TAG);
        ((NumberPicker) dialog.findViewById(R.id.picker_days)).setValue(days);
        ((NumberPicker) dialog.findViewById(R.id.picker_hours)).setValue(hours);
        ((NumberPicker) dialog.findViewById(R.id.picker_minutes)).setValue(0);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the dialog fragment is gone, so the next step sees the chosen length already
        // applied.
        CommunityScreens.waitUntil(() -> composer.getSupportFragmentManager().findFragmentByTag(PollDurationPickerDialog.TAG) == null);
    }
}
