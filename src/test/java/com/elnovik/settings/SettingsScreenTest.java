/*
 * Opens settings from MainActivity's drawer menu and checks that the screen is a
 * SettingTabFragmentActivity titled "settings". It must have exactly two tabs, General then
 * Comments, with General selected and its Manage sources entry shown. Selecting the second tab
 * must move the pager there and leave only SocialSettingsFragment resumed. The up button must
 * finish the screen.
 */
package com.elnovik.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.comments.Screens;
import com.elnovik.menu.SettingTabFragmentActivity;
import com.elnovik.menu.SocialSettingsFragment;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The settings screen, reached from MainActivity's menu, with its General and Comments tabs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsScreenTest {
    @Before
    public void fresh() throws Exception {
        Screens.freshDevice();
    }

    @After
    public void forget() throws Exception {
        Screens.forgetManagers();
    }

    @Test
    public void theMenuOpensSettingsWithGeneralAndCommentsTabs() throws Exception {
        MainActivity main = Screens.launch().get();
        shadowOf(main).clickMenuItem(R.id.drawer_settings);
        AppCompatActivity settings = Screens.next(main);

        assertTrue(settings instanceof SettingTabFragmentActivity);
        assertEquals(settings.getString(R.string.settings), settings.getSupportActionBar().getTitle().toString());
        TabLayout tabs = settings.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals(settings.getString(R.string.settingsGeneral), tabs.getTabAt(0).getText().toString());
        assertEquals(settings.getString(R.string.settingsSocial), tabs.getTabAt(1).getText().toString());
        ViewPager pager = settings.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        // Manage sources sits on the General page, so its being shown confirms that page is
        // displayed first.
        assertTrue(settings.findViewById(R.id.manage_sources).isShown());

        tabs.getTabAt(1).select();
        // Settling lets the pager switch and the fragments' lifecycle changes finish before they
        // are checked.
        Screens.settle();
        assertEquals(1, pager.getCurrentItem());
        // The tab shown is the one resumed.
        for (Fragment fragment : settings.getSupportFragmentManager().getFragments()) {
            // Each fragment must be resumed exactly when it is the SocialSettingsFragment; the
            // class name is the failure message.
            assertEquals(fragment.getClass().getSimpleName(), fragment instanceof SocialSettingsFragment, fragment.isResumed());
        }

        // android.R.id.home is the action bar's up button, which must finish the screen.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }
}
