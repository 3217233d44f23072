/*
 * The settings screen (activity_setting_tab_fragment): a General tab (GeneralSettingsFragment) and
 * a Comments tab (SocialSettingsFragment) under the toolbar. The extra bundle_settings_tab picks
 * the tab shown first (0 general, 1 comments). Sign-ins started from the Comments tab return
 * their activity results here, and they are handed to SocialManager.
 */
package com.elnovik.menu;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.elnovik.ActionBarFragmentActivity;
import com.elnovik.R;
import com.elnovik.social.SocialManager;

public class SettingTabFragmentActivity extends ActionBarFragmentActivity {

    private static final int TAB_GENERAL = 0;
    private static final int TAB_SOCIAL = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_tab_fragment);

        // Because the toolbar lookup is null-checked, a layout without R.id.toolbar still opens,
        // just without the up arrow and the title.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
            getSupportActionBar().setTitle(R.string.settings);
        }

        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        // The adapter is set before setupWithViewPager, so the tabs take their titles from
        // getPageTitle.
        viewPager.setAdapter(new SettingsPagerAdapter(getSupportFragmentManager()));
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // The starting tab is applied only on a fresh start, and after recreation the pager
        // restores the tab the user was on. Any value other than 1 opens General, so 5 or -1 both
        // give tab 0. The jump to the tab is made without a smooth scroll.
        if (savedInstanceState == null) {
            int tab = getIntent().getIntExtra("bundle_settings_tab", TAB_GENERAL);
            viewPager.setCurrentItem(tab == TAB_SOCIAL ? TAB_SOCIAL : TAB_GENERAL, false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, whatever its request code, goes to SocialManager after the base class has
        // had it, so sign-ins started from the Comments tab finish here.
        SocialManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen rather than starting a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class SettingsPagerAdapter extends FragmentPagerAdapter {

        SettingsPagerAdapter(FragmentManager fm) {
            // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible tab is resumed, and the
            // other one is held in the started state.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than TAB_SOCIAL gets the general fragment. FragmentPagerAdapter
            // calls getItem only when it has no fragment kept for that position.
            return position == TAB_SOCIAL ? new SocialSettingsFragment() : new GeneralSettingsFragment();
        }

        @Override
        public int getCount() {
            // This count has to stay in step with the two TAB_ constants, because onCreate only
            // ever selects position 0 or 1.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == TAB_SOCIAL ? R.string.settingsSocial : R.string.settingsGeneral);
        }
    }
}
