/*
 * Checks the composer's single saved draft across several visits to the composer. Leaving with
 * text saves it, and MainActivity confirms this with a snackbar. The next opening restores the
 * fields and marks them with a subtitle, and the snackbar's action deletes the draft. The poll
 * test round-trips a title, the option rows and a length, and shows that leaving with no input
 * stores an empty "sp_draft" preference. Each exit is pressBack followed by returnResult, which
 * hands the composer's result back to main before main's snackbar is checked.
 */
package com.elnovik.community;

import static com.elnovik.community.CommunityScreens.returnResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elnovik.ComposeSoapboxEntryActivity;
import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.SharedPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.TimeUnit;

/** Leaving the composer keeps one draft, restored next time and deletable from the snackbar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DraftTest {
    @Before
    public void freshDevice() throws Exception {
        CommunityScreens.freshDevice();
    }

    @After
    public void newProcess() throws Exception {
        CommunityScreens.newProcess();
    }

    @Test
    public void leavingTheComposerKeepsADraftRestoredAndDeletable() throws Exception {
        MainActivity main = CommunityScreens.openCommunity();
        ComposeSoapboxEntryActivity composer = CommunityScreens.openComposer(main);
        text(composer, R.id.edit_title).setText("Harbor market");
        text(composer, R.id.edit_body).setText("Half written");
        CommunityScreens.pressBack(composer);
        // main's snackbar is read only after returnResult has handed it the composer's result.
        returnResult(main, composer);
        assertEquals(main.getString(R.string.last_draft_saved), CommunityScreens.snackbar(main));

        // The second opening should bring back both fields from the saved draft.
        composer = CommunityScreens.openComposer(main);
        assertEquals("Harbor market", text(composer, R.id.edit_title).getText().toString());
        assertEquals("Half written", text(composer, R.id.edit_body).getText().toString());
        // The action bar subtitle tells a restored draft apart from a fresh compose.
        assertEquals(main.getString(R.string.saved_draft), composer.getSupportActionBar().getSubtitle());
        CommunityScreens.pressBack(composer);
        returnResult(main, composer);

        // The snackbar may appear after the result is handled, so the test polls until its action
        // button can be found.
        CommunityScreens.waitUntil(() -> snackbarAction(main) != null);
        // The action deletes the draft, so the third opening shows empty fields.
        snackbarAction(main).performClick();
        composer = CommunityScreens.openComposer(main);
        assertEquals("", text(composer, R.id.edit_title).getText().toString());
        assertEquals("", text(composer, R.id.edit_body).getText().toString());
    }

    @Test
    public void pollDraftKeepsTitleOptionsAndLength_emptyInputKeepsNone() throws Exception {
        MainActivity main = CommunityScreens.openCommunity();
        ComposeSoapboxEntryActivity composer = CommunityScreens.openComposer(main);
        composer.findViewById(R.id.icon_poll).performClick();
        text(composer, R.id.edit_title).setText("Tram or bus?");
        option(composer, 0).setText("Tram");
        // Sets the length by calling the callback directly rather than through the picker; 30
        // hours is later compared through DateTimeUtil.formatDuration of the same milliseconds, so
        // the expected label is not hard-coded.
        composer.onPollLengthSet(TimeUnit.HOURS.toMillis(30));
        CommunityScreens.pressBack(composer);
        returnResult(main, composer);

        composer = CommunityScreens.openComposer(main);
        assertEquals("Tram or bus?", text(composer, R.id.edit_title).getText().toString());
        ViewGroup options = composer.findViewById(R.id.options_container);
        // Two rows come back even though only the first had text, so the empty second row is part
        // of the draft too.
        assertEquals(2, options.getChildCount());
        assertEquals("Tram", option(composer, 0).getText().toString());
        assertEquals("", option(composer, 1).getText().toString());
        assertEquals(DateTimeUtil.formatDuration(TimeUnit.HOURS.toMillis(30)),
                ((TextView) composer.findViewById(R.id.text_poll_length)).getText().toString());
        // The poll container being shown means the draft reopened in poll mode.
        assertTrue(composer.findViewById(R.id.container_poll).isShown());

        text(composer, R.id.edit_title).setText("");
        option(composer, 0).setText("");
        CommunityScreens.pressBack(composer);
        returnResult(main, composer);
        // Clearing the title and the only filled option before leaving stores an empty string;
        // with the default of "", a missing key reads the same way.
        assertEquals("", SharedPreference.readString("sp_draft", ""));
    }

    private static EditText text(ComposeSoapboxEntryActivity composer, int id) {
        return composer.findViewById(id);
    }

    private static EditText option(ComposeSoapboxEntryActivity composer, int index) {
        ViewGroup options = composer.findViewById(R.id.options_container);
        return options.getChildAt(index).findViewById(R.id.edit_option);
    }

    private static TextView snackbarAction(MainActivity main) {
        // snackbarView gives the snackbar's text view, or null while no snackbar is shown.
        TextView text = CommunityScreens.snackbarView(main.getWindow().getDecorView());
        // The action button sits next to the text under the same parent, so it is found through
        // the text's parent; null here is what the wait at 206 polls on.
        return text == null ? null : ((ViewGroup) text.getParent()).findViewById(com.google.android.material.R.id.snackbar_action);
    }
}
