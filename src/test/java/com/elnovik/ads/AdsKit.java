package com.elnovik.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.AppStart;
import com.elnovik.MainActivity;
import com.elnovik.SplashActivity;
import com.elnovik.data.DataManager;
import com.elnovik.locale.LocaleManager;
import com.elnovik.nfa.InterstitialImpressionGuardian;
import com.elnovik.nfa.interstitial.NFAInterstitialManager;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.AdsRemovalHelper;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.SharedPreference;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import standin.StandInServer;

/** What the ads tests share: starting the app as the launcher does, waiting, reading lists. */
final class AdsKit {
    static final String CONTENT = "https://content.elnovik.test/";
    /** The one client of the test's own requests (see ProfileRun.CLIENT). */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private AdsKit() {
    }

    /**
     * Starts the launcher's SplashActivity against the stand-in and follows it into MainActivity as
     * Android does: the splash pauses, MainActivity opens, then the splash stops and is destroyed.
     * MainActivity opens once the splash's interstitial has had its ad config (or lost it) and
     * loaded, while ads may be shown.
     */
    static ActivityController<MainActivity> launch() throws Exception {
        StandInServer.start();
        AppStart.startProcess();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        ActivityController<SplashActivity> splash =
                Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(splash.get()).getNextStartedActivity()) != null);
        AppStart.configured();
        waitFor(AdsKit::splashInterstitialSettled);
        idle(500);
        splash.pause();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        splash.stop().destroy();
        return main;
    }

    /** The splash's interstitial has had its ad config, or lost it; or ads are off. */
    private static boolean splashInterstitialSettled() {
        return !AdsRemovalHelper.canShowAdsCached()
                || SharedPreference.readLong("NFA_interstitial_EXP", 0) > 0
                || shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> "EVENT_INTERSTITIAL_LOADER_CHANGE".equals(intent.getAction()));
    }

    /**
     * Runs the main looper for the given time (the app's clock), giving the app's background work
     * a fifth of it in real time.
     */
    static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Idles until the condition holds, for up to 30 seconds of real time; returns whether it held. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                return false;
            }
            idle(100);
        }
        return true;
    }

    /** The first list shown on the activity's screen. */
    static RecyclerView list(Activity activity) {
        return (RecyclerView) AppStart.find(activity.getWindow().getDecorView(),
                view -> view instanceof RecyclerView && view.isShown());
    }

    /** Whether a text the activity shows reads so. */
    static boolean shows(Activity activity, String text) {
        return AppStart.find(activity.getWindow().getDecorView(), view -> view instanceof TextView && view.isShown()
                && text.equals(((TextView) view).getText().toString())) != null;
    }

    /** The view types of the rows of the list the activity shows; none while it shows no list. */
    static List<Integer> types(Activity activity) {
        RecyclerView list = list(activity);
        List<Integer> types = new ArrayList<>();
        for (int i = 0; list != null && i < list.getAdapter().getItemCount(); i++) {
            types.add(list.getAdapter().getItemViewType(i));
        }
        return types;
    }

    /** The positions of the rows of the list the activity shows that hold a loaded native ad. */
    static List<Integer> adPositions(Activity activity) {
        List<Integer> positions = new ArrayList<>();
        List<Integer> types = types(activity);
        for (int i = 0; i < types.size(); i++) {
            if (CommonUtilities.isAdType(types.get(i))) {
                positions.add(i);
            }
        }
        return positions;
    }

    /**
     * Forgets the app's singletons, which outlive one test: the content language, the ads-removal
     * status, the comment identity's manager, the cached feeds and the interstitials' guardian.
     */
    static void resetSingletons() throws Exception {
        AppStart.ranBefore();
        AppStart.set(LocaleManager.class, null, "mInstance", null);
        AppStart.set(AdsRemovalHelper.class, null, "instance", null);
        AppStart.set(CommentsManager.class, null, "instance", null);
        AppStart.set(DataManager.class, null, "mInstance", null);
        AppStart.set(NFAInterstitialManager.class, null, "impressionGuardian", new InterstitialImpressionGuardian());
    }

    /** A Facebook user of the community (not the app's own user), as BASE: name, user, key. */
    static JsonObject socialIdentity() throws Exception {
        JsonObject login = new JsonObject();
        login.addProperty("networkName", "Facebook");
        login.addProperty("userName", "fb-ads-reader");
        login.addProperty("accessToken", "ads-reader-token");
        login.addProperty("displayName", "Ad Reader");
        JsonObject identity = post(CONTENT + "api/world/comments_login.json", login).getAsJsonObject("identity");
        JsonObject base = new JsonObject();
        for (String key : new String[]{"networkName", "userName", "serverKey"}) {
            base.add(key, identity.get(key));
        }
        return base;
    }

    /** Posts a JSON body to the stand-in as another device would, and returns its answer. */
    static JsonObject post(String url, JsonObject body) throws Exception {
        return JsonParser.parseString(call(new Request.Builder().url(url)
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build()))
                .getAsJsonObject();
    }

    /** Opens a page of the stand-in as another device would. */
    static void get(String url) throws Exception {
        call(new Request.Builder().url(url).build());
    }

    private static String call(Request request) throws Exception {
        try (Response response = CLIENT.newCall(request).execute()) {
            return response.body().string();
        }
    }
}
