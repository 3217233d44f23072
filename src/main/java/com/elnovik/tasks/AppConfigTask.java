/*
 * Fetches the body at one URL over HTTPS on a background thread and passes it to an
 * AppConfigResult callback. A non-null body goes to onReceiveResult. A null body, or any exception
 * during the fetch, goes to onReceiveError.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.elnovik.connection.HTTPSConnection;
import com.elnovik.utilities.LogUtils;

public class AppConfigTask extends AsyncTask<String, String, String> {
    private Context mContext;
    private AppConfigResult mResult;

    public AppConfigTask(AppConfigResult callback, Context context) {
        this.mResult = callback;
        this.mContext = context;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // Only the first argument is used; calling execute with no arguments throws here, and
            // the catch turns that into a null result.
            String url = params[0];
            LogUtils.LOGI("Api url :", url);
            HTTPSConnection connection = new HTTPSConnection(mContext);
            return connection.getDataFromServer(url);
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result != null) {
            mResult.onReceiveResult(result);
        } else {
            mResult.onReceiveError();
        }
        super.onPostExecute(result);
    }

    public interface AppConfigResult {
        void onReceiveResult(String result);

        void onReceiveError();
    }
}
