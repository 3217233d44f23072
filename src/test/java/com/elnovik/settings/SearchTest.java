/*
 * Expands the search action of MainActivity's options menu and submits queries through its
 * SearchView, watching the All News feed and the requests recorded by Screens. A matching query
 * must show only its results, hide the perspectives view and fetch the search endpoint without
 * also fetching a feed page. A query with no match must show the empty view with the no_results
 * title. Collapsing the search must restore the usual feed.
 */
package com.elnovik.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.AppStart;
import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.comments.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** Searching articles from MainActivity's search menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchTest {
    private static final String MARS = "Mars sample mission passes final design review";
    private static final String HOUSING = "Parliament passes revised housing bill";

    @Before
    public void fresh() throws Exception {
        Screens.freshDevice();
    }

    @After
    public void forget() throws Exception {
        Screens.forgetManagers();
    }

    @Test
    public void searchShowsTheFoundStoriesOrThatThereAreNone() throws Exception {
        MainActivity main = Screens.launch().get();
        RecyclerView feed = Screens.feed(main, R.id.tab_all_news);
        MenuItem search = shadowOf(main).getOptionsMenu().findItem(R.id.action_search);
        search.expandActionView();
        SearchView box = (SearchView) search.getActionView();
        // The request count before searching, so only requests sent by the search are examined.
        int before = Screens.requestsSince(0).size();

        // The second argument submits the query, as pressing search on the keyboard does.
        box.setQuery("sample return", true);
        Screens.waitUntil(() -> AppStart.row(feed, MARS) != null);
        // Settling after the result appears lets the old feed rows go before the Housing story is
        // checked to be absent.
        Screens.settle();
        assertNull(AppStart.row(feed, HOUSING));
        assertEquals(View.GONE, main.findViewById(R.id.perspectives).getVisibility());
        List<String> sent = Screens.requestsSince(before);
        // The first request is a GET of the search resource, with the query's space sent
        // percent-encoded as %20.
        assertEquals(sent.toString(), "GET https://static.elnovik.test/api3/world/search/sample%20return.json", sent.get(0));
        // The results are all there is: no page of the feed is added to them.
        assertTrue(sent.toString(), sent.stream().noneMatch(r -> r.contains("get_mixed_summary_global")));

        box.setQuery("zebra", true);
        // The empty view belongs to the All News fragment, found by its tag "tab_" plus the tab's
        // id.
        View empty = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_all_news).getView().findViewById(R.id.empty_view);
        Screens.waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.no_results), ((TextView) empty.findViewById(R.id.text_empty_title)).getText().toString());

        // Collapsing the action view ends the search, and the feed with both stories comes back.
        search.collapseActionView();
        Screens.waitUntil(() -> AppStart.row(feed, HOUSING) != null);
        assertNotNull(AppStart.row(feed, MARS));
    }
}
