package com.elnovik.profile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elnovik.AppStart;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.extras.TagsManager;
import com.elnovik.grow.massiveinvite.MassiveInviteManager;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SoapboxManager;
import com.elnovik.social.UserProfileManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import standin.StandInServer;

/** What the profile tests share: a fresh app state, waiting on the main looper, and other users. */
final class ProfileRun {
    static final String CONTENT = "https://content.elnovik.test/";
    /**
     * The one client of the test's own requests: a client per request would leave its pool and
     * connection, with their threads, open for minutes in the JVM that all tests share, and a
     * machine may allow its user few threads.
     */
    static final OkHttpClient CLIENT = new OkHttpClient();

    private static final String[] SINGLETONS = {
            "com.elnovik.social.CommentsManager", "com.elnovik.social.UserProfileManager",
            "com.elnovik.social.SoapboxManager", "com.elnovik.social.SocialManager",
            "com.elnovik.grow.massiveinvite.MassiveInviteManager",
            "com.elnovik.utilities.AdsRemovalHelper", "com.elnovik.extras.TagsManager",
            "com.elnovik.database.SoapboxDBAdapter", "com.elnovik.database.SourceDBAdapter",
            "com.elnovik.database.ClusterDBAdapter", "com.elnovik.database.CommentDBAdapter",
            "com.elnovik.database.ItemMetaDataDbAdapter", "com.elnovik.database.RelatedItemDBAdapter",
            "com.elnovik.database.TopicDBAdapter", "com.elnovik.locale.LocaleManager"};

    private ProfileRun() {
    }

    /** A new install on the stand-in server. */
    static void newInstall() throws Exception {
        StandInServer.start();
        freshApp();
    }

    /**
     * A new install: the app has the stand-in's config (as SplashActivity loads it), the app's
     * singletons of an earlier test are dropped, and no activity counts as started. Glide reads the
     * badge art through a stream only: Robolectric on Java 17 cannot close a ParcelFileDescriptor
     * (Glide's second way) without --add-opens java.base/java.io in the test JVM.
     */
    static void freshApp() throws Exception {
        try (InputStream in = StandInServer.class.getResourceAsStream("/standin/config.json")) {
            assertTrue(ElnoVikApplication.getinstance().setAppConfig(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        for (String name : SINGLETONS) {
            Class<?> type = Class.forName(name);
            Field field;
            try {
                field = type.getDeclaredField("instance");
            } catch (NoSuchFieldException e) {
                field = type.getDeclaredField("mInstance");
            }
            field.setAccessible(true);
            field.set(null, null);
        }
        OpenHelperManager.setHelper(null);
        // The managers' URLs are static: point them at the fresh config's locale, as setLocale does.
        CommentsManager.updateURLs();
        SoapboxManager.updateURLs();
        UserProfileManager.updateURLs();
        TagsManager.updateURLs();
        MassiveInviteManager.updateURLs();
        Field started = Class.forName("com.elnovik.grow.SessionManager").getDeclaredField("startedActivities");
        started.setAccessible(true);
        started.setInt(null, 0);
        Glide.get(RuntimeEnvironment.getApplication()).unregister(Integer.class, ParcelFileDescriptor.class);
    }

    /** Runs the main looper, letting its clock go on, until the condition holds (a minute at most). */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    /** Starts the activity the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        Intent[] intent = new Intent[1];
        waitFor("a " + type.getSimpleName(), () -> {
            Intent started = shadowOf(from).getNextStartedActivity();
            while (started != null && (started.getComponent() == null
                    || !type.getName().equals(started.getComponent().getClassName()))) {
                started = shadowOf(from).getNextStartedActivity();
            }
            intent[0] = started;
            return started != null;
        });
        return Robolectric.buildActivity(type, intent[0]).setup().get();
    }

    /** Waits until the screen shows the text, and gives the view that shows it. */
    static TextView waitForText(Activity activity, String text) throws InterruptedException {
        TextView[] found = new TextView[1];
        try {
            waitFor("\"" + text + "\"", () -> {
                found[0] = findText(activity.getWindow().getDecorView(), text);
                return found[0] != null;
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " on " + activity.getClass().getSimpleName() + ": "
                    + AppStart.texts(activity.getWindow().getDecorView()));
        }
        return found[0];
    }

    static TextView findText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The identity the app makes its requests with, as the server knows it (BASE). */
    static JsonObject me() {
        return CommentsManager.getBaseJsonObject();
    }

    /** Posts to the stand-in as the test, outside the app, and gives its answer. */
    static JsonObject post(String path, JsonObject body) throws Exception {
        Request request = new Request.Builder().url(CONTENT + path)
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build();
        try (Response response = CLIENT.newCall(request).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    /** Another reader: a new device account with its own name, as BASE. */
    static JsonObject otherUser(String displayName) throws Exception {
        JsonObject login = new JsonObject();
        login.addProperty("networkName", "AndroidDevice");
        login.addProperty("userName", "device-" + UUID.randomUUID());
        JsonObject identity = post("api/world/comments_login.json", login).getAsJsonObject("identity");
        assertNotNull(identity);
        JsonObject base = new JsonObject();
        base.add("networkName", identity.get("networkName"));
        base.add("userName", identity.get("userName"));
        base.add("serverKey", identity.get("serverKey"));
        JsonObject rename = new JsonObject();
        rename.add("identity", base);
        rename.addProperty("displayName", displayName);
        assertTrue(post("api/world/comments_change_display_name.json", rename).get("success").getAsBoolean());
        return base;
    }

    /** A comment by the user on an item, or a reply; gives its id. */
    static long comment(JsonObject author, long itemId, String body, long inReplyTo) throws Exception {
        JsonObject comment = new JsonObject();
        comment.addProperty("body", body);
        if (inReplyTo > 0) {
            comment.addProperty("inReplyTo", inReplyTo);
        }
        JsonObject request = new JsonObject();
        request.add("author", author);
        request.add("comment", comment);
        JsonObject answer = post("api/world/item_add_comment/" + itemId + ".json", request);
        assertTrue(answer.toString(), answer.get("success").getAsBoolean());
        return answer.getAsJsonObject("comment").get("id").getAsLong();
    }

    /** The user opens the items (reads count for the READER badge). */
    static void read(JsonObject user, long... itemIds) throws Exception {
        for (long itemId : itemIds) {
            Request request = new Request.Builder()
                    .url("https://static.elnovik.test/api6/world/get_cluster_global/" + itemId + ".json").build();
            String uri = null;
            try (Response response = CLIENT.newCall(request).execute()) {
                for (JsonElement item : JsonParser.parseString(response.body().string()).getAsJsonObject()
                        .getAsJsonArray("relatedItems")) {
                    if (item.getAsJsonObject().get("itemID").getAsLong() == itemId) {
                        uri = item.getAsJsonObject().get("uri").getAsString();
                    }
                }
            }
            JsonObject body = new JsonObject();
            body.add("user", user);
            body.addProperty("uri", uri);
            assertTrue(post("api/world/item_opened.json", body).get("success").getAsBoolean());
        }
    }
}
