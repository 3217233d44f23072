/*
 * Puts "Globe Review" on the blocked list in SourceDBAdapter before launch and checks that the
 * Mars story is missing from All News. It then opens Manage sources from the General tab and
 * removes the only row, expecting the empty view and no source names left. After both screens
 * finish, it waits for the Mars story to come back, its second text naming the source.
 */
package com.elnovik.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.AppStart;
import com.elnovik.MainActivity;
import com.elnovik.ManageSourceActivity;
import com.elnovik.R;
import com.elnovik.comments.Screens;
import com.elnovik.database.SourceDBAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;
import java.util.List;

/** Unblocking a source in the settings brings its stories back into the feeds. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ManageSourcesTest {
    private static final String MARS = "Mars sample mission passes final design review";

    @Before
    public void fresh() throws Exception {
        Screens.freshDevice();
    }

    @After
    public void forget() throws Exception {
        Screens.forgetManagers();
    }

    @Test
    public void unblockingASourceBringsItBackIntoTheFeed() throws Exception {
        // Blocking before launch means the first feed load already has to leave the source's
        // stories out.
        SourceDBAdapter.getInstance(RuntimeEnvironment.getApplication()).addBlockedSource("Globe Review");
        MainActivity main = Screens.launch().get();
        RecyclerView feed = Screens.feed(main, R.id.tab_all_news);
        // The message lists the feed's visible texts, so a failure shows what was there.
        assertTrue(AppStart.visibleTexts(feed).toString(), AppStart.row(feed, MARS) == null);

        FragmentActivity settings = Screens.openSettings(main, 0);
        settings.findViewById(R.id.manage_sources).performClick();
        FragmentActivity sources = Screens.next(settings);
        assertTrue(sources instanceof ManageSourceActivity);
        RecyclerView list = sources.findViewById(R.id.recycler_view);
        assertEquals(Collections.singletonList("Globe Review"), AppStart.visibleTexts(list));
        AppStart.row(list, "Globe Review").findViewById(R.id.source_remove).performClick();
        // Lets the removal reach the list before the empty view is checked.
        Screens.settle();
        assertEquals(View.VISIBLE, sources.findViewById(R.id.empty_view).getVisibility());
        assertTrue(SourceDBAdapter.getInstance(sources).getAllSourcesNames().isEmpty());

        sources.finish();
        settings.finish();
        // Polled through waitUntil, since the story need not be back the moment the screens
        // finish.
        Screens.waitUntil(() -> AppStart.row(feed, MARS) != null);
        List<String> card = AppStart.visibleTexts(AppStart.row(feed, MARS));
        // Index 1 is the row's second visible text, where the source line reads "Globe Review and
        // 2 others".
        assertTrue(card.toString(), card.get(1).startsWith("Globe Review and 2 others"));
    }
}
