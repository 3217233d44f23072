/*
 * Checks the badge images. It covers how BadgeDrawable.layersFromBadge stacks tier art, a progress
 * ring and dust, which drawables it picks by type, level and dust, how Badge.getProgress is worked
 * out, and the screen a badge push opens. ProfileRun sets up a new install before each test and a
 * fresh app after it, so sign-ins from the push test do not reach the others. Native graphics mode
 * gives the drawables real bitmaps. layers builds the drawables on its own thread and waits for
 * them there.
 */
package com.elnovik.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.elnovik.AppStart;
import com.elnovik.FCMMessagingService;
import com.elnovik.R;
import com.elnovik.UserProfileActivity;
import com.elnovik.WonBadgeActivity;
import com.elnovik.model.Badge;
import com.elnovik.model.UserProfile;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.views.BadgeDrawable;
import com.elnovik.views.CircularProgressDrawable;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Badge images (BadgeDrawable, CreateBadgeTask) and the won-badge screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BadgeImagesTest {
    /**
     * The Robolectric application, used to build drawables and to reach the notification service.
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
    public void badgePushOpensTheWonBadgeScreenAndItsBadges() throws Exception {
        // The user is signed in, and the app is not on screen when the push comes
        SocialManager.getInstance().getFacebookSocial().login(null);
        // Each login step is waited on before the next, since the comments login takes the
        // signed-in social account.
        ProfileRun.waitFor("the Facebook sign-in", () -> SocialManager.getInstance().isFacebookLoggedIn());
        CommentsManager.getInstance(context).login(SocialManager.getInstance().getFacebookSocial());
        ProfileRun.waitFor("the comments login", CommentsManager::isLoggedInToSocialNetwork);
        SharedPreference.writeBoolean("seen_up_tut", true);

        // A push with collapse key badge_obtained, type READER and level 2 makes the service post
        // notification 4, whose content intent opens WonBadgeActivity.
        Robolectric.setupService(FCMMessagingService.class).onMessageReceived(new RemoteMessage.Builder("push@fcm")
                .setCollapseKey("badge_obtained").addData("user_badge_type", "READER")
                .addData("user_badge_level", "2").build());
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(4);
        assertNotNull(notification);
        // The intent saved in the notification's PendingIntent is started directly, opening the
        // screen that a tap on the notification would open.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        WonBadgeActivity won = Robolectric.buildActivity(WonBadgeActivity.class, intent).setup().get();

        ImageView image = won.findViewById(R.id.badge_image);
        // The image and text are filled in asynchronously. READER at level 2 is shown as the
        // Scholar Silver badge.
        ProfileRun.waitFor("the badge image", () -> image.getDrawable() instanceof BadgeDrawable);
        ProfileRun.waitForText(won, "You earned the Scholar Silver badge");
        BadgeDrawable badge = (BadgeDrawable) image.getDrawable();
        // One outer layer, with no progress ring, on the won screen.
        assertEquals(1, badge.getNumberOfLayers());
        // the silver tier art with the subsystem's logo over it
        assertEquals(2, ((LayerDrawable) badge.getDrawable(0)).getNumberOfLayers());
        AppStart.report(won, "badge-won");

        won.findViewById(R.id.done).performClick();
        UserProfileActivity profile = ProfileRun.next(won, UserProfileActivity.class);
        // Done opens the profile on page index 1, where the badges are listed.
        assertEquals(1, ((ViewPager) profile.findViewById(R.id.view_pager)).getCurrentItem());
        ProfileRun.waitForText(profile, "your badges:");
    }

    @Test
    public void layersFollowTypeLevelProgressAndDust() throws Exception {
        UserProfile profile = new UserProfile();
        // The last two arguments are points and nextLevelPoints: the reader has 5 of 20 at level
        // 1, and the superfan 12 of 40 at level 0.
        Badge reader = badge(Badge.TYPE_READER, 1, false, 5, 20);
        Badge superfan = badge(Badge.TYPE_SUPERFAN, 0, false, 12, 40);
        profile.badges = Arrays.asList(reader, superfan);

        // a levelled badge below gold: the art, then the progress ring over it
        Drawable[] layers = layers(reader, profile, true);
        assertEquals(2, layers.length);
        assertTrue(layers[0] instanceof LayerDrawable);
        assertTrue(layers[1] instanceof CircularProgressDrawable);
        // no ring when the caller asks for none, nor for a superfan badge, gold or no profile
        assertEquals(1, layers(reader, profile, false).length);
        assertEquals(1, layers(superfan, profile, true).length);
        assertEquals(1, layers(badge(Badge.TYPE_COMMENTER, 3, false, 30, 0), profile, true).length);
        assertEquals(1, layers(reader, null, true).length);
        // a dusty badge sits between the back and front of its tier's dust
        Drawable[] dusty = layers(badge(Badge.TYPE_EDITOR, 2, true, 12, 25), profile, true);
        assertEquals(3, dusty.length);
        assertEquals(R.drawable.decay_ice_back, BadgeDrawable.getDecayBackResource(badge(Badge.TYPE_EDITOR, 2, true, 0, 0)));
        assertEquals(R.drawable.decay_sand_front, BadgeDrawable.getDecayFrontResource(badge(Badge.TYPE_EDITOR, 1, true, 0, 0)));
        assertEquals(R.drawable.decay_gold_front, BadgeDrawable.getDecayFrontResource(superfan));
        // Every dust and art layer comes back as a BitmapDrawable holding a bitmap.
        for (Drawable layer : dusty) {
            assertNotNull(((BitmapDrawable) layer).getBitmap());
        }
        // the tier art by type and level; no level, or a type without art, is the empty badge
        assertEquals(R.drawable.ic_badge_debater_silver, BadgeDrawable.getBadgeResId(badge(Badge.TYPE_COMMENTER, 2, false, 0, 0)));
        assertEquals(R.drawable.ic_badge_tagger_gold, BadgeDrawable.getBadgeResId(badge(Badge.TYPE_EDITOR, 3, false, 0, 0)));
        assertEquals(R.drawable.ic_empty_badge, BadgeDrawable.getBadgeResId(badge(Badge.TYPE_EDITOR, 0, false, 0, 0)));
        assertEquals(R.drawable.ic_empty_badge, BadgeDrawable.getBadgeResId(superfan));
        // a reader badge without a level has only the empty badge, no logo
        assertEquals(1, ((LayerDrawable) layers(badge(Badge.TYPE_READER, 0, false, 0, 5), null, false)[0]).getNumberOfLayers());
    }

    @Test
    public void progressComesFromTheProfilesBadgeAndStaysWithinOne() {
        UserProfile profile = new UserProfile();
        profile.badges = Arrays.asList(badge(Badge.TYPE_COMMENTER, 1, false, 6, 10));

        // With a same-type badge in the profile, its points and nextLevelPoints are used: 6 of 10
        // gives 0.6. A reader badge absent from the profile, or with a null profile, uses its own
        // 5 of 20, giving 0.25. 30 of 20 is capped at 1, and level 3 with nextLevelPoints 0 gives
        // 0 rather than a division by zero.
        assertEquals(0.6f, badge(Badge.TYPE_COMMENTER, 1, false, 0, 3).getProgress(profile), 0.001f);
        assertEquals(0.25f, badge(Badge.TYPE_READER, 1, false, 5, 20).getProgress(profile), 0.001f);
        assertEquals(0.25f, badge(Badge.TYPE_READER, 1, false, 5, 20).getProgress(null), 0.001f);
        assertEquals(1f, badge(Badge.TYPE_READER, 1, false, 30, 20).getProgress(null), 0.001f);
        assertEquals(0f, badge(Badge.TYPE_READER, 3, false, 60, 0).getProgress(null), 0.001f);
    }

    private static Badge badge(String type, int level, boolean dusty, int points, int nextLevelPoints) {
        Badge badge = new Badge();
        badge.badgeType = type;
        // Every badge built here is in the world subsystem.
        badge.subsystem = "world";
        badge.ownedLevel = level;
        badge.dusty = dusty;
        badge.points = points;
        badge.nextLevelPoints = nextLevelPoints;
        return badge;
    }

    /** The layers as CreateBadgeTask builds them: off the main thread, which Glide posts to. */
    private Drawable[] layers(Badge badge, UserProfile profile, boolean showProgress) throws Exception {
        // A fresh single thread for each call, shut down in finally even when the wait or get
        // throws.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<Drawable[]> layers = executor.submit(() -> BadgeDrawable.layersFromBadge(context, badge, profile, 0, showProgress));
            // Waits for isDone first, so get returns without blocking.
            ProfileRun.waitFor("the badge layers", layers::isDone);
            return layers.get();
        } finally {
            executor.shutdown();
        }
    }
}
