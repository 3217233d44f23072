/*
 * Sends feedback from SendFeedbackActivity, opened from MainActivity's drawer menu or built
 * directly, and inspects the mail chooser it starts. Setup registers an activity for mailto
 * ACTION_SENDTO, so the chooser has a mail app to offer. The tests show that a category with empty
 * or whitespace-only text raises an alert and starts nothing, except "Simply awesome", which is
 * sent with no text. Accepted feedback is sent as the category label, " - " and the trimmed text,
 * with the device's ANDROID_ID in the subject.
 */
package com.elnovik.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.comments.Screens;
import com.elnovik.menu.SendFeedbackActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sending feedback by e-mail from MainActivity's menu, and which feedback is refused. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SendFeedbackTest {
    @Before
    public void fresh() throws Exception {
        Screens.freshDevice();
        // A mail app on the device, for the chooser to offer.
        ComponentName mailApp = new ComponentName("example.mail", "example.mail.Compose");
        // Robolectric's package manager knows only the activities added to it, so a mail activity
        // is registered here.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mailApp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        // Implicit activity intents are resolved with CATEGORY_DEFAULT, so the filter must list it
        // to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mailApp, filter);
    }

    @After
    public void forget() throws Exception {
        Screens.forgetManagers();
    }

    @Test
    public void feedbackGoesToTheMailChooserWithItsCategoryAndText() throws Exception {
        MainActivity main = Screens.launch().get();
        shadowOf(main).clickMenuItem(R.id.drawer_feedback);
        Activity feedback = Screens.next(main);
        assertTrue(feedback instanceof SendFeedbackActivity);

        ((RadioGroup) feedback.findViewById(R.id.radioGroupFeedback)).check(R.id.chkboxItsGood);
        // "It's good" with no text is refused: the alert shows empty_message_alert and no activity
        // starts.
        feedback.findViewById(R.id.btnSend).performClick();
        assertEquals(feedback.getString(R.string.empty_message_alert),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(feedback).getNextStartedActivity());

        ((EditText) feedback.findViewById(R.id.edtFeedback)).setText("Dark mode, please");
        feedback.findViewById(R.id.btnSend).performClick();
        Intent mail = mailIn(feedback);
        // The subject carries the app version and the device's ANDROID_ID as read from
        // Settings.Secure.
        String device = Settings.Secure.getString(feedback.getContentResolver(), Settings.Secure.ANDROID_ID);
        assertEquals("ElnoVik feedback (version 1.0) (" + device + ")", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is the category's label, " - ", then the typed text.
        assertEquals("It\u2019s good, but\u2026 - Dark mode, please", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("support@feedback.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void anEmptyTextIsRefusedExceptForSimplyAwesome() throws Exception {
        // Configures the app without launching MainActivity, since the screen is built directly
        // below.
        Screens.configure();
        Activity feedback = Robolectric.buildActivity(SendFeedbackActivity.class).setup().get();

        // Nothing is checked before this tap, yet the mail goes out as "Simply awesome" with empty
        // text, so that category is both the default and exempt from the empty check.
        feedback.findViewById(R.id.btnSend).performClick();
        assertEquals("Simply awesome - ", mailIn(feedback).getStringExtra(Intent.EXTRA_TEXT));

        ((RadioGroup) feedback.findViewById(R.id.radioGroupFeedback)).check(R.id.chkboxAppIsPrettyLame);
        ((EditText) feedback.findViewById(R.id.edtFeedback)).setText("   ");
        // Whitespace-only text counts as empty for "Pretty lame", so no chooser starts.
        feedback.findViewById(R.id.btnSend).performClick();
        assertNull(shadowOf(feedback).getNextStartedActivity());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        // Dismissed so the alert does not stay open over the next attempt.
        alert.dismiss();

        ((EditText) feedback.findViewById(R.id.edtFeedback)).setText("  Too many ads ");
        feedback.findViewById(R.id.btnSend).performClick();
        // The text is trimmed: "  Too many ads " is sent as "Too many ads".
        assertEquals("Pretty lame - Too many ads", mailIn(feedback).getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The mail the chooser the screen started offers to send. */
    private static Intent mailIn(Activity feedback) {
        // Takes the next started activity, expected to be a chooser whose EXTRA_INTENT is the
        // mail.
        Intent chooser = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The data is the bare "mailto:" scheme; the recipient travels in EXTRA_EMAIL instead.
        assertEquals("mailto:", mail.getDataString());
        return mail;
    }
}
