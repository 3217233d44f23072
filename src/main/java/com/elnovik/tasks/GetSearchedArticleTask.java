/*
 * Searches articles for the query in params[0]. It fetches a JSON file from the current locale's
 * static content host and parses it into a SearchArticleModel, which goes to the GetSearchArticles
 * callback.
 */
package com.elnovik.tasks;

import android.content.Context;

import com.google.gson.Gson;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;
import com.elnovik.model.SearchArticleModel;
import com.elnovik.utilities.UrlEncoder;

public class GetSearchedArticleTask extends RetryNetworkTask<String, Void, Void> {
    /**
     * Set by onCancelled and checked only at the start of doInBackground.
     */
    private boolean isCanceled = false;
    private GetSearchArticles mResult;
    private SearchArticleModel mResultModel;

    public GetSearchedArticleTask(Context context, GetSearchArticles callback) {
        super(context);
        this.mResult = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(String... params) {
        if (!isCanceled) {

            SourceLocale locale = LocaleManager.getInstance().getCurrentLocale();
            String url = locale.getStaticContentHost() + "api3/" +
                    locale.getSubsystem() + "/search/" + UrlEncoder.encode(params[0]) + ".json";
            String json = execute(url);

            try {
                Gson gson = new Gson();
                // If parsing throws, mResultModel stays null and the callback receives
                // onReceiveError.
                mResultModel = gson.fromJson(json, SearchArticleModel.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // AsyncTask calls this only for tasks that were not cancelled, so a cancelled search
        // reaches neither callback method.
        if (mResultModel != null) {

            mResult.onReceiveResult(mResultModel);
        } else {
            mResult.onReceiveError();
        }
        super.onPostExecute(aVoid);
    }

    @Override
    protected void onCancelled() {
        isCanceled = true;
        super.onCancelled();
    }

    public interface GetSearchArticles {
        void onReceiveError();

        void onReceiveResult(SearchArticleModel resultModel);
    }
}
