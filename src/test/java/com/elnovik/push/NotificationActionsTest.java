/*
 * Tests the Share and Save-for-later actions on a pushed story's notification. setUp launches the
 * app on fresh singletons and zeroes the started-activity count. It then has FCMMessagingService
 * handle a push for item 100003 on a worker thread, and each test reads the notification posted
 * under id 100003. The read-later test starts the service the action names itself, then checks the
 * toast, the removed notification and the saved tab. The share test checks the chooser text from
 * both the notification action and a Custom Tab's share broadcast. tearDown clears the singletons
 * again for the next test.
 */
package com.elnovik.push;

import static com.elnovik.push.PushHost.deliver;
import static com.elnovik.push.PushHost.message;
import static com.elnovik.push.PushHost.posted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnovik.AppStart;
import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.SaveReadLaterService;
import com.elnovik.grow.SessionManager;
import com.elnovik.utilities.customtabs.ShareBroadcastReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The read-later and share actions of a pushed story. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NotificationActionsTest {
    /**
     * The same story link goes into the push data and into the expected share text.
     */
    private static final String URI = "https://metrowire.elnovik.test/articles/100003";

    @Before
    public void setUp() throws Exception {
        AppSingletons.launch();
        // Clears whatever started-activity count the launch left, so the push arrives with no
        // screen counted as started.
        AppSingletons.set(SessionManager.class, "startedActivities", 0);
        // The data is given as key, value pairs with no collapse key. The tests find the
        // notification under id 100003, the item_id given here.
        deliver(message(null, "alert", "Aid convoy reaches flooded river valley", "item_id", "100003",
                "summary_id", "5002", "imageURL", "w5002_0_640x360.jpg", "uri", URI));
    }

    @After
    public void tearDown() throws Exception {
        AppSingletons.reset();
    }

    @Test
    public void readLaterActionSavesTheStory() throws Exception {
        Notification.Action readLater = posted(100003).actions[1];
        assertEquals("Save for later", readLater.title.toString());

        // Robolectric only records the service start, so the test builds and starts
        // SaveReadLaterService itself with the recorded intent.
        readLater.actionIntent.send();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SaveReadLaterService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(SaveReadLaterService.class, started).create().startCommand(0, 1);
        // Polls for up to 200 × 25 ms, about 5 s, until the service's toast appears.
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals("Saved for later", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(PushHost.notifications()).getNotification(100003));

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_saved_items).performClick();
        AppSingletons.settle();
        List<String> screen = AppStart.report(main, "push-read-later");
        assertTrue(screen.toString(), screen.contains("Aid convoy reaches flooded river valley"));
    }

    @Test
    public void shareActionsOfferTheStory() throws Exception {
        Notification.Action share = posted(100003).actions[0];
        assertEquals("Share", share.title.toString());

        share.actionIntent.send();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the title, a newline, then the story URI.
        assertEquals("Aid convoy reaches flooded river valley\n" + URI, send.getStringExtra(Intent.EXTRA_TEXT));

        // The story opened from the push, read on its site in a Custom Tab, whose share button
        // sends the app's pending intent with the page it shows
        Activity story = PushHost.tap(posted(100003));
        assertTrue(click(story.getWindow().getDecorView(), "Read on Metro Wire"));
        // FLAG_NO_CREATE returns null unless a matching broadcast for ShareBroadcastReceiver with
        // request code 100003 already exists. The assertion therefore proves the app registered it
        // when it opened the tab.
        PendingIntent tabShare = PendingIntent.getBroadcast(story, 100003,
                new Intent(story, ShareBroadcastReceiver.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull(tabShare);
        // The fill-in intent carries the page URI, as the tab's share button would.
        tabShare.send(story, 0, new Intent().setData(Uri.parse(URI)));
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // Skips other recorded starts, such as the tab's own, until a chooser. It ends on null if
        // none was started.
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && !Intent.ACTION_CHOOSER.equals(next.getAction()));
        assertNotNull(next);
        send = next.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Aid convoy reaches flooded river valley\n" + URI, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Depth-first search for a TextView whose text equals the given text exactly. It clicks the
     * nearest clickable view from that one up through its parents and returns performClick's
     * result, or false if nothing matched.
     */
    private static boolean click(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.isClickable()) {
                    return v.performClick();
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
