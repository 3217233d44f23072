package com.elnovik.utilities.customtabs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.elnovik.share.ShareLogic;
import com.elnovik.utilities.LogUtils;

/**
 * Receives the share action button of a Custom Tab. The tab puts the URL it shows into the
 * intent's data; the article's title and item id come from the extras set when the tab was
 * built. It opens the app's share chooser for that page.
 */
public class ShareBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "ShareBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String url = intent.getDataString();
        if (TextUtils.isEmpty(url)) {
            LogUtils.LOGW(TAG, "No URL to share");
            return;
        }
        String title = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        long itemId = intent.getLongExtra("itemID", 0L);
        Intent shareIntent = new ShareLogic(context, url, title, itemId).getShareItemIntent(true);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(shareIntent);
    }
}
