/*
 * Checks the General tab of the settings screen in one scenario, opening the screen with
 * Screens.openSettings(main, 0). Tapping the skip-to-site info icon shows a tooltip, which is read
 * through the fragment's private "popup" field. Sending an empty source suggestion shows a toast,
 * and a filled one starts a chooser around an ACTION_SENDTO mail whose subject and body are
 * checked. With skip-to-site on, tapping a story starts WebViewActivity with a "uri" extra.
 * Turning the external-browser switch on as well makes the same tap start ACTION_VIEW on that uri.
 */
package com.elnovik.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.elnovik.AppStart;
import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.WebViewActivity;
import com.elnovik.comments.Screens;
import com.elnovik.menu.GeneralSettingsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The General tab: the skip-to-site and external-browser switches act on the next story
 * tapped, a tooltip explains a switch, and a source is suggested by e-mail.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GeneralSettingsTest {
    /**
     * Title of the story row looked up by its text in the main feed; it is tapped once for each
     * switch.
     */
    private static final String HOUSING = "Parliament passes revised housing bill";

    @Before
    public void fresh() throws Exception {
        Screens.freshDevice();
    }

    @After
    public void forget() throws Exception {
        Screens.forgetManagers();
    }

    @Test
    public void switchesActOnTheNextTapAndASourceIsSuggestedByMail() throws Exception {
        MainActivity main = Screens.launch().get();
        // Index 0 opens the General tab, the first page of the settings pager.
        FragmentActivity settings = Screens.openSettings(main, 0);

        settings.findViewById(R.id.ImgPopupSkipToSite).performClick();
        // A PopupWindow draws in its own window, so its content cannot be found with
        // settings.findViewById; the popup is taken from the fragment by reflection instead.
        PopupWindow tooltip = ReflectionHelpers.getField(fragment(settings), "popup");
        assertTrue(tooltip.isShowing());
        assertEquals(settings.getString(R.string.always_skip_to_site_info),
                ((TextView) tooltip.getContentView().findViewById(R.id.txtTooltip)).getText().toString());
        // The tooltip's text is tapped before going on; no assertion depends on what that tap
        // does.
        tooltip.getContentView().findViewById(R.id.txtTooltip).performClick();

        // With both source fields empty, Send must raise the enterSourceEmpty toast.
        settings.findViewById(R.id.buttonSend).performClick();
        assertEquals(settings.getString(R.string.enterSourceEmpty), ShadowToast.getTextOfLatestToast());
        ((EditText) settings.findViewById(R.id.edtSourceUrl)).setText("Harbor Gazette");
        ((EditText) settings.findViewById(R.id.edtRssUrl)).setText("https://gazette.example/rss");
        settings.findViewById(R.id.buttonSend).performClick();
        // getNextStartedActivity removes the intent it returns, so later calls see only activities
        // started after this one.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:suggestions@mail.example"), mail.getData());
        assertEquals(settings.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is built as "Suggest a source: " plus the name, a blank line, "RSS address: "
        // plus the feed address, a blank line, and an empty "Why this source?: " for the sender to
        // fill.
        assertEquals("Suggest a source: Harbor Gazette\n\nRSS address: https://gazette.example/rss\n\nWhy this source?: ",
                mail.getStringExtra(Intent.EXTRA_TEXT));

        // Skip to site: the story opens on its site, here in the app's web view (no Custom Tabs browser).
        settings.findViewById(R.id.toggleSwitchSkipToSite).performClick();
        // The switch is not read when it is toggled; its effect shows on the next story tapped
        // after returning to main.
        settings.finish();
        AppStart.row(main.findViewById(R.id.recycler_view), HOUSING).performClick();
        Intent site = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), site.getComponent().getClassName());
        String uri = site.getStringExtra("uri");
        // The uri is kept, because the external-browser case below must open the same address.
        assertTrue(uri, uri.endsWith("/articles/100010"));

        // And with the external browser, on the system's browser.
        settings = Screens.openSettings(main, 0);
        // Skip-to-site is still on from above, so this tap now has both switches on and the system
        // browser takes precedence over the web view.
        settings.findViewById(R.id.toggleSwitchExternalBrowser).performClick();
        settings.finish();
        AppStart.row(main.findViewById(R.id.recycler_view), HOUSING).performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Same address as the web view received, now as the data of an ACTION_VIEW intent.
        assertEquals(Uri.parse(uri), browser.getData());
    }

    /**
     * Returns the first GeneralSettingsFragment among the activity's fragments. If there is none,
     * it throws AssertionError so the test fails with a message rather than a null pointer.
     */
    private static GeneralSettingsFragment fragment(FragmentActivity settings) {
        for (Fragment fragment : settings.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof GeneralSettingsFragment) {
                return (GeneralSettingsFragment) fragment;
            }
        }
        throw new AssertionError("no general settings");
    }
}
