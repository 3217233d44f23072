/*
 * Tags the Mars story through the feed card's tag picker, then through the Important tag in the
 * item view's tags row, then takes the row's vote back. votes counts every vote_tag POST in
 * StandInServer's whole log, so each step compares against the count taken just before the picker
 * vote. tagInRow finds a tag by its text, and count reads its shown number. picker idles the main
 * looper first, so a fragment that a click has shown or dismissed is settled in the fragment
 * manager.
 */
package com.elnovik.itemview;

import static com.elnovik.itemview.ItemViews.pageRow;
import static com.elnovik.itemview.OpenStoryTest.MARS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.elnovik.ItemViewActivity;
import com.elnovik.R;
import com.elnovik.fragments.SelectTagFragment;
import com.elnovik.viewadapters.v2.recyclermodels.ItemViewTagsModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/** Tagging a story from the item view's tags row and from the feed's tag picker. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TagsTest {
    @Rule
    public final TestRule openedItems = ItemViews.forgetOpenedItems();

    /**
     * The exact method-and-address line votes filters on; a request written any other way is not
     * counted.
     */
    private static final String VOTE = "POST https://content.elnovik.test/api/world/vote_tag.json";

    private static long votes() {
        return StandInServer.start().requests().stream().filter(VOTE::equals).count();
    }

    private static View tagInRow(ItemViewActivity item, String name) {
        ViewGroup tags = pageRow(item, ItemViewTagsModel.ViewHolder.class).findViewById(R.id.tags);
        // Returns the first child whose text matches, so where two tags share a name the first one
        // is used.
        for (int i = 0; i < tags.getChildCount(); i++) {
            if (ItemViews.hasText(tags.getChildAt(i), name)) {
                return tags.getChildAt(i);
            }
        }
        throw new AssertionError("No tag " + name);
    }

    private static int count(ItemViewActivity item, String name) {
        // Throws NumberFormatException if tag_count shows anything but a plain integer.
        return Integer.parseInt(((TextView) tagInRow(item, name).findViewById(R.id.tag_count)).getText().toString());
    }

    private static SelectTagFragment picker(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return (SelectTagFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SelectTagFragment).findFirst().orElse(null);
    }

    @Test
    public void aStoryIsTaggedFromItsTagsRowAndFromThePicker() throws Exception {
        Activity main = ItemViews.launch();

        ItemViews.card(main, MARS).findViewById(R.id.choose_tag).performClick();
        long before = votes();
        picker((FragmentActivity) main).getView().findViewById(R.id.tag3).performClick();
        ItemViews.waitFor("the picker's vote", () -> votes() == before + 1 && picker((FragmentActivity) main) == null);
        ItemViews.card(main, MARS).findViewById(R.id.choose_tag).performClick();
        View reopened = picker((FragmentActivity) main).getView();
        // Reopening the picker shows tag3 already selected after the vote.
        assertTrue(reopened.findViewById(R.id.tag3).isSelected());
        reopened.findViewById(R.id.tags_close).performClick();

        ItemViewActivity item = ItemViews.openStory(main, MARS);
        int important = count(item, "Important");
        tagInRow(item, "Important").performClick();
        // The count and the selection change on the tap itself, before the vote request is seen.
        assertEquals(important + 1, count(item, "Important"));
        assertTrue(tagInRow(item, "Important").isSelected());
        ItemViews.waitFor("the row's vote", () -> votes() == before + 2);

        // A second tap on the same tag undoes the vote: the count goes back, the tag is deselected
        // and a third vote request is sent. The count is checked again after that request, so the
        // server's answer must not move it.
        tagInRow(item, "Important").performClick();
        assertEquals(important, count(item, "Important"));
        assertFalse(tagInRow(item, "Important").isSelected());
        ItemViews.waitFor("the vote taken back", () -> votes() == before + 3);
        assertEquals(important, count(item, "Important"));
    }
}
