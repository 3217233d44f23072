package com.elnovik.feeds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elnovik.AppStart;
import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.data.DataManager;
import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.database.CommentDBAdapter;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.RelatedItemDBAdapter;
import com.elnovik.database.SoapboxDBAdapter;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.extras.TagsManager;
import com.elnovik.grow.massiveinvite.MassiveInviteManager;
import com.elnovik.locale.LocaleManager;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SoapboxManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.GetClustersTask;
import com.elnovik.utilities.AdsRemovalHelper;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Steps the feed tests share: a start as on a fresh install, waiting for the stand-in's answers,
 * and reading the cards of a tab.
 */
final class Feeds {
    private Feeds() {
    }

    /** Starts the app from the launcher, with none of the app's singletons kept from other tests. */
    static MainActivity start() throws Exception {
        reset();
        return (MainActivity) AppStart.launch();
    }

    /**
     * Forgets the stores the app keeps in static fields (database adapters, cached feeds, the
     * locale, the first-answer flag of the feeds), as a new process would.
     */
    static void reset() throws Exception {
        AppStart.ranBefore();
        for (Class<?> type : new Class<?>[]{TopicDBAdapter.class, SourceDBAdapter.class, ItemMetaDataDbAdapter.class,
                ClusterDBAdapter.class, RelatedItemDBAdapter.class, CommentDBAdapter.class, SoapboxDBAdapter.class}) {
            set(type, "instance", null);
        }
        set(DataManager.class, "mInstance", null);
        set(LocaleManager.class, "mInstance", null);
        set(GetClustersTask.class, "succeededOnce", false);
        OpenHelperManager.setHelper(null);
    }

    /**
     * Forgets the managers that hold the application of the test that made them. Called after a
     * test, when the app config their classes read on loading is known.
     */
    static void forgetManagers() throws Exception {
        for (Class<?> type : new Class<?>[]{CommentsManager.class, TagsManager.class, AdsRemovalHelper.class,
                MassiveInviteManager.class, UserProfileManager.class, SoapboxManager.class}) {
            set(type, "instance", null);
        }
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds, for up to thirty seconds. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        return waitFor(condition, 30_000);
    }

    /** Runs the main looper until the condition holds, for up to the given time. */
    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        for (long i = 0; i < millis / 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Taps a tab of the bottom navigation. */
    static void tapTab(MainActivity activity, int tabId) {
        activity.findViewById(tabId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment tab(MainActivity activity, int tabId) {
        return activity.getSupportFragmentManager().findFragmentByTag("tab_" + tabId);
    }

    static RecyclerView list(MainActivity activity, int tabId) {
        return tab(activity, tabId).getView().findViewById(R.id.recycler_view);
    }

    static SummaryViewAdapter adapter(MainActivity activity, int tabId) {
        return (SummaryViewAdapter) list(activity, tabId).getAdapter();
    }

    /** The titles of the cards the tab's list shows now. */
    static List<String> titles(MainActivity activity, int tabId) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = list(activity, tabId);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.textViewArticleTitle);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /** The card of the tab's list that shows the title, scrolled into view; null when none does. */
    static View card(MainActivity activity, int tabId, String title) {
        RecyclerView list = list(activity, tabId);
        SummaryViewAdapter adapter = (SummaryViewAdapter) list.getAdapter();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            list.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView text = list.getChildAt(i).findViewById(R.id.textViewArticleTitle);
                if (text != null && title.equals(text.getText().toString())) {
                    return list.getChildAt(i);
                }
            }
        }
        return null;
    }

    /** Pulls the tab's list down, as a finger does, far enough to refresh it. */
    static void pull(MainActivity activity, int tabId) {
        SwipeRefreshLayout swipe = tab(activity, tabId).getView().findViewById(R.id.swipe_view);
        long time = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, x, 10 + i * 60, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + 120, MotionEvent.ACTION_UP, x, 610, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The layout tells its listener when the spinner's animation ends, which no frame here
        // reaches: the end is reported as the layout would report it.
        if (swipe.isRefreshing()) {
            SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(swipe, "mListener");
            listener.onRefresh();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Makes the tab's last load the given time older, as if that time had passed: the feeds keep
     * when they last loaded under "SharePref_" + tab name + perspective.
     */
    static void lastLoadedAgo(MainActivity activity, int tabId, long millis) {
        String tabName = tabId == R.id.tab_my_topics ? activity.getString(R.string.my_topics)
                : tabId == R.id.tab_notifications ? activity.getString(R.string.notifications) : activity.getString(R.string.all_news);
        String key = "SharePref_" + tabName + activity.getSelectedPerspective();
        SharedPreference.writeLong(key, SharedPreference.readLong(key, 0L) - millis);
    }

    /**
     * Flings the list to its end and lays it out at once, as the next frame would: what the end
     * of the list adds (a footer) is in view, and nothing that waits on the looper has run yet.
     */
    static void scrollToEnd(RecyclerView list) {
        for (int i = 0; i < 2; i++) {
            list.scrollBy(0, 100_000);
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        }
    }

    /** Takes the activity to the background and back, as opening another screen and leaving it does. */
    static void leaveAndReturn(Activity activity) {
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performPause");
        shadowOf(Looper.getMainLooper()).idle();
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, false),
                ReflectionHelpers.ClassParameter.from(String.class, "returned"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the toolbar's action of the menu item. */
    static void tapAction(MainActivity activity, int itemId) {
        View action = findAction(activity.getWindow().getDecorView(), itemId);
        action.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View findAction(View view, int itemId) {
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == itemId) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findAction(((ViewGroup) view).getChildAt(i), itemId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The long-press menu shown over the activity. */
    static Dialog longTapDialog(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        return dialog != null ? dialog.getDialog() : null;
    }

    /** Taps follow or block in the long-press menu's row of the topic. */
    static void tapTopic(Dialog dialog, String topic, int buttonId) {
        ViewGroup rows = dialog.findViewById(R.id.linearLayoutTopics);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView name = rows.getChildAt(i).findViewById(R.id.txtTopicName);
            if (topic.equals(name.getText().toString())) {
                rows.getChildAt(i).findViewById(buttonId).performClick();
                return;
            }
        }
        throw new AssertionError("no row for " + topic);
    }

    /** The requests the stand-in answered since the mark whose URL holds the part. */
    static List<String> requests(int mark, String part) {
        List<String> all = StandInServer.start().requests();
        List<String> found = new ArrayList<>();
        for (String request : all.subList(mark, all.size())) {
            if (request.contains(part)) {
                found.add(request);
            }
        }
        return found;
    }

    /** What follows the prefix in each request. */
    static List<String> afterPrefix(List<String> requests, String prefix) {
        List<String> rest = new ArrayList<>();
        for (String request : requests) {
            rest.add(request.substring(request.indexOf(prefix) + prefix.length()));
        }
        return rest;
    }

    static int mark() {
        return StandInServer.start().requests().size();
    }
}
