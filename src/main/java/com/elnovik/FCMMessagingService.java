/*
 * Turns incoming Firebase Cloud Messaging pushes into Android notifications or, for badges while
 * the app is in front, in-app broadcasts. onMessageReceived copies the message's collapse key into
 * the data map, logs an analytics event, classifies the payload with getNotificationType and hands
 * it to one generate method per type. Each generator checks a preference or required fields,
 * parses ids and times with tolerant helpers, builds the Intent to open, and calls the
 * getNotification overload chain, which ends in getBuilder wrapping intents as PendingIntents and
 * adding style and actions. Everything posts on CHANNEL_ID, which createNotificationChannel
 * registers on Android O and later. onNewToken passes refreshed push tokens to Airbridge and a
 * registration task.
 */
package com.elnovik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.text.BidiFormatter;

import co.ab180.airbridge.Airbridge;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.grow.SessionManager;
import com.elnovik.model.SoapboxEntry;
import com.elnovik.share.ShareLogic;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.RegisterNotificationIdTaskV7;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.TopCrop;

import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * The Firebase messaging library calls onMessageReceived for each push and onNewToken when the
 * token changes; every other method here is private or static and exists to serve those two entry
 * points or channel setup.
 */
public class FCMMessagingService extends FirebaseMessagingService {

    /**
     * Log tag shared by every LogUtils call in this class.
     */
    public static final String TAG = "GcmIntentService";
    /**
     * Type codes returned by getNotificationType and tested by the dispatch chain in
     * onMessageReceived. Except for articles, which use the item id, the code of a type is also
     * the id given to NotificationManager.notify, so a newer notification of that type replaces
     * the one still shown.
     */
    public static final int TYPE_ARTICLE = 0;
    // Type for comment reply notification
    public static final int TYPE_COMMENT_REPLY = 1;
    // Type for comment voted notification
    public static final int TYPE_COMMENT_VOTES = 2;
    /**
     * Chosen when the data map has a non-empty item_tagged_alert value.
     */
    public static final int TYPE_POPULAR_TAG = 3;
    // Type for badge won notification
    public static final int TYPE_BADGE = 4;
    /**
     * Chosen by collapse key invitee_has_installed; also sent to MainActivity as the type extra.
     */
    public static final int TYPE_MASSIVEINVITE_FRIEND_INSTALLED = 5;
    /**
     * Chosen by collapse key won_invite_challenge; the same generator as the friend-installed type
     * handles it.
     */
    public static final int TYPE_MASSIVEINVITE_CHALLENGE_COMPLETED = 6;
    /**
     * Chosen by collapse key post_vote; the post title is read from a data entry of that same
     * name.
     */
    public static final int TYPE_POST_UPVOTED = 7;
    // Type for user poll option voted notification
    public static final int TYPE_POLL_OPTION_VOTED = 8;
    //Type for poll closed notification
    public static final int TYPE_POLL_CLOSED = 9;
    //Type for post commented notification
    public static final int TYPE_POST_COMMENTED = 10;
    /**
     * Read by both getBuilder and createNotificationChannel; the two must agree, or notifications
     * post to a channel that was never created.
     */
    private static final String CHANNEL_ID = "channel_main";
    /**
     * Returned when no rule in getNotificationType matches; onMessageReceived then only logs and
     * shows nothing.
     */
    private static int TYPE_UNKNOWN = -1;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Lets the base service run its own handling before this class reads the payload.
        super.onMessageReceived(message);
        // The type travels in the message's own collapse key, which the data map never holds.
        if (message.getCollapseKey() != null) {
            message.getData().put("collapse_key", message.getCollapseKey());
        }
        // A message with an empty data map is dropped without any logging; a message that had a
        // collapse key always passes this test because the line above put one entry in.
        if (message.getData().size() > 0) {
            LogUtils.LOGD(TAG, "Message data payload: " + message.getData());
            try {
                // Logged before the Airbridge check and before the type is known, so
                // uninstall-tracking pushes and unknown types are counted too; the parameter is
                // null when no collapse key arrived.
                AnalyticsManager.logOutOfSession(
                        "Push notification received",
                        EventParameter.from(
                                "collapse_key",
                                message.getData().get("collapse_key")
                        )
                );
                // getNotificationType only reads the map, so computing it before the Airbridge
                // check has no side effect on those skipped messages.
                int notificationType = getNotificationType(message.getData());
                // We don't want to display Airbridge uninstall messages, just log a message
                if (message.getData().containsKey("airbridge-uninstall-tracking")) {
                    LogUtils.LOGD(TAG, "Received silent push notification for uninstall tracking. Ignoring notification display.");
                    return;
                }

                // Each branch must match a value getNotificationType can return; a new type needs
                // both a rule there and a branch here, or it falls through to the unknown log.
                if(notificationType == TYPE_ARTICLE) {
                    generateArticleNotification(message);
                } else if (notificationType == TYPE_COMMENT_REPLY) {
                    generateCommentReplyNotification(message);
                } else if(notificationType == TYPE_COMMENT_VOTES) {
                    generateCommentVotedNotification(message);
                } else if (notificationType == TYPE_POPULAR_TAG) {
                    generateItemTaggedNotification(message);
                } else if (notificationType == TYPE_BADGE) {
                    generateBadgeNotification(message);
                } else if (notificationType == TYPE_MASSIVEINVITE_FRIEND_INSTALLED) {
                    // Both invite types share one generator, which receives the type to pick its
                    // text and its notify id.
                    generateMassiveInviteNotification(message, notificationType);
                } else if (notificationType == TYPE_MASSIVEINVITE_CHALLENGE_COMPLETED) {
                    generateMassiveInviteNotification(message, notificationType);
                } else if (notificationType == TYPE_POST_UPVOTED) {
                    generatePostVotedNotification(message);
                }  else if (notificationType == TYPE_POLL_OPTION_VOTED) {
                    generatePollOptionVotedNotification(message);
                } else if (notificationType == TYPE_POLL_CLOSED) {
                    generatePollClosedNotification(message);
                } else if (notificationType == TYPE_POST_COMMENTED) {
                    generatePostCommentedNotification(message);
                } else {
                    LogUtils.LOGI(TAG, "Unknown notification type");
                }
            } catch (Exception e) {
                // Any exception from a generator, such as a failed image load path, a missing
                // resource or a builder error, is caught here, so one bad payload drops only that
                // notification and the service keeps running.
                LogUtils.LOGI(TAG, "Error generating notification");
                e.printStackTrace();
            }
        }
    }

    /**
     * Rules run top to bottom and the first match wins, so order sets priority. For example, a
     * payload with alert "Hello" and collapse_key post_vote returns TYPE_ARTICLE, and one with
     * comments_alert and collapse_key poll_vote returns TYPE_COMMENT_REPLY.
     */
    private int getNotificationType(Map<String, String> data) {
        // Article when at least one of alert and personal_alert is non-empty; only when both are
        // null or empty does the check move on.
        if(!(TextUtils.isEmpty(data.get("alert")) && TextUtils.isEmpty(data.get("personal_alert")))) {
            return TYPE_ARTICLE;
        }
        if (!TextUtils.isEmpty(data.get("comments_alert"))) {
            return TYPE_COMMENT_REPLY;
        }
        if (!TextUtils.isEmpty(data.get("comment_voted_alert"))) {
            return TYPE_COMMENT_VOTES;
        }
        if (!TextUtils.isEmpty(data.get("item_tagged_alert"))) {
            return TYPE_POPULAR_TAG;
        }
        // Badge keys are tested before the plain collapse-key rules; the keys differ, so this
        // order changes no result today.
        if (isBadgeNotification(data)) {
            return TYPE_BADGE;
        }
        // The literal goes on the left so a missing collapse_key, which is null, just fails the
        // test.
        if ("invitee_has_installed".equals(data.get("collapse_key"))) {
            return TYPE_MASSIVEINVITE_FRIEND_INSTALLED;
        }
        if ("won_invite_challenge".equals(data.get("collapse_key"))) {
            return TYPE_MASSIVEINVITE_CHALLENGE_COMPLETED;
        }
        if ("post_vote".equals(data.get("collapse_key"))) {
            return TYPE_POST_UPVOTED;
        }
        if ("poll_vote".equals(data.get("collapse_key"))) {
            return TYPE_POLL_OPTION_VOTED;
        }
        if ("poll_closed".equals(data.get("collapse_key"))) {
            return TYPE_POLL_CLOSED;
        }
        if ("post_commented".equals(data.get("collapse_key"))) {
            return  TYPE_POST_COMMENTED;
        }
        return TYPE_UNKNOWN;
    }

    /**
     * Builds the invite notification that opens MainActivity, with the install count and type as
     * extras for that screen.
     */
    private void generateMassiveInviteNotification(RemoteMessage message, int type) {
        Map<String, String> data = message.getData();
        // A missing, unparsable or zero time all become 0 and are replaced by the current time.
        long time = getNotificationLong("time", data, 0L);
        if (time == 0L) {
            time = System.currentTimeMillis();
        }
        // A missing or non-numeric count also yields 0, so such messages are skipped along with
        // negative counts.
        int installsObtained = getNotificationInt("installs_obtained", data, 0);
        if (installsObtained <= 0) {
            LogUtils.LOGI(TAG, "Number of installations has to be positive, skipping notification");
            return;
        }
        String msg;
        // A completed challenge shows a fixed string and logs the install count; a friend install
        // formats the count and the app name into its string, e.g. 3 installs gives a text built
        // from 3 and the app name.
        if (type == TYPE_MASSIVEINVITE_CHALLENGE_COMPLETED) {
            msg = getString(R.string.notification_massive_invite_complete);
            AnalyticsManager.logOutOfSession(
                    "User Won Challenge",
                    EventParameter.from("Installs obtained", installsObtained)
            );
        } else {
            msg = getString(R.string.notification_massive_invite_friend_installed, installsObtained, getString(R.string.app_name));
        }
        // Because the target is MainActivity, getNotification adds no extra back-stack intent for
        // this notification.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra("from_notification", true);
        notificationIntent.putExtra("installs_obtained", installsObtained);
        notificationIntent.putExtra("type", type);
        Notification notification = getNotification(data, notificationIntent, msg, time);
        // Id is the type, 5 or 6, so each invite kind keeps at most one notification.
        getNotificationManager().notify(type, notification);
    }

    // Handle Article Notification.
    private void generateArticleNotification(RemoteMessage message) {
        // Shows an article push, with a big picture and share and read-later actions when its
        // image loads.
        Map<String, String> data = message.getData();
        // The general notificationsEnabled preference defaults to true, so a user who never set it
        // still gets articles.
        if (!SharedPreference.readBoolean("notificationsEnabled", true)) {
            return;
        }
        String title;
        // alert wins over personal_alert, the same precedence getNotificationType used to pick
        // this type.
        String text = message.getData().get("alert");
        if (TextUtils.isEmpty(text)) {
            text = message.getData().get("personal_alert");
        }
        LogUtils.LOGI(TAG, "Received Notification Message : " + text);

        // Missing or non-numeric ids become 0 and are still passed to the opened screen.
        long time = getNotificationLong("time", data, 0L);
        long summaryId = getNotificationLong("summary_id", data, 0L);
        long itemId = getNotificationLong("item_id", data, 0L);
        String imageUrl = data.get("imageURL");
        if (time == 0L) {
            time = System.currentTimeMillis();
        }
        LogUtils.LOGI(TAG, "at " + time + " summaryID = " + summaryId + " itemID = " + itemId);
        Intent notificationIntent = new Intent(this, ItemViewActivity.class);
        notificationIntent.putExtra("NOTIFICATION", text);
        notificationIntent.putExtra("summaryID", summaryId);
        notificationIntent.putExtra("itemID", itemId);
        notificationIntent.putExtra("from_notification", true);
        // The item id goes in a one-element array under bundle_key_id and as a plain long under
        // bundle_rel_item_id.
        notificationIntent.putExtra("bundle_key_id", new long[] {itemId});
        notificationIntent.putExtra("bundle_rel_item_id", itemId);
        boolean hasPicture = !TextUtils.isEmpty(imageUrl);
        Bitmap bitmap, bigNotificationBitmap = null;
        // The large icon is always the app logo and the title the app name; the loaded image is
        // used only as the big picture.
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
        title = getString(R.string.app_name);
        if (hasPicture) {
            // ImageLoader.getImageUrl turns the imageURL value into the address Glide loads.
            String url = ImageLoader.getImageUrl(imageUrl);
            try {
                // get() blocks this thread until Glide has decoded the bitmap at its original size
                // and applied TopCrop; the result is the big picture for the expanded view.
                bigNotificationBitmap = Glide.with(this.getApplicationContext())
                        .load(url)
                        .asBitmap()
                        .transform(new TopCrop(this))
                        .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                        .get();
            } catch (InterruptedException | ExecutionException e) {
                // With hasPicture false the builder falls back to BigTextStyle and adds neither
                // the share nor the read-later action.
                e.printStackTrace();
                // Failed to load image, show default notification
                hasPicture = false;
            }
        }
        // Calls the full overload directly, since only articles pass a big picture and the
        // hasPicture flag.
        Notification notification = getNotification(data,
                notificationIntent,
                title,
                text,
                time,
                R.drawable.ic_notification_small,
                bitmap,
                bigNotificationBitmap,
                hasPicture);
        // The id is the item id cast to int, which keeps its low 32 bits: 4294967297 becomes 1. A
        // second push for the same item replaces the first, and all articles without an item id
        // share id 0.
        getNotificationManager().notify((int) itemId, notification);
    }

    /**
     * Shows a reply to the user's comment, opening either the post or poll screen or the item
     * screen at that comment.
     */
    private void generateCommentReplyNotification(RemoteMessage notification) {
        Map<String, String> data = notification.getData();
        // Replies have their own preference, comments_reply_not, checked instead of
        // notificationsEnabled.
        if (!SharedPreference.readBoolean("comments_reply_not", true)) {
            return;
        }
        long itemId = getNotificationLong("item_id", data, 0L);
        long commentId = getNotificationLong("comment_id", data, 0L);
        long inReplyToId = getNotificationLong("in_reply_to", data, 0L);
        String commentType = data.get("comment_type");
        String displayName = data.get("author");
        String mentionedMessage = data.get("comments_alert");

        // The text is built from both the author and the alert, so either being empty skips the
        // notification.
        if (TextUtils.isEmpty(mentionedMessage) || TextUtils.isEmpty(displayName)) {
            LogUtils.LOGW(TAG, "Cant display comment reply notification");
            return;
        }

        long time = getNotificationLong("time", data, 0L);
        if (time == 0L) {
            time = System.currentTimeMillis();
        }

        Intent notificationIntent;
        // Only comment types post and poll open DetailedSoapboxActivity with the matching entry
        // type; any other value, null included, opens ItemViewActivity.
        if ("post".equals(commentType) || "poll".equals(commentType)) {
            notificationIntent = new Intent(this, DetailedSoapboxActivity.class);
            int postType = "post".equals(commentType)
                    ? SoapboxEntry.TYPE_POST : SoapboxEntry.TYPE_POLL;
            notificationIntent.putExtra("bundle_sp_entry_type", postType);
            notificationIntent.putExtra("itemID", itemId);
        } else {
            notificationIntent = new Intent(this, ItemViewActivity.class);
            notificationIntent.putExtra("bundle_key_id", new long[] {itemId});
            notificationIntent.putExtra("bundle_rel_item_id", itemId);
        }
        // The extras from here on are set for both targets, so the opened screen can find the
        // comment and the reply it answers.
        notificationIntent.putExtra("itemID", itemId);
        notificationIntent.putExtra("bundle_in_reply_to_id", inReplyToId);
        notificationIntent.putExtra("bundle_comment_id", commentId);
        notificationIntent.putExtra("bundle_ug_type", "GOT-REPLIES-ON-COMMENT");
        notificationIntent.putExtra("bundle_time", time);

        // The string resource is formatted with the author and the alert text, in that order.
        Notification generatedNotification = getNotification(data, notificationIntent,
                      getResources().getString(R.string.comment_reply_notification, displayName, mentionedMessage), time);
        // Id TYPE_COMMENT_REPLY, so a newer reply replaces the one shown.
        getNotificationManager().notify(TYPE_COMMENT_REPLY, generatedNotification);

    }

    /**
     * True only for the three badge collapse keys; a null key fails the emptiness test first.
     */
    private boolean isBadgeNotification(Map<String, String> notInfo) {
        String collapseKey = notInfo.get("collapse_key");
        return !TextUtils.isEmpty(collapseKey)
                && ("badge_obtained".equals(collapseKey)
                || "badge_got_dusty".equals(collapseKey)
                || "badge_got_clean".equals(collapseKey));
    }

    /**
     * Handles badge won, dusty and cleaned messages, either as an in-app broadcast or a system
     * notification.
     */
    private void generateBadgeNotification(RemoteMessage notification) {
        Map<String, String> data = notification.getData();
        // Badge messages are dropped entirely when UserProfileManager reports no support.
        if (!UserProfileManager.isSupported()) {
            LogUtils.LOGI(TAG, "User profile not supported, skipping notification");
            return;
        }
        String badgeType = data.get("user_badge_type");
        int badgeLevel = getNotificationInt("user_badge_level", data, 0);
        // Levels 1 to 3 are accepted; a missing or non-numeric level parses to 0 and is rejected
        // with an empty badge type.
        if (TextUtils.isEmpty(badgeType) || badgeLevel < 1 || badgeLevel > 3) {
            LogUtils.LOGI(TAG, "Could not generate badge won notification");
            return;
        }
        String eventName = getEventName(data);
        // While the app is in front nothing is posted to the tray; a broadcast whose action is the
        // event name carries the badge type and level.
        if (SessionManager.isAppOnForeground()) {
            // In foreground, sending regular broadcast for the activity to catch
            Intent broadcastIntent = new Intent(eventName);
            broadcastIntent.putExtra("badgeType", badgeType);
            broadcastIntent.putExtra("badgeLevel", badgeLevel);
            // setPackage limits delivery to receivers inside this app.
            sendBroadcast(broadcastIntent.setPackage(getPackageName()));
        } else {
            // In the background the same data becomes a system notification instead.
            showBadgeNotification(data, eventName, badgeType, badgeLevel);
        }
    }

    /**
     * Chooses the screen in three steps where later ones win: MainActivity by default, the user's
     * profile when logged in, and WonBadgeActivity for a won badge whether or not the user is
     * logged in.
     */
    private void showBadgeNotification(Map<String, String> data, String eventName, String badgeType, int badgeLevel) {
        NotificationManager notificationManager = getNotificationManager();
        String notificationMsg;
        String title;
        // Showing push notification with activity intent
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // if user's logged in, open the user's profile
        if (CommentsManager.isLoggedIn()) {
            notificationIntent = new Intent(this, UserProfileActivity.class);
            notificationIntent.putExtra("bundle_display_name", CommentsManager.getCurrentDisplayName());
            notificationIntent.putExtra("bundle_username", CommentsManager.getUserName());
            notificationIntent.putExtra("bundle_network_name", CommentsManager.getNetworkName());
            notificationIntent.putExtra("bundle_server_key", CommentsManager.getServerKey());
        }
        // eventName comes from getEventName, so it is one of the three event strings.
        if (eventName.equals("EVENT_WON_BADGE")) {
            notificationIntent = new Intent(this, WonBadgeActivity.class);
            notificationIntent.putExtra("badgeType", badgeType);
            notificationIntent.putExtra("badgeLevel", badgeLevel);
            title = getString(R.string.congratulations);
            // Level 1 is a new badge; levels 2 and 3 count as an upgrade.
            notificationMsg = badgeLevel == 1 ?
                    getString(R.string.notification_new_badge) :
                    getString(R.string.notification_badge_upgrade);
        } else if (eventName.equals("EVENT_DUSTY_BADGE")) {
            title = getString(R.string.notification_badge_dusty_title);
            notificationMsg = getString(R.string.notification_badge_dusty_desc);
        } else {
            // A cleaned badge shows only a title; the message text is empty.
            title = getString(R.string.notification_badge_cleaned);
            notificationMsg = "";
        }
        // The time is the moment of display, not any time in the payload, and the large icon is an
        // empty badge image.
        Notification notification = getNotification(data,
                notificationIntent,
                title,
                notificationMsg,
                System.currentTimeMillis(),
                R.drawable.ic_notification_small,
                BitmapFactory.decodeResource(getResources(), R.drawable.ic_empty_badge));
        // Id TYPE_BADGE, so every badge event shares one notification slot.
        notificationManager.notify(TYPE_BADGE, notification);
    }

    /**
     * Maps the collapse key to an event name; any key other than the first two gives
     * EVENT_CLEAN_AGAIN_BADGE, which after isBadgeNotification means badge_got_clean.
     */
    private String getEventName(Map<String, String> data) {
        String collapseKey = data.get("collapse_key");
        if ("badge_obtained".equals(collapseKey)) {
            return "EVENT_WON_BADGE";
        } else if ("badge_got_dusty".equals(collapseKey)) {
            return "EVENT_DUSTY_BADGE";
        } else {
            return "EVENT_CLEAN_AGAIN_BADGE";
        }
    }

    /**
     * Shows a notification for a tagged item that opens ItemViewActivity with the tagged-item
     * extras.
     */
    private void generateItemTaggedNotification(RemoteMessage notification) {
        Map<String, String> data = notification.getData();
        if (!SharedPreference.readBoolean("notificationsEnabled", true)) {
            return;
        }
        String itemTagged = data.get("item_tagged_alert");
        // Missing or zero time falls back to now, as in the other generators.
        long time = getNotificationLong("time", data, 0L);
        if (time == 0L) {
            time = System.currentTimeMillis();
        }

        long itemId = getNotificationLong("item_id", data, 0L);

        Intent notificationIntent = new Intent(this, ItemViewActivity.class);
        notificationIntent.putExtra("itemID", itemId);
        notificationIntent.putExtra("bundle_key_id", new long[] {itemId});
        notificationIntent.putExtra("bundle_rel_item_id", itemId);
        notificationIntent.putExtra("bundle_ug_type", "TAGGED-AN-ITEM");
        notificationIntent.putExtra("bundle_time", time);

        // The text is a fixed resource string with the app name as title.
        Notification generatedNotification = getNotification(data, notificationIntent,
                getResources().getString(R.string.item_tagged_notification), time);
        // Id TYPE_POPULAR_TAG, one slot shared by all tagged items.
        getNotificationManager().notify(TYPE_POPULAR_TAG, generatedNotification);
    }

    /**
     * Shows the vote count a comment got, opening the post, poll or item where it was written.
     */
    private void generateCommentVotedNotification(RemoteMessage notification) {
        Map<String, String> data = notification.getData();
        if (!SharedPreference.readBoolean("notificationsEnabled", true)) {
            return;
        }

        String mentionedMessage = data.get("comment_voted_alert");
        // Without the alert text there is nothing to quote, so nothing is shown.
        if (TextUtils.isEmpty(mentionedMessage)) {
            LogUtils.LOGW(TAG, "Cant display comment votes notification");
            return;
        }
        long time = getNotificationLong("time", data, 0L);
        if (time == 0L) {
            time = System.currentTimeMillis();
        }

        long itemId = getNotificationLong("item_id", data, 0L);
        long commentId = getNotificationLong("comment_id", data, 0L);
        // A missing upvotes value formats as 0 in the message.
        int upvotes = getNotificationInt("upvotes", data, 0);
        String commentType = data.get("comment_type");

        Intent notificationIntent;
        // Same target rule as replies: post and poll go to DetailedSoapboxActivity, every other
        // comment type to ItemViewActivity.
        if ("post".equals(commentType) || "poll".equals(commentType)) {
            int postType = "post".equals(commentType)
                    ? SoapboxEntry.TYPE_POST : SoapboxEntry.TYPE_POLL;
            notificationIntent = new Intent(this, DetailedSoapboxActivity.class);
            notificationIntent.putExtra("bundle_sp_entry_type", postType);
            notificationIntent.putExtra("itemID", itemId);
        } else {
            notificationIntent = new Intent(this, ItemViewActivity.class);
            notificationIntent.putExtra("bundle_key_id", new long[] {itemId});
            notificationIntent.putExtra("bundle_rel_item_id", itemId);
        }
        notificationIntent.putExtra("itemID", itemId);
        notificationIntent.putExtra("bundle_comment_id", commentId);
        notificationIntent.putExtra("bundle_ug_type", "GOT-VOTES-ON-COMMENT");
        notificationIntent.putExtra("bundle_time", time);

        // Formatted with the vote count and the comment text; unicodeWrap then isolates the result
        // so mixed left-to-right and right-to-left text keeps its order.
        String notificationMsg = getResources().getString(R.string.upvotes_notification, upvotes, mentionedMessage);
        Notification generatedNotification = getNotification(data, notificationIntent,
                BidiFormatter.getInstance().unicodeWrap(notificationMsg), time);
        // Id TYPE_COMMENT_VOTES, one slot for all comment vote notices.
        getNotificationManager().notify(TYPE_COMMENT_VOTES, generatedNotification);
    }

    /**
     * Shows upvotes on the user's post and opens it in DetailedSoapboxActivity.
     */
    private void generatePostVotedNotification(RemoteMessage notification) {
        Map<String, String> data = notification.getData();
        if (!SharedPreference.readBoolean("notificationsEnabled", true)) {
            return;
        }
        String postTitle = data.get("post_vote");
        // -1 marks a missing or unparsable post id; note that 0 is not treated as missing and
        // passes the check.
        long postId = getNotificationLong("post_id", data, -1L);
        // The int count is widened to long before formatting; a missing value shows as 0.
        long postUpVotes = getNotificationInt("upvotes", data, 0);
        //Just in case the notification won't have an post id all together in the message
        if (TextUtils.isEmpty(postTitle) || postId == -1) {
            LogUtils.LOGW(TAG, "Cant display post vote notification");
            return;
        }
        long time = getNotificationLong("time", data, 0L);
        // Fall back to the current time when the message has none
        time = time == 0L ? System.currentTimeMillis() : time;
        // Always opened as a post, with the post title passed as an extra.
        Intent notificationIntent = new Intent(this, DetailedSoapboxActivity.class);
        notificationIntent.putExtra("itemID", postId);
        notificationIntent.putExtra("title", postTitle);
        notificationIntent.putExtra("bundle_sp_entry_type", SoapboxEntry.TYPE_POST);
        String notificationMsg = getResources().getString(R.string.notification_post_upvotes, postUpVotes);
        Notification generatedNotification = getNotification(data, notificationIntent,
                BidiFormatter.getInstance().unicodeWrap(notificationMsg), time);
        // Id TYPE_POST_UPVOTED, one slot for all post vote notices.
        getNotificationManager().notify(TYPE_POST_UPVOTED, generatedNotification);
    }

    /**
     * Shows the current vote total on the user's poll and opens that poll.
     */
    private void generatePollOptionVotedNotification(RemoteMessage notification) {
        Map<String, String> data = notification.getData();
        if (!SharedPreference.readBoolean("notificationsEnabled", true)) {
            return;
        }
        // -1 marks a missing poll id; the poll title read from poll_vote must also be present.
        long pollId = getNotificationLong("poll_id", data, -1L);
        long totalVotes = getNotificationInt("total_votes", data, 0);
        String pollTitle = data.get("poll_vote");
        if (TextUtils.isEmpty(pollTitle) || pollId == -1) {
            LogUtils.LOGW(TAG, "Cant display poll option vote notification");
            return;
        }
        long time = getNotificationLong("time", data, 0L);
        // Fall back to the current time when the message has none
        time = time == 0L ? System.currentTimeMillis() : time;
        Intent notificationIntent = new Intent(this, DetailedSoapboxActivity.class);
        notificationIntent.putExtra("itemID", pollId);
        notificationIntent.putExtra("title", pollTitle);
        notificationIntent.putExtra("bundle_sp_entry_type", SoapboxEntry.TYPE_POLL);
        // Formatted with total_votes, which is 0 when missing.
        String notificationMsg = getResources().getString(R.string.notification_poll_votes, totalVotes);
        Notification generatedNotification = getNotification(data, notificationIntent,
                BidiFormatter.getInstance().unicodeWrap(notificationMsg), time);
        // Id TYPE_POLL_OPTION_VOTED.
        getNotificationManager().notify(TYPE_POLL_OPTION_VOTED, generatedNotification);
    }

    /**
     * Shows that a poll closed and opens it; the poll_closed value is used as the title extra.
     */
    private void generatePollClosedNotification(RemoteMessage notification) {
        Map<String, String> data = notification.getData();
        if (!SharedPreference.readBoolean("notificationsEnabled", true)) {
            return;
        }
        // -1 marks a missing poll id; a message without one is skipped.
        long pollId = getNotificationLong("poll_id", data, -1L);
        long totalVotes = getNotificationInt("total_votes", data, 0);
        String pollClosedMsg = data.get("poll_closed");
        if (TextUtils.isEmpty(pollClosedMsg) || pollId == -1) {
            LogUtils.LOGW(TAG, "Cant display poll closed notification");
            return;
        }
        long time = getNotificationLong("time", data, 0L);
        // Fall back to the current time when the message has none
        time = time == 0L ? System.currentTimeMillis() : time;
        Intent notificationIntent = new Intent(this, DetailedSoapboxActivity.class);
        notificationIntent.putExtra("itemID", pollId);
        notificationIntent.putExtra("title", pollClosedMsg);
        notificationIntent.putExtra("bundle_sp_entry_type", SoapboxEntry.TYPE_POLL);
        // The shown text is a fixed resource string; only the title extra varies with the payload.
        String notificationMsg = getResources().getString(R.string.notification_poll_closed);
        Notification generatedNotification = getNotification(data, notificationIntent,
                BidiFormatter.getInstance().unicodeWrap(notificationMsg), time);
        // Id TYPE_POLL_CLOSED.
        getNotificationManager().notify(TYPE_POLL_CLOSED, generatedNotification);
    }

    /**
     * Shows how many comments a post has received and opens that post.
     */
    private void generatePostCommentedNotification(RemoteMessage notification) {
        Map<String, String> data = notification.getData();
        if (!SharedPreference.readBoolean("notificationsEnabled", true)) {
            return;
        }
        // -1 marks a missing post id, and post_commented must hold the post title.
        long postId = getNotificationLong("post_id", data, -1L);
        int postCommentCount = getNotificationInt("comment_count", data, 0);
        String postTitle = data.get("post_commented");
        if (TextUtils.isEmpty(postTitle) || postId == -1) {
            LogUtils.LOGW(TAG, "Cant display post commented notification");
            return;
        }
        long time = getNotificationLong("time", data, 0L);
        // Fall back to the current time when the message has none
        time = time == 0L ? System.currentTimeMillis() : time;
        Intent notificationIntent = new Intent(this, DetailedSoapboxActivity.class);
        notificationIntent.putExtra("bundle_sp_entry_type", SoapboxEntry.TYPE_POST);
        notificationIntent.putExtra("itemID", postId);
        notificationIntent.putExtra("title", postTitle);
        // Formatted with comment_count, which is 0 when missing or non-numeric.
        String notificationMsg = getResources().getString(R.string.notification_post_commented, postCommentCount);
        Notification generatedNotification = getNotification(data, notificationIntent,
                BidiFormatter.getInstance().unicodeWrap(notificationMsg), time);
        // Id TYPE_POST_COMMENTED.
        getNotificationManager().notify(TYPE_POST_COMMENTED, generatedNotification);
    }

    private boolean isUserFollowedMeType(Map<String, String> data) {
        return !TextUtils.isEmpty(data.get("networkName")) &&
                !TextUtils.isEmpty(data.get("userName")) &&
                !TextUtils.isEmpty(data.get("displayName")) &&
                "user_followed_me".equals(data.get("collapse_key"));
    }

    private boolean isFollowedUserPostedType(Map<String, String> data) {
        return !TextUtils.isEmpty(data.get("networkName")) &&
                !TextUtils.isEmpty(data.get("userName")) &&
                !TextUtils.isEmpty(data.get("displayName")) &&
                !TextUtils.isEmpty(data.get("comment_type")) &&
                data.containsKey("item_id") &&
                "followed_user_posted".equals(data.get("collapse_key"));
    }

    private boolean isQuestionAnsweredType(Map<String, String> data) {
        return !TextUtils.isEmpty(data.get("question_answered")) &&
                !TextUtils.isEmpty(data.get("mailbox")) &&
                !TextUtils.isEmpty(data.get("question_id")) &&
                "question_answered".equals(data.get("collapse_key"));
    }

    private boolean isAnswerSelectedType(Map<String, String> data) {
        return !TextUtils.isEmpty(data.get("question_id")) &&
                !TextUtils.isEmpty(data.get("mailbox")) &&
                !TextUtils.isEmpty(data.get("answer_selected")) &&
                "answer_selected".equals(data.get("collapse_key"));
    }

    /**
     * Shortest overload: app name title, standard small icon and logo large icon, with no big
     * picture, so the message gets BigTextStyle.
     */
    private Notification getNotification(Map<String, String> data,
                                         Intent notificationIntent,
                                         String notificationMsg,
                                         long notificationTime) {
        return getNotification(data, notificationIntent,
                getString(R.string.app_name),
                notificationMsg,
                notificationTime,
                R.drawable.ic_notification_small,
                BitmapFactory.decodeResource(getResources(), R.drawable.logo));
    }

    /**
     * Middle overload for callers with their own title and icons; it passes no big picture and
     * false for hasPicture.
     */
    private Notification getNotification(Map<String, String> data,
                                         Intent notificationIntent,
                                         String title,
                                         String notificationMsg,
                                         long notificationTime,
                                         int smallIconId,
                                         Bitmap largeIcon) {
        return getNotification(data, notificationIntent, title, notificationMsg, notificationTime, smallIconId, largeIcon, null, false);
    }

    // build notification from the message data
    private Notification getNotification(Map<String, String> data,
                                         Intent notificationIntent,
                                         String title,
                                         String notificationMsg,
                                         long notificationTime,
                                         int smallIcon,
                                         Bitmap largeIcon,
                                         Bitmap bigNotificationBitmap,
                                         boolean hasPicture) {

        Intent secondNotificationIntent = null;
        // Every intent here is built with an explicit class, so getComponent is set. A target such
        // as ItemViewActivity gets MainActivity as a second intent below it, so going back from
        // the target returns to MainActivity; a MainActivity target gets no second intent.
        if (!notificationIntent.getComponent().toShortString().contains(MainActivity.class.getCanonicalName())) {
            // In case the activity on the back-stack is not the main task, we should add it
            // other wise this will be the top most in the stack
            secondNotificationIntent = new Intent(this, MainActivity.class);
            // CLEAR_TOP makes an already running MainActivity come forward with the activities
            // above it closed, instead of a new copy being stacked.
            secondNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        Notification notif = getBuilder(
                data,
                notificationIntent,
                title,
                notificationMsg,
                notificationTime,
                smallIcon,
                largeIcon,
                bigNotificationBitmap,
                secondNotificationIntent,
                hasPicture
        ).build();
        // With auto-cancel the notification goes away once tapped.
        notif.flags |= Notification.FLAG_AUTO_CANCEL;
        // vibrate phone on notification
        if (SharedPreference.readBoolean("notificationsVibrateEnabled", true)) {
            // Vibration is on unless the user turned it off; on Android O and later the channel's
            // settings govern instead of these defaults.
            notif.defaults |= Notification.DEFAULT_VIBRATE;
        }
        return notif;
    }

    /**
     * Fills the intent's shared extras, wraps the intents as PendingIntents, and sets text, icons,
     * channel and style; only a big-picture notification gets the share and read-later actions.
     */
    private NotificationCompat.Builder getBuilder(
            Map<String, String> data,
            Intent notificationIntent,
            String title,
            String notificationMsg,
            long notificationTime,
            int smallIcon,
            Bitmap largeIcon,
            Bitmap bigNotificationBitmap,
            Intent secondNotificationIntent,
            boolean hasPicture
    ) {
        // The channel is set later with setChannelId, so this constructor without one is enough.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        // PendingIntent matching ignores extras, so intents with this same action and class would
        // share one PendingIntent; the request code below is what keeps notifications for
        // different items apart.
        notificationIntent.setAction("com.elnovik.notification");
        notificationIntent.putExtra("from_notification", true);
        // Missing collapse keys are sent as an empty string, not left out.
        notificationIntent.putExtra("collapse_key", getString(data, "collapse_key", ""));
        // Post and poll messages carry no item_id; their entry's id keeps their pending intents apart
        long itemId = parseLong(data.get("item_id"), notificationIntent.getLongExtra("itemID", 0L));
        PendingIntent contentIntent;
        Intent[] intentArray;
        // getActivities opens the last intent and puts the earlier ones beneath it on the back
        // stack, so MainActivity must come first.
        if (secondNotificationIntent != null) {
            intentArray = new Intent[]{secondNotificationIntent, notificationIntent};
        } else {
            intentArray = new Intent[]{notificationIntent};
        }
        // From Android S on, every PendingIntent must state FLAG_IMMUTABLE or FLAG_MUTABLE, or its
        // creation throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            /*
             From S on, the mutability of a PendingIntent has to be specified.
             Pending Intent should have FLAG_IMMUTABLE until there is a reason to change it.
             */
            contentIntent = PendingIntent.getActivities(
                    this,
                    (int) itemId,
                    intentArray,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        } else {
            // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent, so a later push
            // for the same request code carries its own data.
            contentIntent = PendingIntent.getActivities(
                    this,
                    (int) itemId,
                    intentArray,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
        }
        String appName = getResources().getString(R.string.app_name);
        // The ticker joins the app name and the message with a line break.
        builder
                .setContentTitle(title)
                .setContentText(notificationMsg)
                .setSmallIcon(smallIcon)
                .setLargeIcon(largeIcon)
                .setChannelId(CHANNEL_ID)
                .setTicker(appName + "\n" + notificationMsg)
                .setContentIntent(contentIntent)
                .setWhen(notificationTime)
                .setAutoCancel(true);

        // Only the article path passes a bitmap and true; both must hold, so a failed image load
        // yields the BigTextStyle branch below.
        if (hasPicture && bigNotificationBitmap != null) {
            builder.setStyle(
                    new NotificationCompat.BigPictureStyle()
                    .bigPicture(bigNotificationBitmap)
                    .bigLargeIcon(largeIcon)
                    .setBigContentTitle(title)
                    .setSummaryText(notificationMsg)
            );
            // The share action is added only when the payload has a uri to share.
            String uri = data.get("uri");
            if (!TextUtils.isEmpty(uri)) {
                EventParameter.from("Shared from", "Notification");
                EventParameter.from("Item type", "Article");
                EventParameter.from("Social Network", "By Share List(Uncertain)");
                // ShareLogic builds the share intent from the uri, the message text and the item
                // id.
                Intent shareItemIntent = new ShareLogic(
                        this, uri, notificationMsg, itemId
                ).getShareItemIntent(
                        true
                );
                PendingIntent sharePendingIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    sharePendingIntent = PendingIntent.getActivity(
                            this,
                            (int) itemId,
                            shareItemIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    );
                } else {
                    sharePendingIntent = PendingIntent.getActivity(
                            this,
                            (int) itemId,
                            shareItemIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
                }
                // Share is the first action, shown ahead of read-later.
                builder.addAction(R.drawable.ic_share, getString(R.string.action_share), sharePendingIntent);
            }

            // A missing imageURL is passed on as an empty string.
            String imageUrl = getString(data, "imageURL", "");
            // The read-later action is added to every big-picture notification, even when uri is
            // null, and carries what SaveReadLaterService needs to store the item.
            Intent readLaterIntent = new Intent(this, SaveReadLaterService.class);
            readLaterIntent.putExtra("title", notificationMsg);
            readLaterIntent.putExtra("uri", uri);
            readLaterIntent.putExtra("itemID", itemId);
            readLaterIntent.putExtra("imageURL", imageUrl);
            readLaterIntent.putExtra("when", notificationTime);
            PendingIntent readLaterPIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Started as a service, so tapping read-later does not open a screen.
                readLaterPIntent = PendingIntent.getService(
                        this,
                        (int) itemId,
                        readLaterIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
            } else {
                readLaterPIntent = PendingIntent.getService(
                        this,
                        (int) itemId,
                        readLaterIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
            }
            // Read-later is added after share, so it appears second when both exist.
            builder.addAction(R.drawable.ic_read_later_notification, getString(R.string.action_read_later), readLaterPIntent);

        } else {
            // BigTextStyle lets a long message expand instead of being cut to one line.
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationMsg));
        }
        return builder;
    }

    /**
     * Returns the default only for a missing or null value; an empty string is returned as it is.
     */
    private String getString(Map<String, String> data, String key, String defaultValue) {
        String ret = data.get(key);
        if (ret == null) {
            return defaultValue;
        }
        return ret;
    }

    /**
     * All notify calls go through this system service lookup.
     */
    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Parse failures fall back to the default silently: "2" gives 2, while "2.5", "abc" and
     * "3000000000", which overflows an int, all give defaultValue.
     */
    private static int getNotificationInt(String key, Map<String, String> data, int defaultValue) {
        String val = data.get(key);
        int ret = defaultValue;
        if (val != null) {
            try {
                ret = Integer.parseInt(val);
            } catch (NumberFormatException e) {
            }
        }
        return ret;
    }

    /**
     * Thin wrapper that looks the key up and uses parseLong's rules.
     */
    private static long getNotificationLong(String key, Map<String, String> data, long defaultValue) {
        return parseLong(data.get(key), defaultValue);
    }

    /**
     * A null or unparsable string gives defaultValue: "17" gives 17, "x17" gives the default,
     * which is 0 or -1 at the callers.
     */
    private static long parseLong(String val, long defaultValue) {
        long ret = defaultValue;
        if (val != null) {
            try {
                ret = Long.parseLong(val);
            } catch (NumberFormatException e) {
            }
        }
        return ret;
    }

    /**
     * Must run before any notification is posted on Android O and later, since a notification on a
     * channel that does not exist is not shown; calling it again for the same id leaves the
     * existing channel in place.
     */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = context.getString(R.string.fcm_channel_name);
            String description = context.getString(R.string.fcm_channel_description);
            // Default importance makes sound but does not pop up over other apps.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager =
                    context.getSystemService(NotificationManager.class);
            // Guards against the system returning no manager, in which case no channel is created.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Called when Firebase issues a new token for this install.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Airbridge receives the token, which its uninstall-tracking pushes rely on.
        Airbridge.registerPushToken(token);
        // Starts the registration task with the application context, since the service's own
        // context ends with the service.
        new RegisterNotificationIdTaskV7(getApplicationContext()).execute();
    }
}
