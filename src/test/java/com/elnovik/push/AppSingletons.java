package com.elnovik.push;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.elnovik.AppStart;
import com.elnovik.MainActivity;
import com.elnovik.data.DataManager;
import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.database.CommentDBAdapter;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.RelatedItemDBAdapter;
import com.elnovik.database.SoapboxDBAdapter;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.extras.TagsManager;
import com.elnovik.grow.SessionManager;
import com.elnovik.grow.massiveinvite.MassiveInviteManager;
import com.elnovik.locale.LocaleManager;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SoapboxManager;
import com.elnovik.social.UserProfileManager;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import standin.StandInServer;

/**
 * The app keeps its locale, its screen count, its databases and its identity managers in
 * singletons that outlive a test; push and widget tests start, and leave, with none of them, so
 * each test runs on the database and identity of its own application and hands no followed topic
 * or saved story to the next.
 */
public final class AppSingletons {
    private AppSingletons() {
    }

    public static void reset() throws Exception {
        set(LocaleManager.class, "mInstance", null);
        set(SessionManager.class, "startedActivities", 0);
        for (Class<?> adapter : new Class<?>[]{ClusterDBAdapter.class, CommentDBAdapter.class, ItemMetaDataDbAdapter.class,
                RelatedItemDBAdapter.class, SoapboxDBAdapter.class, SourceDBAdapter.class, TopicDBAdapter.class}) {
            set(adapter, "instance", null);
        }
        set(CommentDBAdapter.class, "helper", null);
        OpenHelperManager.setHelper(null);
        // The managers that keep the identity, its server URLs and a context (those whose class
        // reads the locale as it loads wait for the config: see launch)
        for (Class<?> manager : new Class<?>[]{CommentsManager.class, TagsManager.class, MassiveInviteManager.class}) {
            set(manager, "instance", null);
        }
        set(DataManager.class, "mInstance", null);
    }

    /**
     * Starts the app from the launcher (AppStart.launch) on fresh singletons. The locale, and the
     * managers whose class reads it as it loads, are made again once the start has its config:
     * work a test before left running may ask for them earlier.
     */
    public static Activity launch() throws Exception {
        reset();
        Activity activity = AppStart.launch();
        // A slow first start (a cold JVM) may still be on the splash: follow it a while longer
        for (int i = 0; i < 6 && !(activity instanceof MainActivity); i++) {
            Intent next = AppStart.settle(activity);
            if (next != null) {
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            }
        }
        assertTrue("the start did not reach the main screen", activity instanceof MainActivity);
        set(LocaleManager.class, "mInstance", null);
        set(UserProfileManager.class, "instance", null);
        set(SoapboxManager.class, "instance", null);
        return activity;
    }

    /** Idles the main looper until the stand-in has had no new request for a while (at most 5 s). */
    public static void settle() throws InterruptedException {
        int seen = -1;
        int quiet = 0;
        for (int i = 0; i < 200 && quiet < 12; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            int count = StandInServer.start().requests().size();
            quiet = count == seen ? quiet + 1 : 0;
            seen = count;
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets a static field the app keeps across tests. */
    public static void set(Class<?> owner, String field, Object value) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
