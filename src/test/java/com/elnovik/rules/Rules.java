package com.elnovik.rules;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.elnovik.AppStart;
import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.database.CommentDBAdapter;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.RelatedItemDBAdapter;
import com.elnovik.database.SoapboxDBAdapter;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.extras.TagsManager;
import com.elnovik.locale.LocaleManager;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SoapboxManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.SharedPreference;
import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * What the rule tests share: a fresh app on the stand-in's config, with the singletons of an
 * earlier test (which hold its closed database and old hosts) dropped. The stand-in binds its port
 * once per JVM, from one Robolectric sandbox: the tests that use it share StartTest's sandbox
 * (native graphics).
 */
final class Rules {
    private Rules() {
    }

    /** Starts the stand-in and gives the app its config; plainHttp turns the content hosts into http://. */
    static Context start(boolean plainHttp) throws Exception {
        StandInServer.start();
        String config;
        try (InputStream in = StandInServer.class.getResourceAsStream("/standin/config.json")) {
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        ElnoVikApplication.getinstance().setAppConfig(plainHttp ? config.replace("https://content", "http://content") : config);
        AppStart.set(LocaleManager.class, null, "mInstance", null);
        for (Class<?> type : new Class<?>[]{ItemMetaDataDbAdapter.class, TopicDBAdapter.class, SourceDBAdapter.class,
                ClusterDBAdapter.class, RelatedItemDBAdapter.class, CommentDBAdapter.class, SoapboxDBAdapter.class,
                CommentsManager.class, SoapboxManager.class, UserProfileManager.class, TagsManager.class}) {
            AppStart.set(type, null, "instance", null);
        }
        OpenHelperManager.setHelper(null);
        // The hosts a new process would read when these classes load.
        CommentsManager.updateURLs();
        SoapboxManager.updateURLs();
        UserProfileManager.updateURLs();
        TagsManager.updateURLs();
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Leaves no singleton of this test behind, and the managers' hosts as a new English start on
     * the stand-in's config has them, for the tests that follow.
     */
    static void reset() throws Exception {
        SharedPreference.writeString("current_locale", "en");
        start(false);
        AppStart.set(LocaleManager.class, null, "mInstance", null);
    }

    static <T> T json(String json, Class<T> type) {
        return new Gson().fromJson(json.replace('\'', '"'), type);
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(what, condition.getAsBoolean());
    }
}
