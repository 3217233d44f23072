/*
 * Drives the header options of an opened story's item view: save, share, more coverage and read on
 * site. Each test launches the app, opens the MARS story from its feed card and finds the header
 * row by its view-holder type. Taps that start an activity are read back as intents from
 * Robolectric's queue of started activities, and only some of them are then started by hand. The
 * read-on-site test changes a stored preference and the installed packages between taps, so the
 * after-method clears the browser package the app chose for Custom Tabs.
 */
package com.elnovik.itemview;

import static com.elnovik.itemview.ItemViews.pageRow;
import static com.elnovik.itemview.ItemViews.tap;
import static com.elnovik.itemview.OpenStoryTest.MARS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.CoverageVideoFeedActivity;
import com.elnovik.ItemViewActivity;
import com.elnovik.R;
import com.elnovik.WebViewActivity;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.customtabs.CustomTabsHelper;
import com.elnovik.viewadapters.v2.recyclermodels.ItemViewHeaderModel;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;

import standin.StandInServer;

/** The article options of the item view. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ArticleOptionsTest {
    @Rule
    public final TestRule openedItems = ItemViews.forgetOpenedItems();

    @Test
    public void saveShareAndMoreCoverageFromTheOpenStory() throws Exception {
        Activity main = ItemViews.launch();
        ItemViewActivity item = ItemViews.openStory(main, MARS);
        View header = pageRow(item, ItemViewHeaderModel.ViewHolder.class);

        View save = header.findViewById(R.id.imageViewReadLaterIcon);
        save.performClick();
        assertTrue(save.isSelected());

        // The count is taken before the tap so that the wait below only looks at requests made
        // after it, since the share report arrives while the looper runs rather than during the
        // click.
        int before = StandInServer.start().requests().size();
        Intent chooser = tap(item, header.findViewById(R.id.imageViewShareIcon));
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser only wraps the real send intent under EXTRA_INTENT, so the story title has
        // to be looked for in that inner intent's text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(MARS));
        ItemViews.waitFor("the share report", () -> ItemViews.requestsSince(before)
                .contains("POST https://content.elnovik.test/api/world/item_shared.json"));

        Intent coverage = tap(item, header.findViewById(R.id.option_more_sources));
        assertEquals(CoverageVideoFeedActivity.class.getName(), coverage.getComponent().getClassName());
        // The coverage intent was only recorded, not launched, so the activity is built from it
        // here; rowWith throws if no row of its list shows that title.
        CoverageVideoFeedActivity sources = ItemViews.start(coverage);
        RecyclerView list = sources.findViewById(R.id.recycler_view);
        ItemViews.rowWith(list, "Sample return craft cleared for assembly");

        // Closing the item view leads back to the feed. The saved story must then be listed in the
        // Saved tab, and tapping its save icon again must drop it; the wait accepts either an
        // empty list or one without the title.
        item.finish();
        main.findViewById(R.id.tab_saved_items).performClick();
        ItemViews.waitFor("the Saved tab", () -> main.findViewById(R.id.tab_saved_items).isSelected());
        RecyclerView saved = ItemViews.visibleFeed(main);
        View savedCard = ItemViews.rowWith(saved, MARS);
        savedCard.findViewById(R.id.imageViewReadLaterIcon).performClick();
        ItemViews.waitFor("the unsaved story to leave the Saved tab", () -> saved.getAdapter().getItemCount() == 0
                || !ItemViews.hasText(saved, MARS));
    }

    @Test
    public void readOnSiteOpensTheWebViewTheExternalBrowserOrACustomTab() throws Exception {
        ItemViewActivity item = ItemViews.openStory(ItemViews.launch(), MARS);
        View readOnSite = pageRow(item, ItemViewHeaderModel.ViewHolder.class).findViewById(R.id.imageViewWebviewIcon);
        // The address all three read-on-site modes below must open for this story.
        String uri = "https://globereview.elnovik.test/articles/100036";

        Intent web = tap(item, readOnSite);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        WebViewActivity page = ItemViews.start(web);
        assertEquals(uri, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

        // With this preference on, the tap gives an implicit VIEW intent with no component, which
        // leaves the choice of app to the system. It is switched off again before the next tap.
        SharedPreference.writeBoolean("externalBrowserEnabled", true);
        Intent browser = tap(item, readOnSite);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(uri, browser.getDataString());
        assertNull(browser.getComponent());
        SharedPreference.writeBoolean("externalBrowserEnabled", false);

        // Once a package offers both a browsable VIEW activity and a Custom Tabs service, the tap
        // targets that package and carries the Custom Tabs session extra.
        installCustomTabsBrowser();
        Intent tab = tap(item, readOnSite);
        assertEquals("org.example.browser", tab.getPackage());
        assertEquals(uri, tab.getDataString());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
    }

    /** The app keeps the browser it chose for Custom Tabs; the next test's device has none. */
    @After
    public void forgetTheCustomTabsBrowser() throws Exception {
        Field chosen = CustomTabsHelper.class.getDeclaredField("packageNameToUse");
        chosen.setAccessible(true);
        chosen.set(null, null);
    }

    /**
     * Registers two components under one package: an activity taking http and https VIEW intents
     * in the default and browsable categories, and a service answering the Custom Tabs service
     * action.
     */
    private static void installCustomTabsBrowser() {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName activity = new ComponentName("org.example.browser", "org.example.browser.Browser");
        packages.addActivityIfNotPresent(activity);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addDataScheme("http");
        view.addDataScheme("https");
        packages.addIntentFilterForActivity(activity, view);
        ComponentName service = new ComponentName("org.example.browser", "org.example.browser.CustomTabs");
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
    }
}
