/*
 * Robolectric tests drive the home-screen widget through WidgetHost and check three rules. Tapping
 * a mode control stores widget_mode, recolours both controls, marks the list data changed and
 * makes the next load request a different feed. Two boolean preferences decide where a row tap
 * opens its story. A repeating alarm refreshes the list at the widget_freq interval and is
 * cancelled when the last widget is removed. Each test clears queued activity starts and attaches
 * a fresh host, and it reuses WidgetTest's static helpers for request counts, started intents and
 * row titles.
 */
package com.elnovik.widget;

import static com.elnovik.widget.WidgetTest.count;
import static com.elnovik.widget.WidgetTest.find;
import static com.elnovik.widget.WidgetTest.started;
import static com.elnovik.widget.WidgetTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.WebViewActivity;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.push.AppSingletons;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.SharedPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** The rules the widget rests on: its mode switch, the site switches of a row, the refresh alarm. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WidgetRulesTest {
    /**
     * Compared by whole-string equality in count, so any change to the path or query in the app's
     * request makes the counts stay flat and the test fail.
     */
    private static final String MY_SCIENCE = "GET https://static.elnovik.test/api6/world/get_my_news_global/24/0/10/Science.json?proprietaryContent=1";

    private WidgetHost host;

    @Before
    public void setUp() throws Exception {
        AppSingletons.launch();
        // Without this, intents started during launch would be returned by started() and could be
        // matched by find before the ones the taps produce.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        host = WidgetHost.attach();
    }

    @After
    public void tearDown() throws Exception {
        AppSingletons.reset();
    }

    @Test
    public void modeSwitchTogglesBetweenAllNewsAndMyTopics() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Following Science before the first load is what gives the My Topics feed rows; with no
        // followed topic the list is empty, as chooseTopicsOpensMyTopics shows.
        TopicDBAdapter.getInstance(context).updateOrCreate("Science", true, Constants.FAVOURITE);
        int widget = host.add();
        host.load(widget);

        host.tap(widget, R.id.mode_my_topics);
        // The default passed is the other mode, so the assertion cannot pass just because nothing
        // was stored.
        assertEquals(WidgetProvider.MODE_MY_TOPICS, SharedPreference.readInteger("widget_mode", WidgetProvider.MODE_ALL_NEWS));
        assertEquals(ContextCompat.getColor(context, R.color.primary), color(widget, R.id.mode_my_topics));
        assertEquals(ContextCompat.getColor(context, R.color.white), color(widget, R.id.mode_all_news));
        assertTrue(host.isDataChanged(widget));
        // Counting before the load and comparing after proves this load sent a new request rather
        // than reusing earlier rows.
        int asked = count(MY_SCIENCE);
        List<View> rows = host.load(widget);
        assertTrue(count(MY_SCIENCE) > asked);
        assertTrue(rows.size() > 1);
        host.tapRow(widget, 0);
        // In My Topics mode a story row also starts MainActivity with select_nav 3, where the All
        // News row in WidgetTest leaves it at -1.
        assertEquals(3, find(started(), MainActivity.class).getIntExtra("select_nav", -1));
        host.tapRow(widget, rows.size() - 1);
        assertTrue(find(started(), MainActivity.class).getBooleanExtra("open_my_topics", false));

        // The mode it is in already changes nothing
        host.tap(widget, R.id.mode_my_topics);
        // Tapping the mode that is already selected must not mark the data changed, so no reload
        // is asked for.
        assertFalse(host.isDataChanged(widget));

        host.tap(widget, R.id.mode_all_news);
        assertEquals(WidgetProvider.MODE_ALL_NEWS, SharedPreference.readInteger("widget_mode", WidgetProvider.MODE_MY_TOPICS));
        assertEquals(ContextCompat.getColor(context, R.color.primary), color(widget, R.id.mode_all_news));
        // In All News mode the empty view shows the generic text and hides the choose-topics
        // action.
        assertEquals("No stories to show right now", ((TextView) host.view(widget).findViewById(R.id.empty_view_text)).getText().toString());
        assertEquals(View.GONE, host.view(widget).findViewById(R.id.empty_view_action).getVisibility());
        assertEquals("Mars sample mission passes final design review", title(host.load(widget).get(0)));
    }

    @Test
    public void rowOpensTheSiteByTheSiteSwitches() throws Exception {
        int widget = host.add();
        host.load(widget);
        // With this switch on, a row opens WebViewActivity on the article's URL instead of the
        // in-app story screen.
        SharedPreference.writeBoolean("skipToSiteEnabled", true);
        host.tapRow(widget, 1);
        Intent site = find(started(), WebViewActivity.class);
        assertEquals("https://capitalpost.elnovik.test/articles/100010", site.getStringExtra("uri"));

        // Both switches are now on, and the external browser takes precedence: the tap starts an
        // implicit ACTION_VIEW carrying the URL as its data.
        SharedPreference.writeBoolean("externalBrowserEnabled", true);
        host.tapRow(widget, 1);
        // The earlier started() call drained the queue, so this list holds only the second tap's
        // intents, and index 0 is the oldest of them.
        Intent browser = started().get(0);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://capitalpost.elnovik.test/articles/100010", browser.getDataString());
    }

    @Test
    public void refreshAlarmFollowsWidgetFreq() throws Exception {
        // Written before the widget is added so that the alarm is scheduled with a 30-minute
        // interval.
        SharedPreference.writeLong("widget_freq", TimeUnit.MINUTES.toMillis(30));
        int widget = host.add();
        host.load(widget);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));

        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm refresh = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.ELAPSED_REALTIME, refresh.getType());
        assertEquals(TimeUnit.MINUTES.toMillis(30), refresh.getIntervalMs());

        int asked = count(WidgetTest.ALL_NEWS);
        alarms.fireAlarm(refresh);
        // Running the queued main-looper work lets the refresh triggered by the alarm finish
        // before isDataChanged is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(host.isDataChanged(widget));
        host.load(widget);
        assertTrue(count(WidgetTest.ALL_NEWS) > asked);

        // The last widget removed: no more refreshes
        host.remove(widget);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    /**
     * Returns the current text colour of a mode control; the selected control is expected in the
     * primary colour and the other in white.
     */
    private int color(int widget, int viewId) {
        return ((TextView) host.view(widget).findViewById(viewId)).getCurrentTextColor();
    }
}
