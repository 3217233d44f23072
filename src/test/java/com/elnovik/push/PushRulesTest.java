/*
 * Checks the rules push handling keeps: how a message's type is chosen from its alert keys and
 * collapse key, and which SharedPreference switches silence which types. It also checks what the
 * tap intents and pending intents of posted notifications carry. Every test delivers messages
 * through PushHost, then counts what was posted or inspects the intents tapIntents returns for a
 * notification.
 */
package com.elnovik.push;

import static com.elnovik.push.PushHost.deliver;
import static com.elnovik.push.PushHost.message;
import static com.elnovik.push.PushHost.posted;
import static com.elnovik.push.PushHost.tapIntents;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;

import com.elnovik.DetailedSoapboxActivity;
import com.elnovik.ItemViewActivity;
import com.elnovik.MainActivity;
import com.elnovik.utilities.SharedPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The rules the push messages rest on: type, preference gates, the intents, their pending intents. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushRulesTest {
    @Before
    public void setUp() throws Exception {
        // Reset before as well as after, since these tests do not launch the app and must start
        // from no earlier state.
        AppSingletons.reset();
    }

    @After
    public void tearDown() throws Exception {
        AppSingletons.reset();
    }

    @Test
    public void typeComesFromTheAlertKeysFirstThenTheCollapseKey() throws Exception {
        // An alert makes an article message, whatever else the message holds
        deliver(message("post_vote", "alert", "Aid convoy reaches flooded river valley", "item_id", "100003",
                "comments_alert", "Agreed", "author", "Maya Cohen", "post_vote", "Where do you read the news first?", "post_id", "7001"));
        // Only one notification, though the message also holds comment and post keys; it is found
        // under the item id 100003.
        assertEquals(1, posted().size());
        posted(100003);

        // A community type travels only in the collapse key: the same data under no key shows nothing
        deliver(message(null, "post_vote", "Where do you read the news first?", "post_id", "7001", "upvotes", "5"));
        // Unknown keys, and the attribution SDK's silent uninstall check, show nothing either
        deliver(message("user_followed_me", "networkName", "Facebook", "userName", "fb-100201", "displayName", "Maya Cohen"));
        deliver(message(null, "alert", "Silent", "item_id", "100004", "airbridge-uninstall-tracking", "true"));
        // A message its type cannot show (no post id, no installs) is dropped
        deliver(message("post_vote", "post_vote", "Where do you read the news first?"));
        deliver(message("invitee_has_installed", "installs_obtained", "0"));
        // Still one notification: the five messages above all post nothing. They are post_vote
        // data without a collapse key, the unknown collapse key, the uninstall check, the post
        // vote without post id and the invite with zero installs.
        assertEquals(1, posted().size());

        deliver(message("post_vote", "post_vote", "Where do you read the news first?", "post_id", "7001", "upvotes", "5"));
        assertEquals(2, posted().size());
        // The same post vote with its collapse key and post id does post, under id 7.
        posted(7);
    }

    @Test
    public void preferencesSilenceTheirMessages() throws Exception {
        // With notificationsEnabled false, all seven article, comment vote, tag and community
        // messages below post nothing.
        SharedPreference.writeBoolean("notificationsEnabled", false);
        deliver(message(null, "alert", "Aid convoy reaches flooded river valley", "item_id", "100003"));
        deliver(message(null, "comment_voted_alert", "Sports first, always.", "upvotes", "3", "item_id", "7001", "comment_type", "post"));
        deliver(message(null, "item_tagged_alert", "Important", "item_id", "100003"));
        deliver(message("post_vote", "post_vote", "Where do you read the news first?", "post_id", "7001"));
        deliver(message("poll_vote", "poll_vote", "Who wins the cup final?", "poll_id", "7005"));
        deliver(message("poll_closed", "poll_closed", "Should the city keep the old theatre?", "poll_id", "7004"));
        deliver(message("post_commented", "post_commented", "Night buses: which routes are missing?", "post_id", "7002"));
        assertEquals(0, posted().size());

        // Replies have their own switch; invites none
        deliver(message(null, "comments_alert", "Agreed", "author", "Maya Cohen", "item_id", "100003"));
        deliver(message("invitee_has_installed", "installs_obtained", "1"));
        // The reply and the invite still post, so neither is gated by notificationsEnabled.
        assertEquals(2, posted().size());
        // Vibration is on by default: the DEFAULT_VIBRATE bit is set on the reply, id 1.
        assertEquals(Notification.DEFAULT_VIBRATE, posted(1).defaults & Notification.DEFAULT_VIBRATE);

        PushHost.notifications().cancelAll();
        // Turning comments_reply_not off silences replies as well.
        SharedPreference.writeBoolean("comments_reply_not", false);
        deliver(message(null, "comments_alert", "Agreed", "author", "Maya Cohen", "item_id", "100003"));
        // Badges need the profile, which comes with comments
        SharedPreference.writeBoolean("comments_ena", false);
        deliver(message("badge_obtained", "user_badge_type", "READER", "user_badge_level", "1"));
        // Neither the reply nor the badge posted, so the list is empty again.
        assertEquals(0, posted().size());

        SharedPreference.writeBoolean("comments_ena", true);
        SharedPreference.writeBoolean("notificationsVibrateEnabled", false);
        // The badge posts once comments_ena is back on, even though notificationsEnabled is still
        // false from above.
        deliver(message("badge_obtained", "user_badge_type", "READER", "user_badge_level", "1"));
        // With notificationsVibrateEnabled false, the badge notification under id 4 has its
        // DEFAULT_VIBRATE bit clear.
        assertEquals(0, posted(4).defaults & Notification.DEFAULT_VIBRATE);
    }

    @Test
    public void eachTapOpensItsScreenAboveTheMainScreen() throws Exception {
        deliver(message(null, "alert", "Aid convoy reaches flooded river valley", "item_id", "100003", "summary_id", "5002"));
        deliver(message(null, "comments_alert", "Agreed", "author", "Maya Cohen", "item_id", "7005",
                "comment_id", "900300", "in_reply_to", "900299", "comment_type", "poll"));
        deliver(message("won_invite_challenge", "installs_obtained", "3"));

        // An article tap starts two intents: MainActivity with FLAG_ACTIVITY_CLEAR_TOP below, and
        // ItemViewActivity on top.
        Intent[] article = tapIntents(posted(100003));
        assertEquals(2, article.length);
        assertEquals(MainActivity.class.getName(), article[0].getComponent().getClassName());
        assertTrue((article[0].getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(ItemViewActivity.class.getName(), article[1].getComponent().getClassName());
        // The story intent carries the notification action and a from_notification flag. It also
        // holds item id 100003 both as a long and as the first element of a long array, plus
        // summary id 5002 as summaryID.
        assertEquals("com.elnovik.notification", article[1].getAction());
        assertTrue(article[1].getBooleanExtra("from_notification", false));
        assertEquals(100003L, article[1].getLongExtra("bundle_rel_item_id", -1));
        assertEquals(100003L, article[1].getLongArrayExtra("bundle_key_id")[0]);
        assertEquals(5002L, article[1].getLongExtra("summaryID", -1));

        Intent[] reply = tapIntents(posted(1));
        assertEquals(DetailedSoapboxActivity.class.getName(), reply[1].getComponent().getClassName());
        // A reply on a poll comment opens DetailedSoapboxActivity with entry type 0 and poll id
        // 7005 as itemID, not ItemViewActivity.
        assertEquals(0, reply[1].getIntExtra("bundle_sp_entry_type", -1));
        assertEquals(7005L, reply[1].getLongExtra("itemID", -1));
        assertEquals(900300L, reply[1].getLongExtra("bundle_comment_id", -1));
        assertEquals("GOT-REPLIES-ON-COMMENT", reply[1].getStringExtra("bundle_ug_type"));

        // The main screen is the invite message's own screen: nothing goes below it
        Intent[] invite = tapIntents(posted(6));
        assertEquals(1, invite.length);
        assertEquals(MainActivity.class.getName(), invite[0].getComponent().getClassName());
        // The invite intent carries type 6, the installs count 3 and the collapse key the message
        // was delivered with.
        assertEquals(6, invite[0].getIntExtra("type", -1));
        assertEquals(3, invite[0].getIntExtra("installs_obtained", -1));
        assertEquals("won_invite_challenge", invite[0].getStringExtra("collapse_key"));
    }

    @Test
    public void distinctPostsGetDistinctPendingIntents() throws Exception {
        deliver(message("post_vote", "post_vote", "Where do you read the news first?", "post_id", "7001", "upvotes", "5"));
        deliver(message("poll_closed", "poll_closed", "Should the city keep the old theatre?", "poll_id", "7004"));
        deliver(message("post_commented", "post_commented", "Night buses: which routes are missing?", "post_id", "7002", "comment_count", "2"));

        Notification voted = posted(7);
        Notification closed = posted(9);
        Notification commented = posted(10);
        assertNotEquals(voted.contentIntent, closed.contentIntent);
        assertNotEquals(closed.contentIntent, commented.contentIntent);
        // itemID holds the post or poll id of each message: 7001, 7004 and 7002.
        assertEquals(7001L, tapIntents(voted)[1].getLongExtra("itemID", -1));
        assertEquals(7004L, tapIntents(closed)[1].getLongExtra("itemID", -1));
        assertEquals(7002L, tapIntents(commented)[1].getLongExtra("itemID", -1));
    }
}
