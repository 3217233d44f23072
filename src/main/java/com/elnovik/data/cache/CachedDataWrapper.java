package com.elnovik.data.cache;

import java.util.concurrent.TimeUnit;

/**
 * Data kept in memory with the time it was set; it counts as expired after EXPIRATION_MILLIS, the
 * same ten minutes after which CommunityFragment fetches its feed again.
 */
public class CachedDataWrapper<T> {

    public static final long EXPIRATION_MILLIS = TimeUnit.MINUTES.toMillis(10);

    private T data;
    private long time;

    public CachedDataWrapper(T data) {
        setData(data);
    }

    public T getData() {
        return data;
    }

    /**
     * Replaces the data and restarts the expiration time.
     */
    public void setData(T data) {
        this.data = data;
        this.time = System.currentTimeMillis();
    }

    public boolean isExpired() {
        return System.currentTimeMillis() - time > EXPIRATION_MILLIS;
    }
}
