package com.elnovik.community;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.AppStart;
import com.elnovik.ComposeSoapboxEntryActivity;
import com.elnovik.LoginActivity;
import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.fragments.CommunityFragment;
import com.elnovik.model.LoginIdentity;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.extras.TagsManager;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SoapboxManager;
import com.elnovik.social.UserProfileManager;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Drives the community as a user does: the launcher, the Community tab, the screens it starts.
 * Each test starts as a new process on a device of its own (its own ANDROID_ID, so its own
 * sign-in accounts).
 */
final class CommunityScreens {
    private static int devices;
    private static final Map<Activity, ActivityController<? extends Activity>> opened = new HashMap<>();
    private static final Set<Activity> startedForResult = new HashSet<>();

    private CommunityScreens() {
    }

    /**
     * A fresh process on a device of its own that ran the app before: the app keeps the stand-in's
     * config, the singletons of an earlier test are dropped and the device gets a new id.
     */
    static void freshDevice() throws Exception {
        newProcess();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "community-device-" + (++devices) + "-" + System.nanoTime());
    }

    /**
     * Drops the app's singletons (and the sign-in stand-in's accounts), leaving the app on the
     * stand-in's config, as a new process finds it; also run after each test, so that no test
     * that follows finds this one's state.
     */
    static void newProcess() throws Exception {
        try (InputStream in = StandInServer.class.getResourceAsStream("/standin/config.json")) {
            ElnoVikApplication.getinstance().setAppConfig(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String[][] singletons = {
                {"com.elnovik.locale.LocaleManager", "mInstance"},
                {"com.elnovik.social.SoapboxManager", "instance"},
                {"com.elnovik.social.CommentsManager", "instance"},
                {"com.elnovik.social.SocialManager", "instance"},
                {"com.elnovik.social.UserProfileManager", "instance"},
                {"com.elnovik.extras.TagsManager", "instance"},
                {"com.elnovik.data.DataManager", "mInstance"},
                {"com.elnovik.database.SoapboxDBAdapter", "instance"},
                {"com.elnovik.database.CommentDBAdapter", "instance"},
                {"com.elnovik.database.ItemMetaDataDbAdapter", "instance"},
                {"com.elnovik.database.TopicDBAdapter", "instance"},
                {"com.elnovik.database.SourceDBAdapter", "instance"},
                {"com.elnovik.database.ClusterDBAdapter", "instance"},
                {"com.elnovik.database.RelatedItemDBAdapter", "instance"},
                {"com.elnovik.grow.massiveinvite.MassiveInviteManager", "instance"},
                {"com.elnovik.social.SignInStandIn", "clients"},
        };
        for (String[] singleton : singletons) {
            drop(singleton[0], singleton[1]);
        }
        Field started = Class.forName("com.elnovik.grow.SessionManager").getDeclaredField("startedActivities");
        started.setAccessible(true);
        started.setInt(null, 0);
        OpenHelperManager.setHelper(null);
        // The hosts a new process would read when these classes load.
        CommentsManager.updateURLs();
        SoapboxManager.updateURLs();
        UserProfileManager.updateURLs();
        TagsManager.updateURLs();
        opened.clear();
        startedForResult.clear();
    }

    private static void drop(String className, String fieldName) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        Object value = field.get(null);
        if (value instanceof Map) {
            ((Map<?, ?>) value).clear();
        } else {
            field.set(null, null);
        }
    }

    /** Launches the app and opens the Community tab, with the first mailbox's feed shown. */
    static MainActivity openCommunity() throws Exception {
        MainActivity main = launch();
        main.findViewById(R.id.tab_community).performClick();
        waitUntil(() -> feed(main) != null && feed(main).getChildCount() > 0);
        return main;
    }

    /** The feed of the mailbox on screen. */
    static RecyclerView feed(FragmentActivity main) {
        CommunityFragment community = (CommunityFragment) main.getSupportFragmentManager()
                .findFragmentByTag("tab_" + R.id.tab_community);
        Fragment list = community == null ? null : community.getCurrentVisibleFragment();
        return list == null || list.getView() == null ? null : list.getView().findViewById(R.id.recycler_view);
    }

    /** Runs the main looper, letting background work answer, until the condition holds (15 s at most). */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in time");
    }

    /** Lets pending work finish for a moment (for checks that something did not happen). */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Opens the activity the given one started last, as the platform does: the starter pauses,
     * the new one is created and resumed, then the starter stops.
     */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) throws Exception {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        ShadowActivity.IntentForResult forResult = shadowOf(from).peekNextStartedActivityForResult();
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        controller(from).pause();
        T activity = controller.setup().get();
        controller(from).stop();
        opened.put(activity, controller);
        if (forResult != null && forResult.intent == intent) {
            startedForResult.add(activity);
        }
        return activity;
    }

    /**
     * Goes back from the activity as the platform does since API 33: the back request ends in
     * finishAfterTransition(), so the activity's own finish() runs. (Robolectric's onBackPressed
     * finishes the activity without calling it.)
     */
    static void pressBack(Activity activity) {
        activity.finishAfterTransition();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns from the finished activity to the one that started it, as the platform does: the
     * finished one pauses, the starter starts again, gets the result when it asked for one and
     * resumes, then the finished one is destroyed.
     */
    static void returnResult(Activity from, Activity finished) {
        assertTrue(finished.isFinishing());
        ActivityController<?> controller = opened.remove(finished);
        controller.pause();
        controller(from).restart();
        if (startedForResult.remove(finished)) {
            shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                    shadowOf(finished).getResultIntent());
        }
        controller(from).resume();
        controller.stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<? extends Activity> controller(Activity activity) {
        return opened.get(activity);
    }

    /** Launches the app as AppStart does, keeping the controller of the screen it reaches. */
    private static MainActivity launch() throws Exception {
        ActivityController<? extends Activity> controller = AppStart.launchController();
        opened.put(controller.get(), controller);
        return (MainActivity) controller.get();
    }

    /** The dialog a fragment with the tag shows (at any depth of the activity's fragments), once it is up. */
    static Dialog dialog(FragmentActivity activity, String tag) throws InterruptedException {
        waitUntil(() -> findDialog(activity.getSupportFragmentManager(), tag) != null);
        return findDialog(activity.getSupportFragmentManager(), tag);
    }

    private static Dialog findDialog(FragmentManager manager, String tag) {
        Fragment fragment = manager.findFragmentByTag(tag);
        if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
            return ((DialogFragment) fragment).getDialog();
        }
        for (Fragment parent : manager.getFragments()) {
            Dialog dialog = parent.isAdded() ? findDialog(parent.getChildFragmentManager(), tag) : null;
            if (dialog != null) {
                return dialog;
            }
        }
        return null;
    }

    /** The text of the snackbar on the screen, once one other than the wait message shows. */
    static String snackbar(Activity activity) throws InterruptedException {
        waitUntil(() -> {
            TextView shown = snackbarView(activity.getWindow().getDecorView());
            return shown != null && !activity.getString(R.string.please_wait).contentEquals(shown.getText());
        });
        return snackbarView(activity.getWindow().getDecorView()).getText().toString();
    }

    static TextView snackbarView(View view) {
        if (view.getId() == com.google.android.material.R.id.snackbar_text && view.isShown()) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = snackbarView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** How many requests so far the stand-in answered whose "METHOD url" line holds the text. */
    static long requests(String part) {
        return StandInServer.start().requests().stream().filter(line -> line.contains(part)).count();
    }

    /**
     * Taps the FAB and returns the composer it opens; signs in first when the FAB asks for it.
     */
    static ComposeSoapboxEntryActivity openComposer(MainActivity main) throws Exception {
        main.findViewById(R.id.fab).performClick();
        Activity next = next(main);
        if (next instanceof LoginActivity) {
            signIn((FragmentActivity) next);
            returnResult(main, next);
            next = next(main);
        }
        return (ComposeSoapboxEntryActivity) next;
    }

    /** Signs in from the FAB and leaves the composer it then opens untouched. */
    static void signIn(MainActivity main) throws Exception {
        ComposeSoapboxEntryActivity composer = openComposer(main);
        pressBack(composer);
        returnResult(main, composer);
    }

    /** Taps Post in the composer and hands its result back once the server took the entry. */
    static void post(MainActivity main, ComposeSoapboxEntryActivity composer) throws Exception {
        composer.findViewById(R.id.button_post).performClick();
        waitUntil(composer::isFinishing);
        returnResult(main, composer);
    }

    /** Composes and posts a post in the mailbox on screen; returns its row once the feed shows it. */
    static View composePost(MainActivity main, String title, String body) throws Exception {
        ComposeSoapboxEntryActivity composer = openComposer(main);
        ((EditText) composer.findViewById(R.id.edit_title)).setText(title);
        ((EditText) composer.findViewById(R.id.edit_body)).setText(body);
        post(main, composer);
        waitUntil(() -> AppStart.row(feed(main), title) != null);
        return AppStart.row(feed(main), title);
    }

    /**
     * Signs in on the login screen as the user does: accepts the terms, taps Facebook, picks the
     * Facebook identity in the chooser, then leaves the screen.
     */
    static void signIn(FragmentActivity login) throws InterruptedException {
        login.findViewById(R.id.checkbox).performClick();
        login.findViewById(R.id.login_facebook_container).performClick();
        Dialog chooser = dialog(login, "choose_identity");
        ViewGroup rows = chooser.findViewById(R.id.container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            LoginIdentity identity = (LoginIdentity) rows.getChildAt(i).getTag();
            if (identity != null && !identity.isAnonymous()) {
                rows.getChildAt(i).performClick();
                break;
            }
        }
        waitUntil(CommentsManager::isLoggedIn);
        pressBack(login);
    }
}
