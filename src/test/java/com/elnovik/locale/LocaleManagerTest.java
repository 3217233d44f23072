/*
 * Checks how LocaleManager picks the content locale from the app config and the saved preference,
 * and the feed URLs it builds from that locale's host and subsystem. Each test sets the same
 * two-locale config on the application and clears the manager's static mInstance by reflection.
 * getInstance then builds a new manager that reads the config and preference written before it.
 */
package com.elnovik.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.model.Topic;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.SharedPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;

/** The content locale the start picks, and the feed URLs it builds. */
@RunWith(RobolectricTestRunner.class)
public class LocaleManagerTest {
    /**
     * The top-level hosts and subsystem equal those of the en entry, and the first test expects en
     * as the default; de has its own hosts and subsystem.
     */
    private static final String CONFIG = "{\"staticContentHost\":\"https://static.elnovik.test/\","
            + "\"contentHost\":\"https://content.elnovik.test/\",\"subsystem\":\"world\",\"locales\":["
            + "{\"lang\":\"en\",\"staticContentHost\":\"https://static.elnovik.test/\",\"contentHost\":\"https://content.elnovik.test/\",\"subsystem\":\"world\"},"
            + "{\"lang\":\"de\",\"staticContentHost\":\"https://static-de.elnovik.test/\",\"contentHost\":\"https://content-de.elnovik.test/\",\"subsystem\":\"welt\"}]}";

    @Before
    public void setUp() throws Exception {
        ElnoVikApplication.getinstance().setAppConfig(CONFIG);
        // Without this reset the manager from an earlier test would be reused, keeping its locale
        // regardless of the new config and preference.
        Field instance = LocaleManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void defaultLanguageIsTheLocaleWithTheConfigHosts() {
        LocaleManager manager = LocaleManager.getInstance();

        assertEquals("en", manager.findDefaultLang());
        assertEquals("https://static.elnovik.test/", manager.getCurrentLocale().getStaticContentHost());
    }

    @Test
    public void savedLanguageWinsOverTheDefault() {
        // Written before getInstance, so the new manager starts from de.
        SharedPreference.writeString("current_locale", "de");

        assertEquals("welt", LocaleManager.getInstance().getCurrentLocale().getSubsystem());
    }

    @Test
    public void timePerspectiveMapsMajorNewestAndDiscussed() {
        LocaleManager manager = LocaleManager.getInstance();

        // These are the values placed in the feed URLs below, for example 24 for major and 168 for
        // discussed.
        assertEquals(24, manager.getTimePerspective(Constants.PERSPECTIVE_MAJOR));
        assertEquals(0, manager.getTimePerspective(Constants.PERSPECTIVE_NEWEST));
        assertEquals(168, manager.getTimePerspective(Constants.PERSPECTIVE_DISCUSSED));
    }

    @Test
    public void feedUrlsCarryPerspectiveSortAndPaging() {
        LocaleManager manager = LocaleManager.getInstance();

        // Each feed URL carries the perspective value, the topic, the offset and the count. A
        // sortBy parameter is added only for newest and discussed; major has none.
        assertEquals("https://static.elnovik.test/api6/world/get_mixed_summary_global/24/All%20Topics/0/20.json?proprietaryContent=1",
                manager.getAllNewsURL(0, 20, Constants.PERSPECTIVE_MAJOR));
        assertEquals("https://static.elnovik.test/api6/world/get_mixed_summary_global/0/All%20Topics/20/20.json?sortBy=newest&proprietaryContent=1",
                manager.getAllNewsURL(20, 20, Constants.PERSPECTIVE_NEWEST));
        // The My Topics URL lists the topics as Business then Sports, although they were passed as
        // Sports then Business.
        assertEquals("https://static.elnovik.test/api6/world/get_my_news_global/168/0/20/Business/Sports.json?sortBy=discussed&proprietaryContent=1",
                manager.getMyTopicsURL(0, 20, Constants.PERSPECTIVE_DISCUSSED, Arrays.asList(new Topic("Sports", 1, true), new Topic("Business", 1, true))));
        assertEquals("https://static.elnovik.test/api3/world/get_notifications_summary/0/20.json", manager.getNotificationsURL(0, 20));
        // The notifications URL uses api3 with no proprietaryContent flag, while the feed and
        // cluster URLs use api6 with it.
        assertEquals("https://static.elnovik.test/api6/world/get_cluster_global/42.json?proprietaryContent=1", manager.getSingleClusterURL(42));
    }

    @Test
    public void setLocaleSwitchesHostsAndTellsTheApp() {
        LocaleManager manager = LocaleManager.getInstance();

        // Switching to de saves it under current_locale, moves the hosts and broadcasts
        // event_language_changed.
        manager.setLocale("de", RuntimeEnvironment.getApplication());

        assertEquals("https://static-de.elnovik.test/", manager.getCurrentLocale().getStaticContentHost());
        assertEquals("de", SharedPreference.readString("current_locale", ""));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> "event_language_changed".equals(intent.getAction())));
        // fr has no entry in the config, so the call leaves de in place.
        manager.setLocale("fr", RuntimeEnvironment.getApplication());
        assertEquals("de", manager.getCurrentLocale().getLang());
    }
}
