package com.elnovik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.AppInitializer;

import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.database.CommentDBAdapter;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.RelatedItemDBAdapter;
import com.elnovik.database.SoapboxDBAdapter;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.extras.TagsManager;
import com.elnovik.grow.massiveinvite.MassiveInviteManager;
import com.elnovik.locale.LocaleManager;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SoapboxManager;
import com.elnovik.social.UserProfileManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import standin.StandInServer;

/**
 * Starts the app as the launcher does, against the stand-in server, and shows the screen it
 * reaches: its visible texts on standard output and a PNG screenshot in app/target/screens.
 */
public final class AppStart {
    private AppStart() {
    }

    /** Launches the manifest's launcher activity and follows the activities it starts. */
    public static Activity launch() throws Exception {
        return launchController().get();
    }

    /** As launch, keeping the controller of the screen reached, so a test can leave it and come back. */
    public static ActivityController<? extends Activity> launchController() throws Exception {
        StandInServer.start();
        startProcess();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0);
        ActivityController<? extends Activity> controller = start(intent.setClassName(
                launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name));
        for (Intent next = settle(controller.get()); next != null; next = settle(controller.get())) {
            if (controller.get() instanceof SplashActivity) {
                configured();
            }
            controller = start(next);
        }
        return controller;
    }

    /**
     * What the platform does as the app's process starts, before its first activity: it creates
     * the manifest's content providers, highest initOrder first. Each test's application is a new
     * process, so what the libraries keep in statics of an earlier one (the FirebaseApp, the
     * androidx.startup initializer, the process lifecycle's count of started screens) goes first.
     */
    public static void startProcess() throws Exception {
        endFirebaseMessaging();
        FirebaseApp.clearInstancesForTest();
        set(AppInitializer.class, null, "sInstance", null);
        ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
        set(ProcessLifecycleOwner.class, owner, "startedCounter", 0);
        set(ProcessLifecycleOwner.class, owner, "resumedCounter", 0);
        set(ProcessLifecycleOwner.class, owner, "pauseSent", true);
        set(ProcessLifecycleOwner.class, owner, "stopSent", true);
        if (owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            ((LifecycleRegistry) owner.getLifecycle()).setCurrentState(Lifecycle.State.CREATED);
        }
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        Arrays.sort(providers, (a, b) -> b.initOrder - a.initOrder);
        for (ProviderInfo provider : providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
    }

    /**
     * The earlier process ends, and with it the two threads that its FirebaseMessaging keeps: in
     * the one JVM of all tests they would add up, two a start, where a machine may allow few.
     */
    private static void endFirebaseMessaging() {
        for (FirebaseApp old : FirebaseApp.getApps(RuntimeEnvironment.getApplication())) {
            FirebaseMessaging messaging = old.get(FirebaseMessaging.class);
            ReflectionHelpers.<ExecutorService>getField(messaging, "initExecutor").shutdownNow();
            Task<?> topics = ReflectionHelpers.getField(messaging, "topicsSubscriberTask");
            if (topics.isSuccessful()) {
                ReflectionHelpers.<ExecutorService>getField(topics.getResult(), "syncExecutor").shutdownNow();
            }
        }
    }

    /** Sets a field the app or a library keeps, on the target (null for a static one). */
    public static void set(Class<?> owner, Object target, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * Gives the app the stand-in's config, as a device that ran the app before keeps it, so that
     * work an earlier test left running finds the hosts until the splash has the config again.
     */
    public static void ranBefore() throws Exception {
        try (InputStream in = StandInServer.class.getResourceAsStream("/standin/config.json")) {
            ElnoVikApplication.getinstance().setAppConfig(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Called as the splash, having its config, hands on: the locale and the managers that keep its
     * hosts are made again from that config, and the database adapters on this test's database. In
     * a new process nothing could have made them earlier; in a test JVM, work an earlier test left
     * running may have.
     */
    public static void configured() throws Exception {
        for (Class<?> type : new Class<?>[]{LocaleManager.class, CommentsManager.class, SoapboxManager.class,
                UserProfileManager.class, ClusterDBAdapter.class, CommentDBAdapter.class, ItemMetaDataDbAdapter.class,
                RelatedItemDBAdapter.class, SoapboxDBAdapter.class, SourceDBAdapter.class, TopicDBAdapter.class}) {
            set(type, null, type == LocaleManager.class ? "mInstance" : "instance", null);
        }
        set(CommentDBAdapter.class, null, "helper", null);
        OpenHelperManager.setHelper(null);
        CommentsManager.updateURLs();
        SoapboxManager.updateURLs();
        UserProfileManager.updateURLs();
        TagsManager.updateURLs();
        MassiveInviteManager.updateURLs();
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Runs the main looper until the activity starts another one, or for up to five seconds. */
    public static Intent settle(Activity activity) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Prints the visible texts of the activity's screen and writes its screenshot. */
    public static List<String> report(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = texts(root);
        System.out.println("Screen " + activity.getClass().getSimpleName() + ": " + String.join(" | ", texts));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        return texts;
    }

    /** The texts of the views under the view that are shown on the screen. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, View::isShown, texts);
        return texts;
    }

    /** The texts of the views under the view that are VISIBLE, whether on the screen or not. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, shown -> shown.getVisibility() == View.VISIBLE, texts);
        return texts;
    }

    private static void collect(View view, Predicate<View> counted, List<String> texts) {
        if (view == null || !counted.test(view)) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), counted, texts);
            }
        }
    }

    /** The row of the list whose visible texts hold the text, scrolled to; null when there is none. */
    public static View row(RecyclerView list, String text) {
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            if (holder != null && visibleTexts(holder.itemView).contains(text)) {
                return holder.itemView;
            }
        }
        return null;
    }

    /** The first view of the tree, the root included, that matches; null when none does. */
    public static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
