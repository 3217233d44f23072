/*
 * Uses the settings' Comments tab, reached as tab 1, to sign in and out, clear blocked users and
 * flip the reply-notification and comments switches, then opens a story to see comments switched
 * off. The login button's text and the comment_as line follow the sign-in state, and
 * CommentsManager's static state is checked against what the screen shows. The steps run in order
 * on one settings activity, and the last one needs main still open beneath it. Screens.freshDevice
 * and forgetManagers wrap the test.
 */
package com.elnovik.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.elnovik.AppStart;
import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.comments.Screens;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.ApplovinIntAndNative;
import com.elnovik.utilities.SharedPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The settings' Comments tab: sign in and out, the switches, clearing blocked users. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CommentSettingsTest {
    @Before
    public void fresh() throws Exception {
        Screens.freshDevice();
    }

    @After
    public void forget() throws Exception {
        Screens.forgetManagers();
    }

    @Test
    public void signInAndOutSwitchCommentsOffAndClearBlockedUsers() throws Exception {
        ActivityController<MainActivity> controller = Screens.launch();
        MainActivity main = controller.get();
        FragmentActivity settings = Screens.openSettings(main, 1);
        TextView login = settings.findViewById(R.id.login_button);
        TextView commentAs = settings.findViewById(R.id.comment_as);

        // This app keeps its community rows (hideCommunityTab is for another package).
        assertFalse(ApplovinIntAndNative.getInstance(settings).hideCommunityTab());
        // The comment settings, clear-blocked-users, notification and commenting-identity rows
        // must all be shown.
        for (int id : new int[]{R.id.cmt_set, R.id.clear_blocked_users, R.id.notification_set, R.id.commenting_identity}) {
            assertEquals(View.VISIBLE, settings.findViewById(id).getVisibility());
        }
        assertEquals(settings.getString(R.string.signin), login.getText().toString());
        assertEquals(View.GONE, commentAs.getVisibility());

        login.performClick();
        // Signs in through the radio_google choice; the button then reads sign out, and comment_as
        // names the network.
        Screens.signIn(settings, R.id.radio_google, null);
        assertEquals(settings.getString(R.string.signout), login.getText().toString());
        assertEquals(settings.getString(R.string.signed_in_with, settings.getString(R.string.google)), commentAs.getText().toString());
        assertEquals("Google", CommentsManager.getNetworkName());

        // When signed in, the same button signs out.
        login.performClick();
        assertFalse(CommentsManager.isLoggedIn());
        assertEquals(settings.getString(R.string.signin), login.getText().toString());
        assertEquals(View.GONE, commentAs.getVisibility());

        // Blocks one ID directly through the manager, so the clear button has something to remove.
        CommentsManager.getInstance(settings).blockUser("fb-100201", 100036, 0, "Maya Cohen");
        settings.findViewById(R.id.clear_blocked_users).performClick();
        // Lets the clear finish before the manager and the done text are checked.
        Screens.settle();
        assertFalse(CommentsManager.getInstance(settings).isCommentingUserBlocked("fb-100201"));
        assertTrue(AppStart.visibleTexts(settings.getWindow().getDecorView()).contains(settings.getString(R.string.done)));

        settings.findViewById(R.id.reply_notifications).performClick();
        // The preference is read with default true, so false shows the click stored the switch
        // off.
        assertFalse(SharedPreference.readBoolean("comments_reply_not", true));
        settings.findViewById(R.id.enable_comments).performClick();
        assertFalse(CommentsManager.isEnabled());

        // With comments off, a story opens without its comment box.
        settings.finish();
        // Finishing settings returns to main's list, whose story row opens the item screen.
        AppStart.row(main.findViewById(R.id.recycler_view), "Mars sample mission passes final design review").performClick();
        FragmentActivity item = Screens.next(main);
        Screens.settle();
        // With comments disabled, the item screen hides its comment box.
        assertEquals(View.GONE, item.findViewById(R.id.enter_comment_container).getVisibility());
    }
}
