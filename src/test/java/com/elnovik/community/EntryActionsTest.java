/*
 * Works the bottom sheet that a feed row's expand action opens. For the user's own post the sheet
 * offers edit and delete, and for another author's entry it offers report and block. The shown
 * helper reports which of the four actions are visible, in that fixed order. Editing fetches the
 * post's body before the editor shows it, then sends an edit request. Delete, report and block
 * each remove rows from the feed and send their own request, and the tests wait for both the row
 * change and the request.
 */
package com.elnovik.community;

import static com.elnovik.AppStart.row;
import static com.elnovik.AppStart.visibleTexts;
import static com.elnovik.community.CommunityScreens.feed;
import static com.elnovik.community.CommunityScreens.requests;
import static com.elnovik.community.CommunityScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.elnovik.ComposeSoapboxEntryActivity;
import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.fragments.SoapboxBottomSheetFragment;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** The entry's bottom sheet: edit or delete one's own, report or block another's. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EntryActionsTest {
    @Before
    public void freshDevice() throws Exception {
        CommunityScreens.freshDevice();
    }

    @After
    public void newProcess() throws Exception {
        CommunityScreens.newProcess();
    }

    @Test
    public void editOwnPostShowsItsFetchedBody() throws Exception {
        MainActivity main = CommunityScreens.openCommunity();
        View row = CommunityScreens.composePost(main, "Library hours", "Open until nine on weekdays?");

        // Counted before the sheet opens, so +1 below means exactly one fetch when the editor
        // opened.
        long fetches = requests("GET https://content.elnovik.test/api/get_post/");
        Dialog sheet = openSheet(main, row);
        // Own post: edit and delete shown, report and block hidden.
        assertEquals(List.of(true, true, false, false), shown(sheet));
        sheet.findViewById(R.id.action_edit).performClick();
        // The activity that the edit action started.
        ComposeSoapboxEntryActivity editor = CommunityScreens.next(main);
        EditText body = editor.findViewById(R.id.edit_body);
        // The body arrives with the fetch, so the test waits for it before checking the title and
        // the request count.
        waitUntil(() -> "Open until nine on weekdays?".equals(body.getText().toString()));
        assertEquals("Library hours", ((EditText) editor.findViewById(R.id.edit_title)).getText().toString());
        assertEquals(fetches + 1, requests("GET https://content.elnovik.test/api/get_post/"));
        body.setText("Open until ten on weekdays?");
        CommunityScreens.post(main, editor);

        waitUntil(() -> visibleTexts(row(feed(main), "Library hours")).contains("Open until ten on weekdays?"));
        // Only checked as more than zero, since the edit request count was not read beforehand.
        assertTrue(requests("POST https://content.elnovik.test/api/edit_post/") > 0);
    }

    @Test
    public void deleteOwnReportAndBlockAnothersEntries() throws Exception {
        MainActivity main = CommunityScreens.openCommunity();
        View own = CommunityScreens.composePost(main, "Lost umbrella", "Blue, left on the 7 bus.");
        openSheet(main, own).findViewById(R.id.action_delete).performClick();
        // Removal of the row and the delete request are awaited separately.
        waitUntil(() -> row(feed(main), "Lost umbrella") == null);
        waitUntil(() -> requests("POST https://content.elnovik.test/api/delete_post/") > 0);

        TabLayout tabs = main.findViewById(R.id.tab_layout);
        tabs.getTabAt(1).select();
        waitUntil(() -> row(feed(main), "Night buses: which routes are missing?") != null);
        Dialog sheet = openSheet(main, row(feed(main), "Night buses: which routes are missing?"));
        // Another author's entry: only report and block shown.
        assertEquals(List.of(false, false, true, true), shown(sheet));
        sheet.findViewById(R.id.action_report).performClick();
        // A reported entry leaves the feed.
        waitUntil(() -> row(feed(main), "Night buses: which routes are missing?") == null);
        waitUntil(() -> requests("POST https://content.elnovik.test/api/post_report_abuse/") > 0);

        tabs.getTabAt(2).select();
        waitUntil(() -> row(feed(main), "Cup final predictions") != null);
        openSheet(main, row(feed(main), "Cup final predictions")).findViewById(R.id.action_block).performClick();
        // Two parents up from the list is the view that holds both the swipe layout and the empty
        // view.
        View empty = ((View) feed(main).getParent().getParent()).findViewById(R.id.empty_view);
        // Blocking the author empties this tab, so its empty view must show with the live
        // empty-state text.
        waitUntil(empty::isShown);
        assertTrue(visibleTexts(empty).contains(main.getString(R.string.empty_state_live)));
        waitUntil(() -> requests("POST https://content.elnovik.test/api/world/block_user.json") > 0);
    }

    /** Taps the row's expand action and returns the bottom sheet it opens. */
    private static Dialog openSheet(MainActivity main, View row) throws Exception {
        // The row's expand action opens the sheet, which is then looked up by
        // SoapboxBottomSheetFragment's tag.
        row.findViewById(R.id.action_expand).performClick();
        return CommunityScreens.dialog(main, SoapboxBottomSheetFragment.TAG);
    }

    /** Which of edit, delete, report and block the sheet shows. */
    private static List<Boolean> shown(Dialog sheet) {
        // The fixed order edit, delete, report, block matches the lists the tests compare against.
        return List.of(sheet.findViewById(R.id.action_edit).getVisibility() == View.VISIBLE,
                sheet.findViewById(R.id.action_delete).getVisibility() == View.VISIBLE,
                sheet.findViewById(R.id.action_report).getVisibility() == View.VISIBLE,
                sheet.findViewById(R.id.action_block).getVisibility() == View.VISIBLE);
    }
}
