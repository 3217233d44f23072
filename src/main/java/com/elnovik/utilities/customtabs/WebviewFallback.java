/*
 * Passes the link to WebViewActivity as the "uri" extra, with the article's title and source
 * beside it when they are known.
 */
package com.elnovik.utilities.customtabs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.elnovik.WebViewActivity;
import com.elnovik.model.RelatedItems;

/**
 * Opens the link in the app's WebViewActivity when no browser supports Custom Tabs.
 */
public class WebviewFallback implements CustomTabActivityHelper.CustomTabFallback {

    private final String title;
    private final String associatedSource;

    /**
     * Built from a link alone, so the intent carries only the "uri" extra.
     */
    public WebviewFallback(String url) {
        this.title = null;
        this.associatedSource = null;
    }

    public WebviewFallback(RelatedItems article) {
        this.title = article != null ? article.getTitle() : null;
        this.associatedSource = article != null ? article.getAssociatedSource() : null;
    }

    @Override
    public void openUri(Activity activity, Uri uri) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("uri", uri.toString());
        // Unknown values are left out of the intent rather than sent as null.
        if (title != null) {
            intent.putExtra("title", title);
        }
        if (associatedSource != null) {
            intent.putExtra("associatedSource", associatedSource);
        }
        activity.startActivity(intent);
    }
}
