package com.elnovik.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.JsonObject;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.LogUtils;

import java.util.HashSet;
import java.util.Set;

import okhttp3.Response;

/**
 * Reports to the server that the user opened an item: POST {"user":identity, "uri":item URI} to
 * {content host, https}api/{subsystem}/item_opened.json. Each item is reported once while the app
 * runs (canReportItem).
 */
public class ReportItemOpenedTask extends AsyncTask<String, Void, Boolean> {
    private static final String TAG = "ReportItemOpenedTask";
    private static final Set<Long> reportedItems = new HashSet<>();

    private final Context mContext;

    public ReportItemOpenedTask(Context context) {
        this.mContext = context.getApplicationContext();
    }

    /**
     * True the first time it is asked about an item, false after that.
     */
    public static synchronized boolean canReportItem(long itemID) {
        return reportedItems.add(itemID);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        if (params == null || params.length == 0) {
            return false;
        }
        SourceLocale locale = LocaleManager.getInstance().getCurrentLocale();
        String url = locale.getContentHost().replaceFirst("^http://", "https://")
                + "api/" + locale.getSubsystem() + "/item_opened.json";

        JsonObject body = new JsonObject();
        body.add("user", CommentsManager.getBaseJsonObject());
        body.addProperty("uri", params[0]);
        try (Response response = new HTTPSConnection(mContext).post(url, body.toString())) {
            return response.isSuccessful();
        } catch (Exception e) {
            LogUtils.LOGW(TAG, "Could not report the opened item: " + e.getMessage());
            return false;
        }
    }
}
