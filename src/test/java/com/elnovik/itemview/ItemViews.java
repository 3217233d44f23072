package com.elnovik.itemview;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.elnovik.AppStart;
import com.elnovik.ItemViewActivity;
import com.elnovik.R;
import com.elnovik.data.DataManager;
import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.database.CommentDBAdapter;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.RelatedItemDBAdapter;
import com.elnovik.database.SoapboxDBAdapter;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.fragments.ItemViewFragment;
import com.elnovik.social.CommentsManager;
import com.elnovik.tasks.ReportItemOpenedTask;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Moves through the app the way a user does: the feed, a card, the item view and its rows. */
final class ItemViews {
    private ItemViews() {
    }

    /**
     * Starts the app from the launcher on a fresh store. The app keeps its database helpers, its
     * in-memory story store, its comments manager (which logs in once, when made) and the items it
     * reported as opened in statics, which outlive one test's application; they are reset first.
     */
    static Activity launch() throws Exception {
        for (Class<?> adapter : Arrays.asList(ClusterDBAdapter.class, RelatedItemDBAdapter.class,
                ItemMetaDataDbAdapter.class, TopicDBAdapter.class, SourceDBAdapter.class,
                CommentDBAdapter.class, SoapboxDBAdapter.class)) {
            setStatic(adapter, "instance", null);
        }
        OpenHelperManager.setHelper(null);
        DataManager.mInstance = null;
        setStatic(CommentsManager.class, "instance", null);
        forgetReportedItems();
        return AppStart.launch();
    }

    /**
     * A rule that forgets, after each test, the items the app reported as opened: it keeps them in
     * a static, and a later test that opens them again expects its report.
     */
    static TestRule forgetOpenedItems() {
        return new ExternalResource() {
            @Override
            protected void after() {
                try {
                    forgetReportedItems();
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        };
    }

    private static void forgetReportedItems() throws ReflectiveOperationException {
        ((Set<?>) getStatic(ReportItemOpenedTask.class, "reportedItems")).clear();
    }

    private static Object getStatic(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("Timed out waiting for " + what);
    }

    /** Clicks the view and returns the activity intent that the click started. */
    static Intent tap(Activity from, View view) throws InterruptedException {
        view.performClick();
        Intent[] next = new Intent[1];
        waitFor("an activity to start", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the activity the intent names, as the system would, and lets it settle. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The feed card (in MainActivity's feed) whose title is the given text, scrolled into view. */
    static View card(Activity main, String title) throws InterruptedException {
        RecyclerView list = visibleFeed(main);
        return rowWith(list, title);
    }

    /** The list of the feed tab shown in MainActivity, once it holds rows. */
    static RecyclerView visibleFeed(Activity main) throws InterruptedException {
        RecyclerView[] list = new RecyclerView[1];
        waitFor("the feed", () -> (list[0] = (RecyclerView) AppStart.find(main.getWindow().getDecorView(),
                view -> view.getId() == R.id.recycler_view && view.isShown())) != null
                && list[0].getAdapter() != null && list[0].getAdapter().getItemCount() > 0);
        return list[0];
    }

    /** The row of the list whose view holds a text view with the given text. */
    static View rowWith(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = scrollTo(list, i);
            if (row != null && hasText(row, text)) {
                return row;
            }
        }
        throw new AssertionError("No row shows " + text);
    }

    /** The first row of the list whose view holder has the given type. */
    static View row(RecyclerView list, Class<?> holderType) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            scrollTo(list, i);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holderType.isInstance(holder)) {
                return holder.itemView;
            }
        }
        throw new AssertionError("No " + holderType.getSimpleName() + " row");
    }

    private static View scrollTo(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    static boolean hasText(View view, String text) {
        return AppStart.find(view, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString())) != null;
    }

    /** The requests the stand-in answered since it had answered the given number. */
    static List<String> requestsSince(int count) {
        List<String> requests = StandInServer.start().requests();
        return requests.subList(count, requests.size());
    }

    /** Opens the story of the feed card with that title and waits until its page has its extras. */
    static ItemViewActivity openStory(Activity main, String title) throws Exception {
        ItemViewActivity activity = start(tap(main, card(main, title)));
        waitFor("the item's extras", () -> pageList(activity).getAdapter().getItemCount() > 2);
        return activity;
    }

    /** The page shown in the item view. */
    static ItemViewFragment page(FragmentActivity activity) {
        ViewPager pager = activity.findViewById(R.id.pager);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ItemViewFragment && fragment.getUserVisibleHint()
                    && fragment.getView() != null && fragment.getView().getParent() == pager) {
                return (ItemViewFragment) fragment;
            }
        }
        throw new AssertionError("No page shown");
    }

    /** The rows of the page shown. */
    static RecyclerView pageList(FragmentActivity activity) {
        RecyclerView list = page(activity).getView().findViewById(R.id.recycler_view);
        assertNotNull(list.getAdapter());
        return list;
    }

    /** A row of the page shown with the given holder type. */
    static View pageRow(FragmentActivity activity, Class<?> holderType) {
        return row(pageList(activity), holderType);
    }
}
