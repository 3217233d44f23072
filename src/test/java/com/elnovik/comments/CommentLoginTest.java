/*
 * Checks signing in from the settings' Comments tab (index 1) with the Facebook option and a
 * nickname. First, pressing OK without the terms keeps the dialog open, leaves the terms
 * unaccepted and sends no request. A full sign-in then accepts the terms and leaves an anonymous
 * identity linked to the social account, sending the login, display-name and link-identity
 * requests. Reopening settings shows the nickname and a sign-out button.
 */
package com.elnovik.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.social.CommentsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** Signing in to comment from the settings' Comments tab, as an anonymous identity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CommentLoginTest {
    @Before
    public void fresh() throws Exception {
        Screens.freshDevice();
    }

    @After
    public void forget() throws Exception {
        Screens.forgetManagers();
    }

    @Test
    public void signInWithFacebookAndCommentAnonymously() throws Exception {
        MainActivity main = Screens.launch().get();
        FragmentActivity settings = Screens.openSettings(main, 1);
        settings.findViewById(R.id.login_button).performClick();
        AlertDialog login = (AlertDialog) Screens.dialog(settings, "CommentLogin");
        // Counts the requests already logged, so the checks below see only the ones caused by the
        // login dialog.
        int before = Screens.requestsSince(0).size();

        // The terms gate the login: without them, OK asks for them and logs nothing in.
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle();
        assertTrue(login.isShowing());
        assertFalse(CommentsManager.isTOSAccepted());
        assertTrue(Screens.requestsSince(before).isEmpty());

        // A varying numeric suffix makes it unlikely that repeated runs pick a nickname the server
        // already holds.
        String nickname = "Harbor Fox " + (System.nanoTime() % 100000);
        Screens.signIn(settings, R.id.radio_facebook, nickname);

        assertTrue(CommentsManager.isTOSAccepted());
        assertTrue(CommentsManager.isLoggedInAnonymously());
        assertTrue(CommentsManager.isAnonymousLinkedToSocial());
        // The three requests are checked only for presence, not for order.
        List<String> sent = Screens.requestsSince(before);
        assertTrue(sent.toString(), sent.contains("POST https://content.elnovik.test/api/world/comments_login.json"));
        assertTrue(sent.toString(), sent.contains("POST https://content.elnovik.test/api/world/comments_change_display_name.json"));
        assertTrue(sent.toString(), sent.contains("POST https://content.elnovik.test/api/world/comments_link_identity.json"));
        settings.finish();

        // A new settings screen must read the stored sign-in state, not reuse the closed screen's
        // views.
        FragmentActivity again = Screens.openSettings(main, 1);
        assertEquals(again.getString(R.string.signed_in_anonymously, nickname),
                ((android.widget.TextView) again.findViewById(R.id.comment_as)).getText().toString());
        assertEquals(again.getString(R.string.signout),
                ((android.widget.TextView) again.findViewById(R.id.login_button)).getText().toString());
    }
}

