package com.elnovik;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;

/**
 * Started by the read-later action of an article notification (FCMMessagingService). Saves the
 * notified item for later from the notification's extras (itemID, title, uri, imageURL, when) the
 * way the app saves items, so it shows in the Saved tab, and dismisses the notification, which
 * was posted under the item's id.
 */
public class SaveReadLaterService extends IntentService {
    private static final String TAG = "SaveReadLaterService";

    public SaveReadLaterService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        long itemId = intent.getLongExtra("itemID", 0L);

        RelatedItems item = new RelatedItems();
        item.itemID = itemId;
        item.title = intent.getStringExtra("title");
        item.uri = intent.getStringExtra("uri");
        item.thumbnailUrl = intent.getStringExtra("imageURL");
        item.publicationDate = intent.getLongExtra("when", System.currentTimeMillis());
        CommonUtilities.saveReadLater(this, item);
        LogUtils.LOGI(TAG, "Saved item " + itemId + " for later");

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel((int) itemId);
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), R.string.article_marked_as_read_later, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
