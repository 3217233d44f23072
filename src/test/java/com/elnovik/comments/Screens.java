package com.elnovik.comments;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.elnovik.AppStart;
import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.extras.TagsManager;
import com.elnovik.grow.massiveinvite.MassiveInviteManager;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.LoginIdentity;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.social.SoapboxManager;
import com.elnovik.social.SocialNetwork;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.SharedPreference;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Drives the comments and settings screens as a user reaches them: the launcher, MainActivity's
 * menu, the screens and dialogs they open. Each test starts as a fresh install on a device of its
 * own, with the app's singletons made again, as in a new process.
 */
public final class Screens {
    private static int devices;

    private Screens() {
    }

    /**
     * A fresh process and device, before a test: the stores the app keeps in static fields are
     * dropped (database adapters, caches, the locale, the comments and sign-in state) and the
     * device gets an id of its own, so its own sign-in accounts.
     */
    public static void freshDevice() throws Exception {
        String[][] singletons = {
                {"com.elnovik.database.TopicDBAdapter", "instance"},
                {"com.elnovik.database.SourceDBAdapter", "instance"},
                {"com.elnovik.database.ItemMetaDataDbAdapter", "instance"},
                {"com.elnovik.database.ClusterDBAdapter", "instance"},
                {"com.elnovik.database.RelatedItemDBAdapter", "instance"},
                {"com.elnovik.database.CommentDBAdapter", "instance"},
                {"com.elnovik.database.SoapboxDBAdapter", "instance"},
                {"com.elnovik.data.DataManager", "mInstance"},
                {"com.elnovik.locale.LocaleManager", "mInstance"},
                {"com.elnovik.social.CommentsManager", "instance"},
                {"com.elnovik.social.SocialManager", "instance"},
                {"com.elnovik.social.SignInStandIn", "clients"},
                {"com.elnovik.tasks.GetClustersTask", "succeededOnce"},
                {"com.elnovik.connection.ServerKeyRecoveryInterceptor", "sContentHost"},
                {"com.elnovik.connection.ServerKeyRecoveryInterceptor", "sRecoveryFailed"},
                // A snackbar left showing by another test would hold back every later one.
                {"com.google.android.material.snackbar.SnackbarManager", "snackbarManager"},
        };
        reset(singletons);
        OpenHelperManager.setHelper(null);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "comments-device-" + (++devices) + "-" + System.nanoTime());
    }

    /**
     * After a test, leaves the app's statics as a fresh start has them, for the tests that follow:
     * the default content language with the managers' URLs pointing at it, no manager keeping
     * this test's application, no sign-in, no item counted as reported, no snackbar showing.
     */
    public static void forgetManagers() throws Exception {
        Field locale = LocaleManager.class.getDeclaredField("mInstance");
        locale.setAccessible(true);
        if (locale.get(null) == null) {
            // No locale, so no manager was made (they all read it).
            return;
        }
        SharedPreference.writeString("current_locale", LocaleManager.getInstance().findDefaultLang());
        locale.set(null, null);
        CommentsManager.updateURLs();
        SoapboxManager.updateURLs();
        UserProfileManager.updateURLs();
        TagsManager.updateURLs();
        MassiveInviteManager.updateURLs();
        reset(new String[][]{
                {"com.elnovik.social.CommentsManager", "instance"},
                {"com.elnovik.social.SoapboxManager", "instance"},
                {"com.elnovik.social.UserProfileManager", "instance"},
                {"com.elnovik.social.SocialManager", "instance"},
                {"com.elnovik.social.SignInStandIn", "clients"},
                {"com.elnovik.extras.TagsManager", "instance"},
                {"com.elnovik.utilities.AdsRemovalHelper", "instance"},
                {"com.elnovik.grow.massiveinvite.MassiveInviteManager", "instance"},
                {"com.elnovik.tasks.ReportItemOpenedTask", "reportedItems"},
                {"com.elnovik.tasks.GetClustersTask", "succeededOnce"},
                {"com.elnovik.connection.ServerKeyRecoveryInterceptor", "sContentHost"},
                {"com.elnovik.connection.ServerKeyRecoveryInterceptor", "sRecoveryFailed"},
                {"com.google.android.material.snackbar.SnackbarManager", "snackbarManager"},
        });
    }

    private static void reset(String[][] singletons) throws Exception {
        for (String[] singleton : singletons) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            } else if (value instanceof Collection) {
                ((Collection<?>) value).clear();
            } else {
                field.set(null, value instanceof Boolean ? Boolean.FALSE : null);
            }
        }
    }

    /** Launches the app as AppStart does and keeps the controller of the screen it opens (MainActivity). */
    @SuppressWarnings("unchecked")
    public static ActivityController<MainActivity> launch() throws Exception {
        return (ActivityController<MainActivity>) AppStart.launchController();
    }

    /** Runs the main looper, letting background work answer, until the condition holds (10 s at most). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in time");
    }

    /** Lets pending work finish for a moment (for checks that something did not happen). */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** The activity the given one started last, created and resumed. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The dialog fragment shown under the tag, anywhere in the activity, once it is up. */
    public static Dialog dialog(FragmentActivity activity, String tag) throws InterruptedException {
        waitUntil(() -> findDialog(activity.getSupportFragmentManager(), tag) != null);
        return findDialog(activity.getSupportFragmentManager(), tag).getDialog();
    }

    /** The dialog fragment shown under the tag, or null. */
    public static DialogFragment findDialog(FragmentManager manager, String tag) {
        Fragment fragment = manager.findFragmentByTag(tag);
        if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                && ((DialogFragment) fragment).getDialog().isShowing()) {
            return (DialogFragment) fragment;
        }
        for (Fragment parent : manager.getFragments()) {
            DialogFragment child = parent.isAdded() ? findDialog(parent.getChildFragmentManager(), tag) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /**
     * For tests of the app's rules, without its screens: the stand-in runs and the app has its
     * config, as the splash screen leaves it.
     */
    public static void configure() {
        StandInServer.start();
        ElnoVikApplication.getinstance().setAppConfig(new HTTPSConnection(RuntimeEnvironment.getApplication())
                .getDataFromServer("https://config.elnovik.test/config/android/app_config.json"));
    }

    /**
     * Logs into comments with Facebook through the managers, the terms accepted, as the login
     * dialog does; the activity gives the sign-in its device.
     */
    public static void signInQuietly(Activity activity) throws Exception {
        SharedPreference.writeBoolean("comments_tos", true);
        CommentsManager manager = CommentsManager.getInstance(activity);
        SocialNetwork facebook = SocialManager.getInstance().getFacebookSocial();
        facebook.login(activity);
        waitUntil(facebook::isLoggedIn);
        waitUntil(() -> CommentsManager.isLoggedInSilently());
        manager.login(facebook);
        waitUntil(CommentsManager::isLoggedIn);
    }

    /** The settings screen, opened from MainActivity's menu, on the tab given (0 general, 1 comments). */
    public static FragmentActivity openSettings(MainActivity main, int tab) throws Exception {
        shadowOf(main).clickMenuItem(R.id.drawer_settings);
        FragmentActivity settings = next(main);
        ((ViewPager) settings.findViewById(R.id.pager)).setCurrentItem(tab, false);
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    /**
     * Signs in through the comment login dialog the activity shows (CommentLoginDialog): accepts
     * the terms, picks the network, then in the identity chooser the network's own identity, or
     * with a nickname the anonymous one, named so.
     */
    public static void signIn(FragmentActivity activity, int networkRadioId, String nickname) throws Exception {
        AlertDialog login = (AlertDialog) dialog(activity, "CommentLogin");
        ((CheckBox) login.findViewById(R.id.checkbox)).setChecked(true);
        ((RadioGroup) login.findViewById(R.id.radio_networks)).check(networkRadioId);
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ViewGroup rows = dialog(activity, "choose_identity").findViewById(R.id.container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            LoginIdentity identity = (LoginIdentity) rows.getChildAt(i).getTag();
            if (identity.isAnonymous() == (nickname != null)) {
                rows.getChildAt(i).performClick();
                break;
            }
        }
        if (nickname != null) {
            AlertDialog nick = (AlertDialog) dialog(activity, "change_dis");
            ((EditText) nick.findViewById(R.id.change_nickname)).setText(nickname);
            nick.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitUntil(() -> nickname.equals(CommentsManager.getAnonymousNickname()));
        }
        waitUntil(() -> findDialog(activity.getSupportFragmentManager(), "choose_identity") == null);
    }

    /** The list of stories of a tab of MainActivity's bottom navigation. */
    public static RecyclerView feed(MainActivity main, int tabId) {
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("tab_" + tabId);
        return tab == null || tab.getView() == null ? null : tab.getView().findViewById(R.id.recycler_view);
    }

    /** The requests the stand-in answered since the given count, as "METHOD url". */
    public static List<String> requestsSince(int count) {
        List<String> all = StandInServer.start().requests();
        return all.subList(Math.min(count, all.size()), all.size());
    }

}
