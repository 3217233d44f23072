/*
 * Drives each push message type end to end under Robolectric. A message is built from a collapse
 * key (the first argument, null for none) and key and value pairs, then handed to
 * PushHost.deliver. The posted notification is fetched by id and its title and text are checked.
 * Tapping it starts an activity whose intent extras, and whose screen text read through
 * AppStart.report, are asserted. SessionManager's startedActivities count decides whether a badge
 * message becomes a notification or a broadcast to the screen in front, so tests zero it again
 * after opening screens.
 */
package com.elnovik.push;

import static com.elnovik.push.PushHost.deliver;
import static com.elnovik.push.PushHost.message;
import static com.elnovik.push.PushHost.posted;
import static com.elnovik.push.PushHost.tap;
import static com.elnovik.push.PushHost.text;
import static com.elnovik.push.PushHost.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;

import com.elnovik.AppStart;
import com.elnovik.DetailedSoapboxActivity;
import com.elnovik.ItemViewActivity;
import com.elnovik.MainActivity;
import com.elnovik.LoginActivity;
import com.elnovik.R;
import com.elnovik.UserProfileActivity;
import com.elnovik.WonBadgeActivity;
import com.elnovik.social.CommentsManager;
import com.elnovik.fragments.MassiveInviteCompletedDialog;
import com.elnovik.grow.SessionManager;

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

import standin.StandInServer;

/** Each message type posts its notification, and its tap opens the screen it names. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PushMessagesTest {
    @Before
    public void setUp() throws Exception {
        AppSingletons.launch();
        // The user has left the app: nothing of it is on screen when the pushes arrive
        AppSingletons.set(SessionManager.class, "startedActivities", 0);
    }

    @After
    public void tearDown() throws Exception {
        AppSingletons.reset();
    }

    @Test
    public void articleMessageOpensItsStory() throws Exception {
        // With a null collapse key the type comes from the alert key alone. The item id 100003 is
        // also the id the notification is posted under, as the next line shows; summary id, image
        // and uri ride along.
        deliver(message(null, "alert", "Aid convoy reaches flooded river valley", "item_id", "100003",
                "summary_id", "5002", "imageURL", "w5002_0_640x360.jpg",
                "uri", "https://metrowire.elnovik.test/articles/100003"));

        Notification notification = posted(100003);
        // The title is the app name, and the headline goes into the body text instead.
        assertEquals("ElnoVik", title(notification).toString());
        assertEquals("Aid convoy reaches flooded river valley", text(notification).toString());
        // AppStart.report collects the text of the tapped screen, labelled push-article here, and
        // the headline must be among it.
        List<String> screen = AppStart.report(tap(notification), "push-article");
        assertTrue(screen.toString(), screen.contains("Aid convoy reaches flooded river valley"));
    }

    @Test
    public void commentMessagesOpenTheThreadOfTheComment() throws Exception {
        // Two comment messages: a reply on an article comment, and up votes on a comment of a
        // community post, told apart by comment_type.
        deliver(message(null, "comments_alert", "Agreed, the convoy was late", "author", "Maya Cohen",
                "item_id", "100003", "comment_id", "900123", "in_reply_to", "900100", "comment_type", "article"));
        deliver(message(null, "comment_voted_alert", "Sports first, always.", "upvotes", "3",
                "item_id", "7001", "comment_id", "900200", "comment_type", "post"));

        Notification reply = posted(1);
        // The reply body joins author and comment as "<author> replied: <comment>".
        assertEquals("Maya Cohen replied: Agreed, the convoy was late", text(reply).toString());
        Activity thread = tap(reply);
        assertTrue(thread instanceof ItemViewActivity);
        // The thread opens at the reply and knows the comment it answers: 900123 and 900100 arrive
        // as long extras, with -1 meaning the extra is missing.
        assertEquals(900123L, thread.getIntent().getLongExtra("bundle_comment_id", -1));
        assertEquals(900100L, thread.getIntent().getLongExtra("bundle_in_reply_to_id", -1));

        Notification votes = posted(2);
        // contains rather than equals, so text around the vote phrase does not matter; on failure
        // the whole text is printed.
        assertTrue(text(votes).toString(), text(votes).toString().contains("3 up votes on your comment: Sports first, always."));
        Activity post = tap(votes);
        // With comment_type post the tap opens the post screen rather than an article thread; item
        // 7001 is the post whose title is checked below.
        assertTrue(post instanceof DetailedSoapboxActivity);
        assertEquals(900200L, post.getIntent().getLongExtra("bundle_comment_id", -1));
        List<String> screen = AppStart.report(post, "push-comment-votes");
        assertTrue(screen.toString(), screen.contains("Where do you read the news first?"));
    }

    @Test
    public void itemTaggedMessageOpensTheTaggedStory() throws Exception {
        deliver(message(null, "item_tagged_alert", "Important", "item_id", "100003", "upvotes", "4", "tag", "Important"));

        Notification tagged = posted(3);
        // The body is a fixed sentence and does not repeat the tag itself.
        assertEquals("Someone agreed with your tag", text(tagged).toString());
        Activity story = tap(tagged);
        // The opened story is marked through bundle_ug_type as reached from an agreed tag.
        assertEquals("TAGGED-AN-ITEM", story.getIntent().getStringExtra("bundle_ug_type"));
        List<String> screen = AppStart.report(story, "push-tagged");
        assertTrue(screen.toString(), screen.contains("Aid convoy reaches flooded river valley"));
    }

    @Test
    public void badgeMessagesOpenTheBadgeOrTheProfileAndBroadcastInFront() throws Exception {
        deliver(message("badge_got_dusty", "user_badge_type", "READER", "user_badge_level", "2"));
        Notification dusty = posted(4);
        assertEquals("Your badge got dusty", title(dusty).toString());
        assertEquals("Be active again to clean it", text(dusty).toString());
        // Before logIn, tapping the dusty badge only opens MainActivity.
        assertTrue(tap(dusty) instanceof MainActivity);

        // Logging in and the later taps start activities, so startedActivities is zeroed before
        // each following badge message to have it arrive as if the app were in the background.
        logIn();
        AppSingletons.set(SessionManager.class, "startedActivities", 0);
        deliver(message("badge_got_clean", "user_badge_type", "READER", "user_badge_level", "2"));
        // All three badge messages are read under the same id 4.
        Notification clean = posted(4);
        assertEquals("Your badge is clean again", title(clean).toString());
        Activity profile = tap(clean);
        assertTrue(profile instanceof UserProfileActivity);
        List<String> screen = AppStart.report(profile, "push-badge-clean");
        // After login the clean badge opens the profile, which shows the signed-in user's display
        // name.
        assertTrue(screen.toString(), screen.contains(CommentsManager.getCurrentDisplayName()));

        AppSingletons.set(SessionManager.class, "startedActivities", 0);
        deliver(message("badge_obtained", "user_badge_type", "COMMENTER", "user_badge_level", "1"));
        Notification won = posted(4);
        assertEquals("Congratulations!", title(won).toString());
        assertEquals("You earned a new badge", text(won).toString());
        Activity badge = tap(won);
        assertTrue(badge instanceof WonBadgeActivity);
        screen = AppStart.report(badge, "push-badge-won");
        // Badge type COMMENTER at level 1 is rendered by its display name and level, as the
        // asserted sentence shows.
        assertTrue(screen.toString(), screen.contains("You earned the Debater Bronze badge"));

        // The won badge is on screen: the next badge message is a broadcast, not a notification
        PushHost.notifications().cancelAll();
        // Notifications are cancelled and recorded broadcasts cleared, so an empty posted list and
        // broadcast index 0 refer only to the next delivery.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        deliver(message("badge_obtained", "user_badge_type", "READER", "user_badge_level", "2"));
        assertEquals(0, posted().size());
        // The won badge screen was started and the count was not zeroed, so the message goes out
        // as an EVENT_WON_BADGE broadcast with type and level as extras.
        Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("EVENT_WON_BADGE", broadcast.getAction());
        assertEquals("READER", broadcast.getStringExtra("badgeType"));
        assertEquals(2, broadcast.getIntExtra("badgeLevel", 0));
        // which the screen in front catches: the won badge opens, a dusty one is told
        Intent opened = shadowOf(badge).getNextStartedActivity();
        // The badge screen in front receives the broadcast and starts another WonBadgeActivity for
        // level 2.
        assertEquals(WonBadgeActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(2, opened.getIntExtra("badgeLevel", 0));
        deliver(message("badge_got_dusty", "user_badge_type", "READER", "user_badge_level", "2"));
        // A dusty badge while the app is in front becomes a toast joining title and body with a
        // newline, not a notification.
        assertEquals("Your badge got dusty\nBe active again to clean it", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Ticks the checkbox and clicks the login container, then idles the main looper and sleeps 25
     * ms per round. It stops after 200 rounds, about five seconds, or as soon as CommentsManager
     * reports a login.
     */
    private static void logIn() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((CompoundButton) login.findViewById(R.id.checkbox)).setChecked(true);
        login.findViewById(R.id.login_facebook_container).performClick();
        for (int i = 0; i < 200 && !CommentsManager.isLoggedIn(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Fails here if the wait ran out without a login.
        assertTrue(CommentsManager.isLoggedIn());
    }

    @Test
    public void inviteMessagesOpenTheMainScreenWithTheChallenge() throws Exception {
        // The installs count goes into the body: installs_obtained 2 gives "2 friends installed
        // ElnoVik".
        deliver(message("invitee_has_installed", "installs_obtained", "2"));
        Notification installed = posted(5);
        assertEquals("2 friends installed ElnoVik", text(installed).toString());

        deliver(message("won_invite_challenge", "installs_obtained", "3"));
        Notification won = posted(6);
        assertEquals("You completed the invite challenge!", text(won).toString());
        // Settling before taking the count makes requests caused by the delivery part of the
        // baseline, so only requests caused by the tap can raise it.
        AppSingletons.settle();
        int fetched = count("POST https://content.elnovik.test/api/world/massive_invite_status.json");
        Activity main = tap(won);
        assertTrue(main instanceof MainActivity);
        // The tap opens MainActivity with the invite completion dialog present under its tag.
        assertNotNull(((MainActivity) main).getSupportFragmentManager().findFragmentByTag(MassiveInviteCompletedDialog.TAG));
        // The challenge's status is fetched again
        assertTrue(count("POST https://content.elnovik.test/api/world/massive_invite_status.json") > fetched);
    }

    /**
     * Counts recorded requests equal to the given "METHOD URL" string exactly; another method or
     * host for the same path is not counted.
     */
    private static int count(String request) {
        int n = 0;
        for (String seen : StandInServer.start().requests()) {
            n += seen.equals(request) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void communityMessagesOpenTheirPostOrPoll() throws Exception {
        // Each community type needs its collapse key and the id of its post or poll; vote and
        // comment counts go into the body.
        deliver(message("post_vote", "post_vote", "Where do you read the news first?", "post_id", "7001", "upvotes", "5"));
        deliver(message("poll_vote", "poll_vote", "Who wins the cup final?", "poll_id", "7005", "total_votes", "4"));
        deliver(message("poll_closed", "poll_closed", "Should the city keep the old theatre?", "poll_id", "7004"));
        deliver(message("post_commented", "post_commented", "Night buses: which routes are missing?", "post_id", "7002", "comment_count", "2"));

        // Post vote, poll vote, poll closed and post commented are read under ids 7, 8, 9 and 10,
        // compared after strip.
        assertEquals("Your post got 5 up votes", strip(text(posted(7))));
        assertEquals("Your poll got 4 votes", strip(text(posted(8))));
        assertEquals("Your poll has closed. See the results.", strip(text(posted(9))));
        assertEquals("Your post got 2 comments", strip(text(posted(10))));
        // The closed poll and the voted post open screens showing their own titles, poll 7004 and
        // post 7001.
        List<String> screen = AppStart.report(tap(posted(9)), "push-poll-closed");
        assertTrue(screen.toString(), screen.contains("Should the city keep the old theatre?"));
        screen = AppStart.report(tap(posted(7)), "push-post-voted");
        assertTrue(screen.toString(), screen.contains("Where do you read the news first?"));
    }

    /**
     * Removes the Unicode direction marks U+200E and U+200F and the embedding and override
     * characters U+202A to U+202E. This way only the visible text is compared, however the
     * notification text is wrapped for direction.
     */
    private static String strip(CharSequence text) {
        return text.toString().replaceAll("[\\u200e\\u200f\\u202a-\\u202e]", "");
    }
}
