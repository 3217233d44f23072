/*
 * Robolectric tests of what the home-screen widget lists and what each tap opens. Every test
 * attaches a WidgetHost with one widget, loads its rows and inspects their texts, layouts and the
 * intents queued by taps. Several tests then build the started activity from that intent to
 * confirm the screen it lands on. The static helpers at the end count requests the app sent, drain
 * started intents oldest first and pick one by target activity, and WidgetRulesTest uses them too.
 */
package com.elnovik.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnovik.AppStart;
import com.elnovik.ItemViewActivity;
import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.push.AppSingletons;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** The home-screen widget shows the stand-in's headlines and opens them, the app and My Topics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WidgetTest {
    /**
     * Package-private so WidgetRulesTest can count the same All News request.
     */
    static final String ALL_NEWS = "GET https://static.elnovik.test/api6/world/get_mixed_summary_global/24/All%20Topics/0/10.json?proprietaryContent=1";

    private WidgetHost host;
    private int widget;

    @Before
    public void setUp() throws Exception {
        AppSingletons.launch();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        host = WidgetHost.attach();
        widget = host.add();
    }

    @After
    public void tearDown() throws Exception {
        AppSingletons.reset();
    }

    @Test
    public void listShowsTheStandInsHeadlines() throws Exception {
        int asked = count(ALL_NEWS);
        List<View> rows = host.load(widget);

        assertTrue(count(ALL_NEWS) > asked);
        // The 11 rows end with a row whose texts include "More stories in the app", at index 10.
        assertEquals(11, rows.size());
        assertEquals("Mars sample mission passes final design review", title(rows.get(0)));
        assertEquals("Parliament passes revised housing bill", title(rows.get(1)));
        // The first story in the big look, with its picture; the others in the normal look
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) rows.get(0)).getOrientation());
        assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.image).getVisibility());
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) rows.get(1)).getOrientation());
        // Splitting on the separator and keeping part 0 keeps only the source line, e.g. "Globe
        // Review and 2 others", whatever follows it.
        assertEquals("Globe Review and 2 others", metadata(rows.get(0)).split("  •")[0]);
        assertTrue(texts(rows.get(10)).contains("More stories in the app"));
    }

    @Test
    public void rowOpensItsStory() throws Exception {
        host.load(widget);
        host.tapRow(widget, 1);

        List<Intent> started = started();
        Intent story = find(started, ItemViewActivity.class);
        // Row 1 yields item id 100010 and index 1, so the index passed is the row's position in
        // the list.
        assertEquals(100010L, story.getLongExtra("bundle_rel_item_id", -1));
        assertEquals(1, story.getIntExtra("bundle_index", -1));
        assertTrue(story.getBooleanExtra("from_widget", false));
        // The row tap also starts MainActivity, and in All News mode it carries no select_nav, so
        // the -1 default comes back.
        assertEquals(-1, find(started, MainActivity.class).getIntExtra("select_nav", -1));
        Activity screen = Robolectric.buildActivity(ItemViewActivity.class, story).setup().get();
        AppSingletons.settle();
        List<String> texts = AppStart.report(screen, "widget-row");
        assertTrue(texts.toString(), texts.contains("Parliament passes revised housing bill"));
    }

    @Test
    public void titleAndLastRowOpenTheApp() throws Exception {
        host.tap(widget, R.id.app_name);
        Intent app = find(started(), MainActivity.class);
        // The tap starts MainActivity from outside any activity, which Android allows only with
        // FLAG_ACTIVITY_NEW_TASK set.
        assertTrue((app.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        host.load(widget);
        // Index 10 is the closing "More stories" row, which opens MainActivity on the All News
        // tab.
        host.tapRow(widget, 10);
        Activity main = Robolectric.buildActivity(MainActivity.class, find(started(), MainActivity.class)).setup().get();
        assertEquals(R.id.tab_all_news, ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getSelectedItemId());
    }

    @Test
    public void chooseTopicsOpensMyTopics() throws Exception {
        host.tap(widget, R.id.mode_my_topics);
        List<View> rows = host.load(widget);

        // No followed topic: the empty view offers to choose some
        assertEquals(0, rows.size());
        View empty = host.view(widget).findViewById(R.id.empty_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("Follow topics to see their stories here", ((TextView) host.view(widget).findViewById(R.id.empty_view_text)).getText().toString());
        // A widget that onUpdate builds now is in the same mode
        View another = host.view(host.add());
        assertEquals("Follow topics to see their stories here", ((TextView) another.findViewById(R.id.empty_view_text)).getText().toString());
        assertEquals(View.VISIBLE, another.findViewById(R.id.empty_view_action).getVisibility());
        host.tap(widget, R.id.empty_view_action);

        Intent choose = find(started(), MainActivity.class);
        assertTrue(choose.getBooleanExtra("open_my_topics", false));
        Activity main = Robolectric.buildActivity(MainActivity.class, choose).setup().get();
        assertEquals(R.id.tab_my_topics, ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getSelectedItemId());
    }

    static String title(View row) {
        return ((TextView) row.findViewById(R.id.textViewArticleTitle)).getText().toString();
    }

    static String metadata(View row) {
        return ((TextView) row.findViewById(R.id.text_metadata)).getText().toString();
    }

    /**
     * Collects texts depth-first in child order; a view that is neither a TextView nor a ViewGroup
     * adds nothing.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Counts exact matches among every request StandInServer has recorded; callers compare a count
     * before and after a step, so earlier requests do not matter.
     */
    static int count(String request) {
        int n = 0;
        for (String seen : StandInServer.start().requests()) {
            if (seen.equals(request)) {
                n++;
            }
        }
        return n;
    }

    /** The activities started since the last look, oldest first. */
    static List<Intent> started() {
        List<Intent> intents = new ArrayList<>();
        for (Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); next != null;
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
            // Inserting each at the front reverses the order getNextStartedActivity hands intents
            // out, which gives the oldest-first list; each call also consumes the intent, so a
            // second started() sees only later starts.
            intents.add(0, next);
        }
        return intents;
    }

    /**
     * Returns the first, so oldest, intent aimed at that activity; implicit intents with no
     * component are skipped, and when none matches the AssertionError lists all the intents and
     * fails the test.
     */
    static Intent find(List<Intent> intents, Class<?> screen) {
        for (Intent intent : intents) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                return intent;
            }
        }
        throw new AssertionError("no " + screen.getSimpleName() + " in " + intents);
    }
}
