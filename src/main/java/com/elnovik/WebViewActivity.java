/*
 * Shows an article's page inside the app when neither the external browser nor a custom tab is
 * used: CommonUtilities.redirectToSite and the widget (with skip-to-site on) open it with the
 * extras title, uri and associatedSource. The source names the toolbar and the title is its
 * subtitle. Links stay in the page's WebView; back walks the page history before leaving. The
 * menu (menu_webview_activity) goes back, forward, reloads and shares the page shown.
 */
package com.elnovik;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import com.elnovik.utilities.LogUtils;

/**
 * Holds one WebView for the life of the activity: onCreate sets it up and loads the page, the menu
 * and the back key move through its history, and the lifecycle callbacks pass pausing, resuming,
 * state saving and destruction on to it.
 */
public class WebViewActivity extends ActionBarFragmentActivity {
    private static final String TAG = "WebViewActivity";

    private WebView webView;
    /**
     * Shown when a page starts, hidden when it finishes, and filled in between with the 0 to 100
     * progress reported by the chrome client.
     */
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        // Any of these extras may be missing: a missing source or title shows as an empty string,
        // and a missing or empty uri closes the activity unless there is saved state to restore.
        String uri = getIntent().getStringExtra("uri");
        String title = getIntent().getStringExtra("title");
        String source = getIntent().getStringExtra("associatedSource");

        // The layout may lack the toolbar, and then no action bar is set up and the title lines
        // are skipped.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
            getSupportActionBar().setTitle(TextUtils.isEmpty(source) ? "" : source);
            getSupportActionBar().setSubtitle(TextUtils.isEmpty(title) ? "" : title);
        }

        progressBar = (ProgressBar) findViewById(R.id.progress);
        webView = (WebView) findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage let script-driven pages run. Overview mode with a wide
        // viewport fits the page width to the screen, and pinch zoom stays available while the
        // on-screen zoom buttons are hidden.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        // Setting a WebViewClient keeps links the page follows inside this WebView instead of
        // handing them to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                // The history may have changed, so the menu is rebuilt and onPrepareOptionsMenu
                // reads canGoBack and canGoForward again for the previous and next items.
                invalidateOptionsMenu();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
            }
        });

        // After recreation the saved history and current page come back from the bundle written in
        // onSaveInstanceState, so the uri is not loaded a second time.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else if (!TextUtils.isEmpty(uri)) {
            LogUtils.LOGI(TAG, "Loading " + uri);
            webView.loadUrl(uri);
        } else {
            LogUtils.LOGW(TAG, "No page to show");
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_webview_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // findItem returns null for an item the menu lacks, so each item is checked; previous and
        // next are enabled only when the history allows that step.
        MenuItem previous = menu.findItem(R.id.actionPrevious);
        MenuItem next = menu.findItem(R.id.actionNext);
        if (previous != null) previous.setEnabled(webView.canGoBack());
        if (next != null) next.setEnabled(webView.canGoForward());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home leaves at once, without stepping back through the page history as the back key
        // does.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.actionPrevious) {
            // The canGoBack and canGoForward checks still guard the step in case the history
            // changed after the menu was last prepared.
            if (webView.canGoBack()) webView.goBack();
            return true;
        } else if (id == R.id.actionNext) {
            if (webView.canGoForward()) webView.goForward();
            return true;
        } else if (id == R.id.actionRefresh) {
            webView.reload();
            return true;
        } else if (id == R.id.actionShare) {
            sharePage();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void sharePage() {
        // Shares the page currently shown, falling back to the uri the activity was started with
        // when the WebView has no URL yet.
        String url = webView.getUrl();
        if (TextUtils.isEmpty(url)) {
            url = getIntent().getStringExtra("uri");
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
        // A chooser lets the user pick the target app each time; the subject goes in only when a
        // title extra is present.
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_article_with)));
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page history: after following two links, two presses return to the
        // first page and a third leaves the activity.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // saveState writes the WebView's back and forward list into the same bundle that onCreate
        // later passes to restoreState.
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Lets the WebView pause the work it can, such as animations, while the activity is not in
        // front; onResume undoes this.
        if (webView != null) webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) webView.onResume();
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy to release its resources, and it must
        // not be used after this call.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
