package com.elnovik.push;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.elnovik.FCMMessagingService;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.FutureTask;

/**
 * Plays the push host for the tests: hands a RemoteMessage or a new token to the app's
 * FCMMessagingService on a worker thread, as Firebase Messaging does, and taps what it posts.
 */
final class PushHost {
    private PushHost() {
    }

    /** A message as the host hands it on: the type in its collapse key, the rest in its data. */
    static RemoteMessage message(String collapseKey, String... data) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("1000000000@fcm.googleapis.com");
        if (collapseKey != null) {
            builder.setCollapseKey(collapseKey);
        }
        for (int i = 0; i < data.length; i += 2) {
            builder.addData(data[i], data[i + 1]);
        }
        return builder.build();
    }

    static FCMMessagingService service() {
        return Robolectric.buildService(FCMMessagingService.class).create().get();
    }

    /** Hands the message to a new service on a worker thread, idling the main looper meanwhile. */
    static void deliver(RemoteMessage message) throws Exception {
        FCMMessagingService service = service();
        onWorker(() -> service.onMessageReceived(message));
    }

    /** Runs the work on a worker thread, as the host does, idling the main looper meanwhile. */
    static void onWorker(Runnable work) throws Exception {
        FutureTask<Void> task = new FutureTask<>(work, null);
        new Thread(task, "push-host").start();
        for (int i = 0; i < 400 && !task.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("the service did not finish", task.isDone());
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static List<Notification> posted() {
        return shadowOf(notifications()).getAllNotifications();
    }

    static Notification posted(int id) {
        Notification notification = shadowOf(notifications()).getNotification(id);
        assertNotNull("no notification " + id, notification);
        return notification;
    }

    static CharSequence title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE);
    }

    static CharSequence text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** The intents the tap starts, the screen it opens last. */
    static Intent[] tapIntents(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntents();
    }

    /** Taps the notification and starts the screen its intent names, as the launcher would. */
    @SuppressWarnings("unchecked")
    static Activity tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the tap started nothing", started);
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, started).setup().get();
        AppSingletons.settle();
        return activity;
    }

    /**
     * A new token, as Firebase Messaging hands it on: kept in its token store first, where the
     * app's registration asks for it, then passed to the service.
     */
    static void newToken(String token) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FirebaseApp app = FirebaseApp.getInstance();
        Method getStore = FirebaseMessaging.class.getDeclaredMethod("getStore", Context.class);
        getStore.setAccessible(true);
        Object store = getStore.invoke(null, context);
        Method saveToken = store.getClass().getDeclaredMethod("saveToken", String.class, String.class, String.class, String.class);
        saveToken.setAccessible(true);
        saveToken.invoke(store, "", app.getOptions().getGcmSenderId(), token,
                String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode));
        FCMMessagingService service = service();
        onWorker(() -> service.onNewToken(token));
    }
}
