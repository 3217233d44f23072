/*
 * Starts MainActivity through Feeds.start and checks each tab's feed: the page requests it sends,
 * the cards it shows, and how taps, long presses, preferences and broadcasts change them. Requests
 * are counted from a mark taken with Feeds.mark, so only those after that point are compared.
 * afterPrefix cuts each recorded path down to the part after a prefix so it can be compared
 * exactly. Titles are read through Feeds.titles or through this class's titles helper, which walks
 * the adapter's clusters. Feeds.forgetManagers runs after every test.
 */
package com.elnovik.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.elnovik.AppStart;
import com.elnovik.ItemViewActivity;
import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.model.Clusters;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.SharedPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The news feeds on MainActivity's tabs, each started from the launcher against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FeedListsTest {
    /**
     * Tab whose feed most tests use; the left, middle and right perspective buttons reload it.
     */
    private static final int ALL = R.id.tab_all_news;
    private static final String MARS = "Mars sample mission passes final design review";
    private static final String HOUSING = "Parliament passes revised housing bill";
    private static final String CUP = "Harbor FC reach cup final after penalty shootout";
    /**
     * Prefix of every All-news page request. It is followed by the perspective's window (24, 0 or
     * 168 here), the topic, then the offset and count of the page, so 10/25 asks for 25 cards from
     * offset 10.
     */
    private static final String PAGE = "get_mixed_summary_global/";

    @After
    public void tearDown() throws Exception {
        Feeds.forgetManagers();
    }

    @Test
    public void allNewsShowsClusterCards() throws Exception {
        // Taken before the start so the first page load is among the counted requests.
        int mark = Feeds.mark();
        MainActivity main = Feeds.start();
        View card = Feeds.card(main, ALL, MARS);
        ImageView image = card.findViewById(R.id.image);
        // waitFor returns false on timeout, so asserting it turns a picture that never loads into
        // a failure.
        assertTrue(Feeds.waitFor(() -> showsPicture(image.getDrawable())));

        // Exactly one first-page request, so the start must not load the page twice.
        assertEquals(1, Feeds.requests(mark, PAGE + "24/All%20Topics/0/10.json?proprietaryContent=1").size());
        List<String> texts = AppStart.texts(card);
        assertEquals(MARS, texts.get(0));
        // The second text is the source line, e.g. "Globe Review and 2 others • 12m", and the
        // fourth is the comment count over a line break; the third isn't checked.
        assertTrue(texts.get(1), texts.get(1).matches("Globe Review and 2 others\\s+•\\s+\\d+m"));
        assertTrue(texts.get(3), texts.get(3).matches("\\d+\ncomments"));
        assertEquals(Arrays.asList(MARS, HOUSING, CUP), titles(main, ALL).subList(0, 3));
        AppStart.report(main, "feeds-all-news");
    }

    @Test
    public void perspectivesReloadInTheirOrderAndWindow() throws Exception {
        MainActivity main = Feeds.start();
        // Mark taken after the start, so the initial Major load is not among the three reloads
        // compared below.
        int mark = Feeds.mark();

        main.findViewById(R.id.middle).performClick();
        // The middle button picks the newest perspective, whose answer holds a story the others
        // lack.
        assertTrue(Feeds.waitFor(() -> Feeds.titles(main, ALL).contains("Open-source browser adds offline reading mode")));
        main.findViewById(R.id.right).performClick();
        // The wait also requires that story to be gone, so it cannot pass on the list left from
        // the middle button.
        assertTrue(Feeds.waitFor(() -> Feeds.requests(mark, "sortBy=discussed").size() == 1
                && !titles(main, ALL).isEmpty() && !titles(main, ALL).contains("Open-source browser adds offline reading mode")));
        main.findViewById(R.id.left).performClick();
        assertTrue(Feeds.waitFor(() -> Feeds.requests(mark, PAGE).size() == 3 && !Feeds.titles(main, ALL).isEmpty()));

        // Requests follow the taps in order (middle, right, left), each reloading page 0 of 10
        // with its own window and sort.
        assertEquals(Arrays.asList(
                "0/All%20Topics/0/10.json?sortBy=newest&proprietaryContent=1",
                "168/All%20Topics/0/10.json?sortBy=discussed&proprietaryContent=1",
                "24/All%20Topics/0/10.json?proprietaryContent=1"), Feeds.afterPrefix(Feeds.requests(mark, PAGE), PAGE));
        // The last choice is stored under selected_perspective.
        assertEquals(Constants.PERSPECTIVE_MAJOR, SharedPreference.readInteger("selected_perspective", 0));
        assertTrue(main.findViewById(R.id.left).isSelected());
        assertEquals(Arrays.asList(MARS, HOUSING), Feeds.titles(main, ALL));
        AppStart.report(main, "feeds-perspectives");
    }

    @Test
    public void pullToRefreshAndLoadMoreUntilAllDone() throws Exception {
        MainActivity main = Feeds.start();
        RecyclerView list = Feeds.list(main, ALL);
        int mark = Feeds.mark();
        // Sets the last load 61 seconds back, so the pull below is honoured; FeedRulesTest shows
        // that a pull right after loading sends nothing.
        Feeds.lastLoadedAgo(main, ALL, 61_000);

        Feeds.pull(main, ALL);
        assertTrue(Feeds.waitFor(() -> Feeds.requests(mark, PAGE).size() == 1 && Feeds.titles(main, ALL).contains(MARS)));
        // Scrolling to the end shows the loading_more_articles row while the next page is asked
        // for.
        Feeds.scrollToEnd(list);
        assertTrue(AppStart.texts(list).contains(main.getString(R.string.loading_more_articles)));
        // Pages add up: 10 from the first answer plus 25 from offset 10 gives 35.
        assertTrue(Feeds.waitFor(() -> Feeds.adapter(main, ALL).getClusters().size() == 35));
        Feeds.scrollToEnd(list);
        // The third page, asked from offset 35, brings only one card, taking the count from 35 to
        // 36.
        assertTrue(Feeds.waitFor(() -> Feeds.adapter(main, ALL).getClusters().size() == 36));
        Feeds.scrollToEnd(list);

        // After the short page the end row reads all_done, and the request list below shows that
        // no fourth page was asked for.
        assertTrue(AppStart.texts(list).contains(main.getString(R.string.all_done)));
        assertEquals(Arrays.asList("24/All%20Topics/0/10.json?proprietaryContent=1",
                "24/All%20Topics/10/25.json?proprietaryContent=1", "24/All%20Topics/35/25.json?proprietaryContent=1"),
                Feeds.afterPrefix(Feeds.requests(mark, PAGE), PAGE));
        AppStart.report(main, "feeds-all-done");
    }

    @Test
    public void myTopicsShowsTheFollowedTopicsOrItsEmptyState() throws Exception {
        MainActivity main = Feeds.start();
        // Nothing is followed on a fresh start, so My Topics opens on its empty state.
        Feeds.tapTab(main, R.id.tab_my_topics);
        View myTopics = Feeds.tab(main, R.id.tab_my_topics).getView();
        assertEquals(Arrays.asList("No topics yet", "Follow topics to see their stories here."), AppStart.texts(myTopics));
        int mark = Feeds.mark();

        // as the manage-topics screen does when it is left
        TopicDBAdapter.getInstance(main).updateOrCreate("Sports", true, Constants.FAVOURITE);
        TopicDBAdapter.getInstance(main).updateOrCreate("Science", true, Constants.FAVOURITE);
        // The broadcast with event_from_drawer set makes My Topics reload with the followed
        // topics.
        main.sendBroadcast(new Intent("event_topics_changed").putExtra("event_from_drawer", true).setPackage(main.getPackageName()));
        assertTrue(Feeds.waitFor(() -> !Feeds.titles(main, R.id.tab_my_topics).isEmpty()));

        // Topics go into the path as Science/Sports, not in the order they were followed, where
        // Sports came first.
        assertEquals(1, Feeds.requests(mark, "get_my_news_global/24/0/10/Science/Sports.json?proprietaryContent=1").size());
        assertEquals(Arrays.asList(MARS, CUP), Feeds.titles(main, R.id.tab_my_topics));
        // Each card must belong to one of the two followed topics.
        for (Clusters cluster : Feeds.adapter(main, R.id.tab_my_topics).getClusters()) {
            assertTrue(Arrays.asList("Science", "Sports").contains(cluster.getTopicName()));
        }
        // The perspective bar is hidden on My Topics.
        assertEquals(View.GONE, main.findViewById(R.id.perspectives).getVisibility());
        AppStart.report(main, "feeds-my-topics");
    }

    @Test
    public void notificationsTabShowsThePushedStories() throws Exception {
        MainActivity main = Feeds.start();
        int mark = Feeds.mark();

        // Opening the tab loads the first 10 notification summaries with one request.
        Feeds.tapTab(main, R.id.tab_notifications);
        assertTrue(Feeds.waitFor(() -> !Feeds.titles(main, R.id.tab_notifications).isEmpty()));

        assertEquals(1, Feeds.requests(mark, "get_notifications_summary/0/10.json").size());
        assertEquals(Arrays.asList(MARS, CUP, HOUSING, "Aid convoy reaches flooded river valley",
                "Chipmaker unveils low-power processor for phones", "Island nation elects its first woman president",
                "Study links daily walks to better sleep"), titles(main, R.id.tab_notifications));
        // Like My Topics, the notifications tab hides the perspective bar.
        assertEquals(View.GONE, main.findViewById(R.id.perspectives).getVisibility());
        AppStart.report(main, "feeds-notifications");
    }

    @Test
    public void savedTabShowsTheSavedStoriesOrItsEmptyState() throws Exception {
        MainActivity main = Feeds.start();
        Feeds.tapTab(main, R.id.tab_saved_items);
        // A fresh start has nothing saved.
        assertEquals(Arrays.asList("You have no saved stories."), AppStart.texts(Feeds.tab(main, R.id.tab_saved_items).getView()));

        Feeds.tapTab(main, ALL);
        // Saving from All news shows a toast and puts the story into the Saved tab.
        Feeds.card(main, ALL, HOUSING).findViewById(R.id.imageViewReadLaterIcon).performClick();
        assertEquals("Saved for later", ShadowToast.getTextOfLatestToast());
        Feeds.tapTab(main, R.id.tab_saved_items);
        assertEquals(Arrays.asList(HOUSING), Feeds.titles(main, R.id.tab_saved_items));
        AppStart.report(main, "feeds-saved");
        // Shown again on return: the story opens with the tab's one story to page through
        Feeds.leaveAndReturn(main);
        Feeds.card(main, R.id.tab_saved_items, HOUSING).performClick();
        assertEquals(1, shadowOf(main).getNextStartedActivity().getLongArrayExtra("bundle_key_id").length);

        // Unsaving from the Saved tab itself brings back the empty state at once, without leaving
        // the screen.
        Feeds.card(main, R.id.tab_saved_items, HOUSING).findViewById(R.id.imageViewReadLaterIcon).performClick();
        assertEquals(Arrays.asList("You have no saved stories."), AppStart.texts(Feeds.tab(main, R.id.tab_saved_items).getView()));
    }

    @Test
    public void readAndSavedMarksReachTheOpenFeeds() throws Exception {
        MainActivity main = Feeds.start();
        // Loading notifications first gives a second open feed that holds MARS and CUP, so marks
        // made in All news can be checked there.
        Feeds.tapTab(main, R.id.tab_notifications);
        assertTrue(Feeds.waitFor(() -> Feeds.titles(main, R.id.tab_notifications).contains(MARS)));
        Feeds.tapTab(main, ALL);
        int mark = Feeds.mark();

        // Opening a card starts ItemViewActivity for the story's item 100036.
        Feeds.card(main, ALL, MARS).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ItemViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(100036L, opened.getLongExtra("bundle_rel_item_id", 0));
        // The read indicator appears once the screen is left and shown again, and an
        // item_opened.json request is sent once.
        Feeds.leaveAndReturn(main);
        assertEquals(View.VISIBLE, Feeds.card(main, ALL, MARS).findViewById(R.id.read_indicator).getVisibility());
        assertTrue(Feeds.waitFor(() -> Feeds.requests(mark, "item_opened.json").size() == 1));

        // Saving CUP in All news must show as selected on the same story in the notifications
        // feed, while the unsaved HOUSING stays unselected.
        Feeds.card(main, ALL, CUP).findViewById(R.id.imageViewReadLaterIcon).performClick();
        Feeds.tapTab(main, R.id.tab_notifications);
        assertTrue(Feeds.card(main, R.id.tab_notifications, CUP).findViewById(R.id.imageViewReadLaterIcon).isSelected());
        assertFalse(Feeds.card(main, R.id.tab_notifications, HOUSING).findViewById(R.id.imageViewReadLaterIcon).isSelected());
        AppStart.report(main, "feeds-marks");
    }

    @Test
    public void listModeAndFontSizeChangeTheCards() throws Exception {
        MainActivity main = Feeds.start();
        // The default expanded mode shows the latest-comment part of a card.
        assertTrue(Feeds.card(main, ALL, MARS).findViewById(R.id.latest_comment_container) != null);

        // Toggling list_mode stores MODE_COLLAPSED, checks the menu item and rebuilds cards
        // without the latest comment; toggling again restores it.
        Feeds.tapAction(main, R.id.list_mode);
        View collapsed = Feeds.card(main, ALL, MARS);
        assertEquals(Constants.MODE_COLLAPSED, SharedPreference.readInteger("list_mode", Constants.MODE_EXPANDED));
        assertNull(collapsed.findViewById(R.id.latest_comment_container));
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.list_mode).isChecked());
        AppStart.report(main, "feeds-collapsed");
        Feeds.tapAction(main, R.id.list_mode);
        assertTrue(Feeds.card(main, ALL, MARS).findViewById(R.id.latest_comment_container) != null);

        // The title grows by the stored step in sp: at xhdpi the density is 2, so setting 2 adds 2
        // sp, which is 4 px at the default font scale.
        float size = titleSize(main);
        SharedPreference.writeInteger("font_size", 2);
        main.sendBroadcast(new Intent("event_font").setPackage(main.getPackageName()));
        // Idling the main looper runs the event_font receiver before the size is read again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(size + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2, main.getResources().getDisplayMetrics()),
                titleSize(main), 0.01);
    }

    @Test
    public void longPressFollowsOrBlocksTopicsAndSources() throws Exception {
        MainActivity main = Feeds.start();
        Feeds.card(main, ALL, MARS).performLongClick();
        Dialog dialog = Feeds.longTapDialog(main);
        // From its third text on, the long-press dialog lists the story's own topic, the topic it
        // is filed under and its source; the first two texts aren't checked.
        assertEquals(Arrays.asList("Mars Sample Mission", "Science", "Globe Review"), AppStart.texts(dialog.getWindow().getDecorView())
                .subList(2, 5));
        // Prints the whole menu to the test output.
        System.out.println("Long-press menu: " + String.join(" | ", AppStart.texts(dialog.getWindow().getDecorView())));

        // Following Science, blocking Globe Review and closing the dialog reloads All news without
        // MARS.
        Feeds.tapTopic(dialog, "Science", R.id.imgFavoriteTopic);
        dialog.findViewById(R.id.block_source).performClick();
        dialog.findViewById(R.id.imgClose).performClick();
        assertTrue(Feeds.waitFor(() -> !Feeds.titles(main, ALL).contains(MARS) && !Feeds.titles(main, ALL).isEmpty()));
        Feeds.card(main, ALL, HOUSING).performLongClick();
        Feeds.tapTopic(Feeds.longTapDialog(main), "Politics", R.id.imgBlockTopic);
        // its source too, the last one left of a loaded story (Globe Review and Capital Post)
        Feeds.longTapDialog(main).findViewById(R.id.block_source).performClick();
        Feeds.longTapDialog(main).findViewById(R.id.imgClose).performClick();
        // Idles the main looper so the closed dialog's changes reach the list before the first
        // card is read.
        shadowOf(Looper.getMainLooper()).idle();
        // a story tapped then opens, paging through the stories the feed shows
        Feeds.card(main, ALL, titles(main, ALL).get(0)).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ItemViewActivity.class.getName(), opened.getComponent().getClassName());
        // bundle_index picks the tapped story out of bundle_key_id, and that id must be the first
        // card's shown item.
        assertEquals(Feeds.adapter(main, ALL).getClusters().get(0).getShowedItem().getItemID(),
                opened.getLongArrayExtra("bundle_key_id")[opened.getIntExtra("bundle_index", -1)]);
        // With Science now followed, My Topics loads and its first story is checked.
        Feeds.tapTab(main, R.id.tab_my_topics);
        assertTrue(Feeds.waitFor(() -> !Feeds.titles(main, R.id.tab_my_topics).isEmpty()));

        assertEquals("Sample return craft cleared for assembly", Feeds.titles(main, R.id.tab_my_topics).get(0));
        AppStart.report(main, "feeds-long-press");
        Feeds.tapTab(main, ALL);
        // No card left in All news may carry the blocked topic or show an item from the blocked
        // source; a failure reports the card's filed-under list.
        for (Clusters cluster : Feeds.adapter(main, ALL).getClusters()) {
            assertFalse(cluster.getFiledUnder().toString(), cluster.getTopicName().equals("Politics")
                    || "Globe Review".equals(cluster.getShowedItem().getAssociatedSource()));
        }
        assertEquals("Sample return craft cleared for assembly", titles(main, ALL).get(0));
    }

    /** The titles of every card the tab's adapter holds, in order. */
    private static List<String> titles(MainActivity main, int tabId) {
        List<String> titles = new ArrayList<>();
        for (Clusters cluster : Feeds.adapter(main, tabId).getClusters()) {
            titles.add(cluster.getShowedItem().getTitle());
        }
        return titles;
    }

    /** Whether the view shows a picture Glide loaded, after its fade from the placeholder. */
    private static boolean showsPicture(Drawable drawable) {
        // Glide fades in from the placeholder through a TransitionDrawable whose last layer is the
        // loaded picture.
        if (drawable instanceof TransitionDrawable) {
            TransitionDrawable fade = (TransitionDrawable) drawable;
            drawable = fade.getDrawable(fade.getNumberOfLayers() - 1);
        }
        // A GlideBitmapDrawable there means the loaded picture, not the placeholder, is showing.
        return drawable instanceof GlideBitmapDrawable;
    }

    private static float titleSize(MainActivity main) {
        // Text size in pixels of the MARS card's title in All news.
        return ((TextView) Feeds.card(main, ALL, MARS).findViewById(R.id.textViewArticleTitle)).getTextSize();
    }
}
