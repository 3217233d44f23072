/*
 * Age checks for cached data. Each cache key holds, in SharedPreference, the time in ms its data
 * was last filled (ConfigFetcher and SummaryViewFragment write it). A key is expired when that
 * time is older than the given age, or than DEFAULT_MAX_AGE; a key never filled is expired.
 * forceExpiration restarts the key's expiry period from now, so the data fetched now is kept for
 * a full period and an earlier fill time no longer counts.
 */
package com.elnovik.utilities;

import java.util.concurrent.TimeUnit;

public class CacheUtil {
    private static final long DEFAULT_MAX_AGE = TimeUnit.MINUTES.toMillis(10);

    private CacheUtil() {
    }

    public static boolean isCacheExpired(String key) {
        return isCacheExpired(key, DEFAULT_MAX_AGE);
    }

    public static boolean isCacheExpired(String key, long maxAgeMillis) {
        long filledAt = SharedPreference.readLong(key, 0L);
        return filledAt <= 0L || System.currentTimeMillis() - filledAt > maxAgeMillis;
    }

    public static void forceExpiration(String key) {
        SharedPreference.writeLong(key, System.currentTimeMillis());
    }
}
