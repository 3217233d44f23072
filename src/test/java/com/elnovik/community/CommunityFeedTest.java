/*
 * One test opens the Community tab on a fresh device. It checks the mailbox tab names, a poll's
 * and a post's rows, and the FAB. It then runs a pull to refresh by calling SwipeRefreshLayout's
 * listener directly, and checks that exactly one more General fetch happens. A refresh with the
 * network cut must show the connection error while the feed stays visible. Selecting the third tab
 * must swap in that mailbox's entries.
 */
package com.elnovik.community;

import static com.elnovik.AppStart.row;
import static com.elnovik.AppStart.visibleTexts;
import static com.elnovik.community.CommunityScreens.feed;
import static com.elnovik.community.CommunityScreens.requests;
import static com.elnovik.community.CommunityScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.connection.HTTPSConnection;
import com.google.android.material.tabs.TabLayout;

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

/** The Community tab, its mailbox tabs, the feed of posts and polls, pull to refresh, the FAB. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CommunityFeedTest {
    @Before
    public void freshDevice() throws Exception {
        CommunityScreens.freshDevice();
    }

    @After
    public void newProcess() throws Exception {
        CommunityScreens.newProcess();
    }

    @Test
    public void communityTabShowsMailboxesFeedAndRefreshes() throws Exception {
        MainActivity main = CommunityScreens.openCommunity();

        // The mailbox tabs sit in the app bar's TabLayout, whose texts are compared in order.
        TabLayout tabs = main.findViewById(R.id.appbar).findViewById(R.id.tab_layout);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            names.add(tabs.getTabAt(i).getText().toString());
        }
        assertEquals(List.of("General", "Local", "Sports"), names);
        List<String> poll = visibleTexts(row(feed(main), "Who wins the cup final?"));
        assertTrue(poll.toString(), poll.containsAll(List.of("Harbor FC", "The holders", "Draw, then penalties")));
        // For example "128 votes".
        assertTrue(poll.stream().anyMatch(text -> text.matches("\\d+ votes")));
        // an open poll tells the time it has left
        assertTrue(poll.toString(), poll.stream().anyMatch(text -> text.matches("[0-9dhm ]+ left")));
        assertTrue(visibleTexts(row(feed(main), "Where do you read the news first?")).stream().anyMatch(text -> text.matches("\\d+ comments")));
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab).getVisibility());

        // A baseline, so the wait below asks for exactly one more General fetch, e.g. 4 after 3.
        long fetches = requests("get_user_generated_content.json?mailbox=General");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) feed(main).getParent();
        // SwipeRefreshLayout keeps its listener in a private field with no getter, so it is read
        // by reflection to start a refresh without a drag gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Set as the gesture would, so isRefreshing turns false only when the app ends the
        // refresh.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitUntil(() -> requests("get_user_generated_content.json?mailbox=General") == fetches + 1 && !swipe.isRefreshing());
        assertNotNull(row(feed(main), "Who wins the cup final?"));

        // a refresh that cannot reach the server keeps the entries on screen
        String port = System.getProperty("https.proxyPort");
        // New connections through port 1 fail; evictAll drops pooled connections so the refresh
        // cannot reuse a live one.
        System.setProperty("https.proxyPort", "1");
        HTTPSConnection.getClient(main).connectionPool().evictAll();
        try {
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
            // snackbar waits past the please_wait message for the error text.
            assertEquals(main.getString(R.string.connection_error), CommunityScreens.snackbar(main));
        } finally {
            System.setProperty("https.proxyPort", port);
        }
        assertEquals(View.VISIBLE, feed(main).getVisibility());

        // Index 2 is the "Sports" tab, after the names checked above.
        tabs.getTabAt(2).select();
        waitUntil(() -> row(feed(main), "Cup final predictions") != null);
        assertFalse(visibleTexts(feed(main)).contains("Who wins the cup final?"));
    }
}
