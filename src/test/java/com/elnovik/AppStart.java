package com.elnovik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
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
        StandInServer.start();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0);
        Activity activity = start(intent.setClassName(launchers.get(0).activityInfo.packageName,
                launchers.get(0).activityInfo.name));
        for (Intent next = settle(activity); next != null; next = settle(activity)) {
            if (activity instanceof SplashActivity) {
                configured();
            }
            activity = start(next);
        }
        return activity;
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
            Field field = type.getDeclaredField(type == LocaleManager.class ? "mInstance" : "instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        Field commentsHelper = CommentDBAdapter.class.getDeclaredField("helper");
        commentsHelper.setAccessible(true);
        commentsHelper.set(null, null);
        OpenHelperManager.setHelper(null);
        CommentsManager.updateURLs();
        SoapboxManager.updateURLs();
        UserProfileManager.updateURLs();
        TagsManager.updateURLs();
        MassiveInviteManager.updateURLs();
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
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
