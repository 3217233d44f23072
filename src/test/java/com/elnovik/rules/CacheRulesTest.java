/*
 * Checks the age rules of two caches. CacheUtil keeps a fill time per key in SharedPreference and
 * judges it against ten minutes or a given age. DataManager keeps community entry lists per feed
 * name in CachedDataWrapper, whose time field decides expiry. Ages are simulated by backdating the
 * preference or, through AppStart.set, the wrapper's time field.
 */
package com.elnovik.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elnovik.AppStart;
import com.elnovik.data.DataManager;
import com.elnovik.data.cache.CachedDataWrapper;
import com.elnovik.model.SoapboxEntry;
import com.elnovik.utilities.CacheUtil;
import com.elnovik.utilities.SharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** When cached feeds, ad configs and community entries count as too old and are fetched again. */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {
    private static final long MINUTE = TimeUnit.MINUTES.toMillis(1);

    @Test
    public void cacheKeysExpireByTheirFillTime() {
        String key = "cache_rules_feed";
        // A key that was never filled counts as expired.
        assertTrue("never filled", CacheUtil.isCacheExpired(key));

        // After forceExpiration the key counts as just filled.
        CacheUtil.forceExpiration(key);
        assertFalse("just filled", CacheUtil.isCacheExpired(key));

        // The fill time is the millisecond value stored under the key itself; 11 minutes back
        // exceeds the default ten.
        SharedPreference.writeLong(key, System.currentTimeMillis() - 11 * MINUTE);
        assertTrue("older than the default ten minutes", CacheUtil.isCacheExpired(key));
        assertFalse("within a longer given age", CacheUtil.isCacheExpired(key, TimeUnit.HOURS.toMillis(2)));

        SharedPreference.writeLong(key, System.currentTimeMillis() - 9 * MINUTE);
        assertFalse(CacheUtil.isCacheExpired(key));
        // 9 minutes is within the default ten but beyond the 5 minutes given here.
        assertTrue("older than a shorter given age", CacheUtil.isCacheExpired(key, 5 * MINUTE));

        CacheUtil.forceExpiration(key);
        assertFalse("a new fill restarts the period", CacheUtil.isCacheExpired(key, 5 * MINUTE));
    }

    @Test
    public void communityFeedEntriesAreKeptForTenMinutes() throws Exception {
        DataManager manager = DataManager.getInstance();
        String feed = "cache_rules_mailbox";
        manager.storeSoapboxEntries(feed, entries(7001, 7002));
        CachedDataWrapper<List<SoapboxEntry>> cached = manager.getSoapboxFeedEntries(feed);
        assertEquals(2, cached.getData().size());

        AppStart.set(CachedDataWrapper.class, cached, "time", System.currentTimeMillis() - 9 * MINUTE);
        assertFalse(cached.isExpired());
        AppStart.set(CachedDataWrapper.class, cached, "time", System.currentTimeMillis() - 11 * MINUTE);
        assertTrue(cached.isExpired());
        // Once expired, the manager returns null instead of the old wrapper.
        assertNull("an expired feed is not handed out", manager.getSoapboxFeedEntries(feed));

        manager.storeSoapboxEntries(feed, entries(7003));
        cached = manager.getSoapboxFeedEntries(feed);
        AppStart.set(CachedDataWrapper.class, cached, "time", System.currentTimeMillis() - 11 * MINUTE);
        // Storing over a backdated wrapper gives a fresh one holding only the new entries, so the
        // first id is 7004, not 7003.
        manager.storeSoapboxEntries(feed, entries(7004, 7005));
        assertFalse("new entries restart the period", manager.getSoapboxFeedEntries(feed).isExpired());
        assertEquals(7004, manager.getSoapboxFeedEntries(feed).getData().get(0).getId());

        List<SoapboxEntry> shown = manager.getSoapboxFeedEntries(feed).getData();
        shown.addAll(entries(7006));
        // Storing the handed-out list with 7006 added leaves three entries: 7004, 7005 and 7006.
        manager.storeSoapboxEntries(feed, shown);
        assertEquals("the cached list stored again with an entry more", 3, manager.getSoapboxFeedEntries(feed).getData().size());
    }

    /**
     * Builds entries from JSON written with single quotes; for example, id 7001 gives
     * {'postID':7001,'title':'Post 7001'}.
     */
    private static List<SoapboxEntry> entries(long... ids) {
        List<SoapboxEntry> entries = new ArrayList<>();
        for (long id : ids) {
            entries.add(Rules.json("{'postID':" + id + ",'title':'Post " + id + "'}", SoapboxEntry.class));
        }
        return entries;
    }
}
