/*
 * Changes the nickname from the settings' Comments tab. The test first signs in with the Facebook
 * option and a varying nickname, then opens the nickname dialog. A name already in use keeps the
 * dialog open and shows an error that contains the name. A free name closes the dialog, is stored
 * as the anonymous nickname and appears in the "commenting as" line.
 */
package com.elnovik.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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

/** Changing the nickname from the settings' Comments tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NicknameTest {
    @Before
    public void fresh() throws Exception {
        Screens.freshDevice();
    }

    @After
    public void forget() throws Exception {
        Screens.forgetManagers();
    }

    @Test
    public void takenNicknameShowsTheErrorAndAFreeOneIsKept() throws Exception {
        MainActivity main = Screens.launch().get();
        FragmentActivity settings = Screens.openSettings(main, 1);
        settings.findViewById(R.id.login_button).performClick();
        // A varying suffix keeps the first nickname from colliding with names left on the server
        // by earlier runs.
        Screens.signIn(settings, R.id.radio_facebook, "Tide Reader " + (System.nanoTime() % 100000));

        settings.findViewById(R.id.edit_nickname).performClick();
        // Looks up the dialog by its fragment tag "change_dis".
        AlertDialog dialog = (AlertDialog) Screens.dialog(settings, "change_dis");
        EditText edit = dialog.findViewById(R.id.change_nickname);
        TextView error = dialog.findViewById(R.id.text_error);
        // OK starts disabled, before any text is entered.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        edit.setText("Maya Cohen");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The error appears only after the server answers, so the check waits for the view to
        // become visible.
        Screens.waitUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(settings.getString(R.string.error_nickname_in_use, "Maya Cohen"), error.getText().toString());
        assertTrue(dialog.isShowing());

        String nickname = "Quay Walker " + (System.nanoTime() % 100000);
        edit.setText(nickname);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog closes only after the server accepts the name, so its closing marks success.
        Screens.waitUntil(() -> !dialog.isShowing());
        assertEquals(nickname, CommentsManager.getAnonymousNickname());
        assertEquals(settings.getString(R.string.commenting_as, nickname),
                ((TextView) settings.findViewById(R.id.comment_as)).getText().toString());
    }
}
