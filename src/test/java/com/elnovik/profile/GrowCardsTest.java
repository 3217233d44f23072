/*
 * Drives the app through ProfileRun and AppStart to check the grow cards in the all-news feed and
 * the invite challenge. Each test begins with ProfileRun.newInstall and ends with
 * ProfileRun.freshApp. The first test builds up points with server calls and backdates each card's
 * last-shown time so the feed may add it. It then finds the cards by view type and follows one of
 * them to profile creation. The second test shares an invite link and has three other users follow
 * it, then delivers the won push and checks the dialog, the account migration and the stored
 * status.
 */
package com.elnovik.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.AppStart;
import com.elnovik.CreateUserProfileActivity;
import com.elnovik.FCMMessagingService;
import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.fragments.MassiveInviteCompletedDialog;
import com.elnovik.grow.userprofile.infeeds.InFeedItem;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.SharedPreference;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


import okhttp3.Request;
import okhttp3.Response;
import standin.StandInServer;

/** The grow cards in the news feed, and the massive invite challenge. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GrowCardsTest {
    /**
     * Application context, used only to reach the notification manager when the challenge
     * notification is checked.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ProfileRun.newInstall();
    }

    /** The next tests find none of this one's singletons. */
    @After
    public void tearDown() throws Exception {
        ProfileRun.freshApp();
    }

    @Test
    public void nextBadgeAndTotalPointsCardsShowInTheFeed() throws Exception {
        // This first launch is only there for the silent login; the reads and comments below are
        // posted as that account before the activity is finished.
        Activity first = AppStart.launch();
        // The reads and comments that follow are made as this account, so the login has to finish
        // first.
        ProfileRun.waitFor("the silent login", CommentsManager::isLoggedInSilently);
        // For the run: the reader reads five stories and comments three times (11 points, and
        // the Debater badge at 6 of its next level's 10)
        JsonObject me = ProfileRun.me();
        // The expected card texts depend on these counts: with the Debater badge at 6 of 10, the
        // next-badge card reads 10 - 6 = 4 points left.
        ProfileRun.read(me, 100001, 100002, 100003, 100004, 100005);
        for (long itemId : new long[]{100001, 100002, 100003}) {
            // The last argument 0 gives a top-level comment, not a reply.
            ProfileRun.comment(me, itemId, "A fair report.", 0);
        }
        // Finishing the first activity makes the next launch build a new feed, which sees the
        // shown times written below.
        first.finish();
        // the cards, if any, that a new reader got by chance were seen a day ago
        for (int type : new int[]{InFeedItem.TYPE_NEXT_BADGE, InFeedItem.TYPE_TOTAL_POINTS}) {
            // 24 * 3_600_000 ms is one full day, so each card's last-shown time is a day old and
            // the card may be added again.
            SharedPreference.writeLong("grow_shown_" + type, System.currentTimeMillis() - 24 * 3_600_000L);
        }

        MainActivity main = (MainActivity) AppStart.launch();
        RecyclerView feed = feed(main);
        // showCard waits until the adapter holds an item of this view type and scrolls to it, so
        // the text lookup that follows finds a laid-out view.
        showCard(feed, InFeedItem.TYPE_NEXT_BADGE);
        ProfileRun.waitForText(main, "Only 4 points left to upgrade your Debater Bronze badge");
        showCard(feed, InFeedItem.TYPE_TOTAL_POINTS);
        // The TextView is kept because its grandparent is the card that is clicked below.
        TextView points = ProfileRun.waitForText(main, "11 reputation points");
        AppStart.report(main, "feed-grow-cards");

        // a card leads to the user's profile: here, with no profile yet, the create-profile path
        ((View) points.getParent().getParent()).performClick();
        // ProfileRun.next checks that the activity started from main is of this class.
        ProfileRun.next(main, CreateUserProfileActivity.class);
    }

    @Test
    public void invitePromoterProgressAndCompletedDialogWithMigration() throws Exception {
        MainActivity main = (MainActivity) AppStart.launch();
        RecyclerView feed = feed(main);
        showCard(feed, InFeedItem.TYPE_MASSIVE_INVITE_PROMOTER);
        // The action button is found inside the card that holds this text.
        TextView invite = ProfileRun.waitForText(main, "Invite 3 friends and get 30 days without ads");
        ((View) invite.getParent()).findViewById(R.id.action).performClick();
        // The share goes through a chooser, so the link is read from the wrapped intent's
        // EXTRA_TEXT. getNextStartedActivity takes started intents off the queue, so the check
        // keeps polling until the chooser arrives.
        ProfileRun.waitFor("the invite link shared", () -> {
            Intent shared = shadowOf(main).getNextStartedActivity();
            return shared != null && Intent.ACTION_CHOOSER.equals(shared.getAction())
                    && shared.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT)
                    .contains("https://www.elnovik.test/invite/");
        });
        showCard(feed, InFeedItem.TYPE_MASSIVE_INVITE_PROGRESS);
        // No friend has joined yet, so the progress card reads 0 of 3.
        ProfileRun.waitForText(main, "0 of 3 friends joined");

        // Three friends follow the link and install the app
        JsonObject status = ProfileRun.post("api/world/massive_invite_status.json", ProfileRun.me())
                .getAsJsonObject("status");
        // Three follows, to match the 3 in the promoter text; each link request must succeed
        // before the next user is made.
        for (int i = 0; i < 3; i++) {
            // The link comes from the status fetched once above, so all three friends follow the
            // same link.
            Request follow = new Request.Builder().url(status.get("inviteLink").getAsString()).build();
            try (Response response = ProfileRun.CLIENT.newCall(follow).execute()) {
                assertTrue(response.isSuccessful());
            }
            ProfileRun.otherUser("Friend " + i);
        }

        // The push of the won challenge opens the app with its dialog, which moves the
        // anonymous account to Facebook
        main.finish();
        // A message with the won-challenge collapse key and installs_obtained of 3 is fed straight
        // to the service, as if it had been delivered.
        Robolectric.setupService(FCMMessagingService.class).onMessageReceived(new RemoteMessage.Builder("push@fcm")
                .setCollapseKey("won_invite_challenge").addData("installs_obtained", "3").build());
        // The notification is looked up by the id that FCMMessagingService uses for a completed
        // challenge.
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(FCMMessagingService.TYPE_MASSIVEINVITE_CHALLENGE_COMPLETED);
        // The activity is built from the notification's saved content intent, which is the intent
        // a tap would open.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        // The dialog is found by its tag and may not be added yet when setup returns, so the test
        // polls for it.
        ProfileRun.waitFor("the completed dialog", () -> dialog(opened) != null);
        View dialog = dialog(opened).getDialog().getWindow().getDecorView();
        ProfileRun.waitFor("the subtitle", () -> ProfileRun.findText(dialog, "You brought 3 friends to ElnoVik") != null);
        // A click on the social login in the dialog moves the anonymous account, and the wait
        // below ends once the comments login is to a social network.
        dialog.findViewById(R.id.login_facebook_container).performClick();
        ProfileRun.waitFor("the migration", CommentsManager::isLoggedInToSocialNetwork);
        // The server's request log must hold the POST to the comments migrate endpoint.
        assertTrue(StandInServer.start().requests().contains("POST https://content.elnovik.test/api/world/comments_migrate.json"));
        ProfileRun.waitFor("the won status", () -> {
            // The status is stored as JSON text, so the check is a substring match.
            String json = SharedPreference.readString("mi_status", "");
            return json.contains("\"won\":true");
        });
    }

    private static RecyclerView feed(MainActivity main) throws InterruptedException {
        // The all-news tab fragment is tagged "tab_" plus its tab id.
        View feed = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_all_news).getView();
        RecyclerView recycler = feed.findViewById(R.id.recycler_view);
        // More than five items is taken to mean that the stories have loaded.
        ProfileRun.waitFor("the stories", () -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 5);
        return recycler;
    }

    /** Waits for a grow card of the kind in the feed, and scrolls to it. */
    private static void showCard(RecyclerView feed, int type) throws InterruptedException {
        // A one-element array, so the lambda can hand the found position back.
        int[] position = {-1};
        ProfileRun.waitFor("a card of kind " + type, () -> {
            // The whole adapter is scanned on each poll, so a card the feed adds later is still
            // found; the first match wins.
            for (int i = 0; i < feed.getAdapter().getItemCount(); i++) {
                if (feed.getAdapter().getItemViewType(i) == type) {
                    position[0] = i;
                    return true;
                }
            }
            return false;
        });
        // Scrolling makes the card get laid out, so the text lookups can reach it.
        feed.scrollToPosition(position[0]);
    }

    private static DialogFragment dialog(MainActivity main) {
        // Null until the dialog is shown; the waits in the test use that as their not-yet signal.
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(MassiveInviteCompletedDialog.TAG);
    }
}
