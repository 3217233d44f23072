package com.elnovik.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.utilities.CommonUtilities;

import java.util.Arrays;

/**
 * Shares an item: a chooser for apps that take text, offering the item's title and URI. share()
 * opens it, logs the share with the caller's event parameters and reports it to the server.
 */
public class ShareLogic {

    private final Context context;
    private final String uri;
    private final String title;
    private final long itemId;

    public ShareLogic(Context context, String uri, String title, long itemId) {
        this.context = context;
        this.uri = uri;
        this.title = title;
        this.itemId = itemId;
    }

    /**
     * The chooser intent; newTask adds FLAG_ACTIVITY_NEW_TASK, which a start from outside an
     * activity (a notification action, a service) needs.
     */
    public Intent getShareItemIntent(boolean newTask) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sendIntent.putExtra(Intent.EXTRA_TEXT, title == null ? uri : title + "\n" + uri);

        Intent chooser = Intent.createChooser(sendIntent, context.getString(R.string.share_article_with));
        if (newTask) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return chooser;
    }

    public void share(EventParameter... parameters) {
        context.startActivity(getShareItemIntent(!(context instanceof Activity)));
        EventParameter[] eventParameters = Arrays.copyOf(parameters, parameters.length + 1);
        eventParameters[parameters.length] = EventParameter.from("Item ID", itemId);
        AnalyticsManager.log("Item shared", eventParameters);
        CommonUtilities.notifyShareToServer(context, uri);
    }
}
