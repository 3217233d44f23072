/*
 * Decides which grow items go into the news feed. A kind of item that the user saw is not added
 * again for a day. When one is shown, the other feeds hear of it ("event_infeed_seen") and drop
 * theirs, so an item is seen in one feed only.
 */
package com.elnovik.grow;

import android.content.Context;
import android.content.Intent;

import com.elnovik.grow.userprofile.infeeds.InFeedItem;
import com.elnovik.utilities.SharedPreference;

import java.util.concurrent.TimeUnit;

public class GrowManager {

    private static final long SHOWN_AGAIN_AFTER_MILLIS = TimeUnit.DAYS.toMillis(1);

    private static String getShownKey(int type) {
        return "grow_shown_" + type;
    }

    public static boolean canAddItem(InFeedItem item) {
        if (item == null) {
            return false;
        }
        long lastShown = SharedPreference.readLong(getShownKey(item.getType()), 0L);
        return System.currentTimeMillis() - lastShown >= SHOWN_AGAIN_AFTER_MILLIS;
    }

    /**
     * Called when the item is first shown in a feed.
     */
    public static void onItemShown(Context context, InFeedItem item) {
        SharedPreference.writeLong(getShownKey(item.getType()), System.currentTimeMillis());
        Intent intent = new Intent("event_infeed_seen");
        intent.putExtra("type", item.getType());
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }

    /**
     * Takes the items of this kind out of every feed.
     */
    public static void removeItem(Context context, InFeedItem item) {
        Intent intent = new Intent("event_remove_gi");
        intent.putExtra("grow_item_type", item.getType());
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }
}
