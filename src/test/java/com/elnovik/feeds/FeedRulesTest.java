/*
 * Checks how the feeds behave when state is set up ahead of time. Most tests clear it with
 * Feeds.reset, seed the topic, source or item tables through their database adapters, and then
 * launch the app. Others start through Feeds.start and then move the last load back in time or cut
 * the network. Outcomes are read from requests counted after Feeds.mark and from the clusters the
 * tab adapters hold. Feeds.forgetManagers runs after each test.
 */
package com.elnovik.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elnovik.AppStart;
import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.SplashActivity;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.model.Clusters;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/** The rules the feeds rest on: perspective fallback, refresh throttle, paging end, filtering, read state. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FeedRulesTest {
    private static final int ALL = R.id.tab_all_news;
    private static final int MY = R.id.tab_my_topics;
    private static final String MARS = "Mars sample mission passes final design review";
    private static final String HOUSING = "Parliament passes revised housing bill";
    private static final String CUP = "Harbor FC reach cup final after penalty shootout";

    @After
    public void tearDown() throws Exception {
        Feeds.forgetManagers();
    }

    @Test
    public void anEmptyFirstAnswerFallsBackToTheNextPerspectiveButAUsersChoiceStays() throws Exception {
        // Starts from a cleared state and runs the splash screen to the end, then follows Health,
        // so it is followed before MainActivity opens.
        Feeds.reset();
        Context app = RuntimeEnvironment.getApplication();
        StandInServer.start();
        AppStart.settle(Robolectric.buildActivity(SplashActivity.class).setup().get());
        TopicDBAdapter.getInstance(app).updateOrCreate("Health", true, Constants.FAVOURITE);
        int mark = Feeds.mark();

        // the widget's "choose topics" opens My Topics first; Health has nothing in the last 24 hours
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("open_my_topics", true)).setup().get();
        assertTrue(Feeds.waitFor(() -> !Feeds.titles(main, MY).isEmpty()));

        // The empty 24-window answer for Health is followed by one request in the discussed
        // perspective with the 168 window, and no other perspective is tried.
        assertEquals(Arrays.asList("get_my_news_global/24/0/10/Health.json?proprietaryContent=1",
                "get_my_news_global/168/0/10/Health.json?sortBy=discussed&proprietaryContent=1"),
                Feeds.afterPrefix(Feeds.requests(mark, "get_my_news_global"), "world/"));
        // The fallback switches the selected perspective to DISCUSSED, and its answer fills My
        // Topics with 4 cards.
        assertEquals(Constants.PERSPECTIVE_DISCUSSED, main.getSelectedPerspective());
        assertEquals(4, Feeds.adapter(main, MY).getClusters().size());

        // the user picks Major again: its empty answer now shows My Topics' empty state
        Feeds.tapTab(main, ALL);
        // A tap on Major by the user is kept: My Topics then shows its empty state instead of
        // falling back again.
        main.findViewById(R.id.left).performClick();
        Feeds.tapTab(main, MY);
        assertTrue(Feeds.waitFor(() -> Feeds.tab(main, MY).getView().findViewById(R.id.empty_view).isShown()));
        assertEquals("No stories in your topics right now.",
                ((TextView) Feeds.tab(main, MY).getView().findViewById(R.id.text_empty_title)).getText().toString());
        assertEquals(Constants.PERSPECTIVE_MAJOR, main.getSelectedPerspective());
    }

    @Test
    public void pullRefreshesOnlyAfterAMinuteAndAnExpiredFeedReloadsOnReturn() throws Exception {
        MainActivity main = Feeds.start();
        SwipeRefreshLayout swipe = Feeds.tab(main, ALL).getView().findViewById(R.id.swipe_view);
        int mark = Feeds.mark();

        // A pull right after the start is ignored: no spinner, and no page request within a
        // second.
        Feeds.pull(main, ALL);
        assertFalse(swipe.isRefreshing());
        // With a 1000 ms limit, waitFor returns false when no request arrives, which is what is
        // asserted.
        assertFalse(Feeds.waitFor(() -> !Feeds.requests(mark, "get_mixed_summary_global").isEmpty(), 1000));
        // Setting the last load 11 minutes back (660 000 ms) expires the feed, so returning to the
        // screen reloads it without a pull.
        Feeds.lastLoadedAgo(main, ALL, 11 * 60_000);
        Feeds.leaveAndReturn(main);
        assertTrue(Feeds.waitFor(() -> Feeds.requests(mark, "get_mixed_summary_global").size() == 1));

        // The reload is the first page of the default Major perspective.
        assertEquals(1, Feeds.requests(mark, "get_mixed_summary_global/24/All%20Topics/0/10.json").size());
        assertTrue(Feeds.waitFor(() -> Feeds.titles(main, ALL).contains(MARS)));
    }

    @Test
    public void blockedTopicsAndSourcesStayOutOfEveryPageAndPagingStillEnds() throws Exception {
        Feeds.reset();
        Context app = RuntimeEnvironment.getApplication();
        // Blocks the Sports topic and the Tech Pulse source before launch, so the first page is
        // already filtered.
        TopicDBAdapter.getInstance(app).updateOrCreate("Sports", false, Constants.BLOCK);
        SourceDBAdapter.getInstance(app).addBlockedSource("Tech Pulse");
        int mark = Feeds.mark();
        MainActivity main = (MainActivity) AppStart.launch();
        RecyclerView list = Feeds.list(main, ALL);
        // Each poll of the wait scrolls to the end again, so paging goes on until the all_done row
        // shows.
        assertTrue(Feeds.waitFor(() -> {
            Feeds.scrollToEnd(list);
            return AppStart.texts(list).contains(main.getString(R.string.all_done));
        }));

        // Paging asks for the same three pages as without blocks, so filtering does not keep it
        // from reaching the short last page.
        assertEquals(Arrays.asList("0/10.json?proprietaryContent=1", "10/25.json?proprietaryContent=1",
                "35/25.json?proprietaryContent=1"),
                Feeds.afterPrefix(Feeds.requests(mark, "get_mixed_summary_global"), "All%20Topics/"));
        List<Clusters> shown = Feeds.adapter(main, ALL).getClusters();
        // 36 cards are served over the three pages; with the blocked ones removed, 25 remain.
        assertEquals(36 - 6 - 5, shown.size());
        for (Clusters cluster : shown) {
            // The topic is read from the last entry of the filed-under list. The source is checked
            // on every related item, so a blocked source must also be filtered out of the cards
            // that are kept.
            assertFalse(cluster.getFiledUnder().get(cluster.getFiledUnder().size() - 1).get_1().equals("Sports"));
            for (RelatedItems item : cluster.getRelatedItemsFiltered()) {
                assertFalse(item.getAssociatedSource().equals("Tech Pulse"));
            }
        }
    }

    @Test
    public void myTopicsAsksForEveryTopicFollowedSinceItLoaded() throws Exception {
        Feeds.reset();
        // Science is followed before launch.
        TopicDBAdapter.getInstance(RuntimeEnvironment.getApplication()).updateOrCreate("Science", true, Constants.FAVOURITE);
        MainActivity main = (MainActivity) AppStart.launch();
        Feeds.tapTab(main, MY);
        assertTrue(Feeds.waitFor(() -> Feeds.titles(main, MY).contains(MARS)));
        // Mark taken after My Topics has loaded, so only the reload caused by the new follow is
        // counted.
        int mark = Feeds.mark();

        Feeds.card(main, MY, MARS).performLongClick();
        // Following the story's own topic from the long-press dialog and closing the dialog
        // triggers one reload.
        Feeds.tapTopic(Feeds.longTapDialog(main), "Mars Sample Mission", R.id.imgFavoriteTopic);
        Feeds.longTapDialog(main).findViewById(R.id.imgClose).performClick();
        assertTrue(Feeds.waitFor(() -> Feeds.requests(mark, "get_my_news_global").size() == 1));

        // The reload asks for both topics, the new one and Science, in name order.
        assertEquals(Arrays.asList("24/0/10/Mars%20Sample%20Mission/Science.json?proprietaryContent=1"),
                Feeds.afterPrefix(Feeds.requests(mark, "get_my_news_global"), "get_my_news_global/"));
    }

    @Test
    public void theItemTableMarksCardsReadOrSavedByClusterAndItem() throws Exception {
        Feeds.reset();
        Context app = RuntimeEnvironment.getApplication();
        ItemMetaDataDbAdapter items = ItemMetaDataDbAdapter.getInstance(app);
        items.addReadItem(row(5025, 100037, true, false, "en"), false);
        items.addReadItem(row(5007, 100010, false, true, "en"), true);
        items.addReadItem(row(5031, 100046, false, true, "en"), true);
        items.addReadItem(row(6001, 200001, false, true, "de"), true);
        // Reset again after seeding; the rows are still expected to take effect, so this reset
        // leaves the item table in place.
        Feeds.reset();
        MainActivity main = (MainActivity) AppStart.launch();

        // Read and saved marks are separate: MARS is read but not saved, HOUSING is saved, and CUP
        // is neither.
        assertEquals(View.VISIBLE, Feeds.card(main, ALL, MARS).findViewById(R.id.read_indicator).getVisibility());
        assertEquals(View.GONE, Feeds.card(main, ALL, HOUSING).findViewById(R.id.read_indicator).getVisibility());
        assertTrue(Feeds.card(main, ALL, HOUSING).findViewById(R.id.imageViewReadLaterIcon).isSelected());
        assertFalse(Feeds.card(main, ALL, CUP).findViewById(R.id.imageViewReadLaterIcon).isSelected());
        assertFalse(Feeds.card(main, ALL, MARS).findViewById(R.id.imageViewReadLaterIcon).isSelected());
        Feeds.tapTab(main, R.id.tab_saved_items);
        // Three rows are marked for later, but the Saved tab is expected to list two stories.
        assertEquals(Arrays.asList(HOUSING, "Shootout win sends Harbor FC to final"), Feeds.titles(main, R.id.tab_saved_items));
    }

    @Test
    public void withoutNetworkTheFeedSaysSoUntilAPullLoadsIt() throws Exception {
        MainActivity main = Feeds.start();
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the connected network info so it can be restored later, then reports a
        // disconnected Wi-Fi network.
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        int mark = Feeds.mark();

        // Choosing the newest perspective offline shows a toast and the timeout_error empty state,
        // and sends no request.
        main.findViewById(R.id.middle).performClick();
        assertTrue(Feeds.waitFor(() -> Feeds.tab(main, ALL).getView().findViewById(R.id.empty_view).isShown()));
        assertEquals("Please check your internet connection.", ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.timeout_error),
                ((TextView) Feeds.tab(main, ALL).getView().findViewById(R.id.text_empty_title)).getText().toString());
        assertTrue(Feeds.requests(mark, "get_mixed_summary_global").isEmpty());

        // After the network is restored, a pull reloads newest at once, without setting the last
        // load back as the throttle test needs.
        shadowOf(connectivity).setActiveNetworkInfo(connected);
        Feeds.pull(main, ALL);
        assertTrue(Feeds.waitFor(() -> Feeds.titles(main, ALL).contains("Open-source browser adds offline reading mode")));
        assertEquals(1, Feeds.requests(mark, "0/All%20Topics/0/10.json?sortBy=newest").size());
    }

    /**
     * Builds an item-table row from cluster id, item id, read flag, read-later flag and locale.
     */
    private static ItemMetadata row(long clusterId, long itemId, boolean read, boolean readLater, String lang) {
        ItemMetadata row = new ItemMetadata();
        row.setClusterID(clusterId);
        row.setItemId(itemId);
        row.setRead(read);
        row.setReadLater(readLater);
        row.setLocale(lang);
        return row;
    }
}
