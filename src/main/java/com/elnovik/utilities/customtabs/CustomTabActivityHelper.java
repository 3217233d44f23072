/*
 * Opens article links in a Custom Tab using the browser package chosen by CustomTabsHelper,
 * falling back to WebviewFallback when no such browser exists. Each instance also keeps a service
 * binding whose session can warm up the browser, carry a share action button and report navigation
 * events back. bindCustomTabsService must run and onServiceConnected must arrive before getSession
 * or mayLaunchUrl return a session or true; unbinding or disconnection clears that state again.
 * The static launch helpers record the last intent, the original URI and a retry counter in static
 * fields, which onNavigationEvent reads to relaunch a failed page with a differently built URL.
 * Links from sources whose name contains "Sun" get a referral query appended once.
 */
package com.elnovik.utilities.customtabs;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.elnovik.ActionBarFragmentActivity;
import com.elnovik.R;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.LogUtils;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import okhttp3.HttpUrl;

/**
 * This is a helper class to manage the connection to the Custom Tabs Service.
 * mayLaunchUrl() and customTabsSession should only be called if mClient is not null which
 * means there is a valid binding connection.
 */
public class CustomTabActivityHelper extends CustomTabsCallback
        implements ServiceConnectionCallback {

    private static final String TAG = CustomTabActivityHelper.class.getCanonicalName();

    private CustomTabsSession mCustomTabsSession;
    private CustomTabsClient mClient;
    private CustomTabsServiceConnection mConnection;
    private ConnectionCallback mConnectionCallback;
    /**
     * Static and shared by all instances: openCustomTab resets it to 0 on each launch and each
     * failed navigation raises it, up to 2, which selects the URL form getURL returns.
     */
    private static int redirectCount = 0;
    private static RelatedItems articleSource;
    /**
     * Overwritten by every getURL call; onNavigationEvent rebuilds the retry URL from it.
     */
    private static Uri originalURL;
    /**
     * The intent of the most recent launch, kept so a failed page can be reopened with the same
     * toolbar, animations and session.
     */
    private static CustomTabsIntent lastIntent;
    /**
     * Set by bindCustomTabsService and cleared on unbind or disconnect. While it is null, failed
     * navigations are not retried.
     */
    private Activity activity;

    /**
     * Opens the URL on a Custom Tab if possible. Otherwise fallsback to opening it on a WebView.
     *
     * @param activity The host activity.
     * @param customTabsIntent a CustomTabsIntent to be used if Custom Tabs is available.
     * @param uri the Uri to be opened.
     * @param fallback a CustomTabFallback to be used if Custom Tabs is not available.
     */
    public static void openCustomTab(Activity activity,
            CustomTabsIntent customTabsIntent,
            Uri uri,
            RelatedItems article,
            CustomTabFallback fallback) {
        // A null package name means no installed browser supports Custom Tabs; with a null
        // fallback the call then does nothing.
        String packageName = CustomTabsHelper.getPackageNameToUse(activity);

        //If we cant find a package name, it means there's no browser that supports
        //Chrome Custom Tabs installed. So, we fallback to the webview
        if (packageName == null) {
            if (fallback != null) {
                fallback.openUri(activity, uri);
            }
        } else {
            //reset redirectCount
            redirectCount = 0;
            //check the URI based on the source name (avoid dead links)
            String uriString = getURL(uri,article);
            //set the last customTabsIntent
            lastIntent = customTabsIntent;
            // Pins the intent to the chosen browser package. At launch the referral query is added
            // for "Sun" sources only when the string does not already contain it, so a URI that
            // got it from getURL is not given it twice.
            customTabsIntent.intent.setPackage(packageName);
            //launch the custom tab
            customTabsIntent.launchUrl(activity, Uri.parse(article != null && article.getAssociatedSource().contains("Sun") 
                    && !uriString.contains("/?utm_source=elnovik&utm_medium=referral&utm_campaign=elnovik") ? uriString.concat("/?utm_source=elnovik&utm_medium=referral&utm_campaign=elnovik") :
                    uriString));
        }
    }

    public static String getURL(Uri originalURI, RelatedItems article){
        originalURL = originalURI;
        HttpUrl httpURI = HttpUrl.parse(originalURI.toString());

        URL originUrl = null;
        try {
            originUrl = new URL(originalURL.toString());
            URI originUri = new URI(originUrl.getProtocol(), originUrl.getUserInfo(), originUrl.getHost(), originUrl.getPort(), originUrl.getPath(), originUrl.getQuery(), originUrl.getRef());
            String urlSuccessful;
            //Implementaion of utm source to Sun articles
            if (article != null && article.getAssociatedSource().contains("Sun")){
                if(originUri.toURL().toString().contains("/?utm_source=elnovik&utm_medium=referral&utm_campaign=elnovik")){
                    urlSuccessful = originUri.toURL().toString();
                } else {
                    urlSuccessful = originUri.toURL().toString().concat("/?utm_source=elnovik&utm_medium=referral&utm_campaign=elnovik");
                }
            } else {
                urlSuccessful = originUri.toURL().toString();
            }
            if (redirectCount == 0) {
                //first redirect URL encoded
                Log.e("encoded url", urlSuccessful);
                return urlSuccessful;
            } else if (redirectCount == 1) {
                //then, try with parse URI - decoded
                Log.e("encoded 1 url", urlSuccessful);
                return Uri.decode(urlSuccessful);
            }
        } catch (MalformedURLException | URISyntaxException e) {
            e.printStackTrace();
        }
        //parse only if retry should be done with the first
        return httpURI != null ? httpURI.toString() : originalURI.toString();
    }


    /**
     * Call it from models (non activity classes) to read the article on a custom tab
     */
    public static void readArticle(Activity activity, String url) {
        // isCustomTabsAvailable always returns true, so the WebView branch is never taken here; a
        // missing browser is handled inside openCustomTab instead.
        if (isCustomTabsAvailable()) {
            //we have custom tabs available, open a custom tab
            openCustomTab(activity, url);
        } else {
            //no custom tabs, continue within the model
            new WebviewFallback(url).openUri(activity, Uri.parse(url));
        }
    }

    /**
     * Call it from models (non activity classes) to read the article on a custom tab
     */
    public static void readArticle(Activity activity, RelatedItems article) {
        // Same flow as the String overload, but it opens the share-enabled tab built from the
        // article.
        if (isCustomTabsAvailable()) {
            //we have custom tabs available, open a custom tab
            openCustomTab(activity, article);
        } else {
            //no custom tabs, continue within the model
            new WebviewFallback(article).openUri(activity,
                    Uri.parse(article != null && article.getAssociatedSource().contains("Sun") ?
                            article.uri.concat("/?utm_source=elnovik&utm_medium=referral&utm_campaign=elnovik")
                            : article.uri));
        }
    }

    //TODO change this
    public static boolean isCustomTabsAvailable() {
        // Hard-coded result, so callers always take the Custom Tab path.
        return true;
    }

    /**
     * Builds a tab with no session and no share button. It passes the static articleSource as the
     * article, so the "Sun" referral handling depends on that field rather than on anything about
     * this URL.
     */
    public static void openCustomTab(Activity activity, String url) {
        CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
        intentBuilder.setToolbarColor(activity.getResources().getColor(R.color.primary));
        intentBuilder.setShowTitle(true);
        intentBuilder.setStartAnimations(activity, R.anim.slide_in_right, R.anim.slide_out_left);
        intentBuilder.setExitAnimations(activity, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        CustomTabsIntent customTabsIntent = intentBuilder.build();
        openCustomTab(activity, customTabsIntent, Uri.parse(url), articleSource,
                new WebviewFallback(url));
    }

    /**
     * The activity must be an ActionBarFragmentActivity, or the cast throws. Its helper's session
     * ties the tab's navigation callbacks to that helper.
     */
    public static void openCustomTab(Activity activity, RelatedItems article) {
        //we need to create a new session to add the share button to the custom tab
        ActionBarFragmentActivity actionBarFragmentActivity = (ActionBarFragmentActivity) activity;
        CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder(actionBarFragmentActivity.mCustomTabActivityHelper.getSession());
        intentBuilder.setToolbarColor(activity.getResources().getColor(R.color.primary));
        String shareIconDescription = activity.getString(R.string.share_article_with);
        Bitmap shareBitmap = BitmapFactory.decodeResource(activity.getResources(), android.R.drawable.ic_menu_share);
        Intent shareIntent = new Intent(activity.getApplicationContext(), ShareBroadcastReceiver.class);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, article.title);
        shareIntent.putExtra("itemID", article.getItemID());
        PendingIntent pendingShareIntent;
        // From API 31 a PendingIntent must declare its mutability: FLAG_MUTABLE lets the tab fill
        // in its URL. The item ID, cast to int, is the request code, so each article gets its own
        // PendingIntent, and FLAG_UPDATE_CURRENT replaces the extras when the same article is
        // shared again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            pendingShareIntent = PendingIntent.getBroadcast(activity.getApplicationContext(),
                    (int)article.getItemID(), shareIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            pendingShareIntent = PendingIntent.getBroadcast(activity.getApplicationContext(),
                    (int)article.getItemID(), shareIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        intentBuilder.setActionButton(shareBitmap, shareIconDescription, pendingShareIntent);
        intentBuilder.setShowTitle(true);
        intentBuilder.setStartAnimations(activity, R.anim.slide_in_right, R.anim.slide_out_left);
        intentBuilder.setExitAnimations(activity, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        Log.i("PARSE URI", article.uri);
        CustomTabsIntent customTabsIntent = intentBuilder.build();
        // The referral query is appended here for "Sun" sources. getURL and the launch both check
        // for it before adding, so it ends up in the URL once.
        openCustomTab(activity, customTabsIntent,
                Uri.parse(article != null && article.getAssociatedSource().contains("Sun") ?
                        article.uri.concat("/?utm_source=elnovik&utm_medium=referral&utm_campaign=elnovik")
                        : article.uri),
                article,
                new WebviewFallback(article));
    }

    /**
     * Unbinds the Activity from the Custom Tabs Service.
     *
     * @param activity the activity that is connected to the service.
     */
    public void unbindCustomTabsService(Activity activity) {
        // Does nothing when no bind was started, so a repeated unbind is harmless.
        if (mConnection == null) return;
        activity.unbindService(mConnection);
        mClient = null;
        mCustomTabsSession = null;
        mConnection = null;
        this.activity = null;
    }

    /**
     * @return a CustomTabsSession.
     */
    public CustomTabsSession getSession() {
        // The session is created lazily, once per connected client, and is dropped whenever the
        // client is gone. This helper is registered as its callback, so the tab's navigation
        // events reach onNavigationEvent.
        if (mClient == null) {
            mCustomTabsSession = null;
        } else if (mCustomTabsSession == null) {
            mCustomTabsSession = mClient.newSession(this);
        }
        return mCustomTabsSession;
    }

    /**
     * Register a Callback to be called when connected or disconnected from the Custom Tabs Service.
     * @param connectionCallback
     */
    public void setConnectionCallback(ConnectionCallback connectionCallback) {
        this.mConnectionCallback = connectionCallback;
    }

    /**
     * Binds the Activity to the Custom Tabs Service.
     * @param activity the activity to be binded to the service.
     */
    public void bindCustomTabsService(Activity activity) {
        // Does nothing while already connected or when no supporting browser is installed.
        if (mClient != null) return;

        String packageName = CustomTabsHelper.getPackageNameToUse(activity);
        if (packageName == null) return;

        // The connection reports back through this helper as its ServiceConnectionCallback;
        // mClient stays null until onServiceConnected runs.
        mConnection = new ServiceConnection(this);
        CustomTabsClient.bindCustomTabsService(activity, packageName, mConnection);
        this.activity = activity;
    }

    /**
     * @see {@link CustomTabsSession#mayLaunchUrl}.
     */
    public boolean mayLaunchUrl(Uri uri, Bundle extras, List<Bundle> otherLikelyBundles) {
        // Returns false until the service connection delivers a client.
        if (mClient == null) return false;

        CustomTabsSession session = getSession();
        if (session == null) return false;

        return session.mayLaunchUrl(uri, extras, otherLikelyBundles);
    }

    @Override
    public void onServiceConnected(CustomTabsClient client) {
        mClient = client;
        // Asks the browser to start up early; 0L passes no flags.
        mClient.warmup(0L);
        if (mConnectionCallback != null) mConnectionCallback.onCustomTabsConnected();
    }

    @Override
    public void onServiceDisconnected() {
        // Clearing the client, session and activity makes later getSession calls return null and
        // stops onNavigationEvent from relaunching.
        mClient = null;
        mCustomTabsSession = null;
        activity = null;
        if (mConnectionCallback != null) mConnectionCallback.onCustomTabsDisconnected();
    }

    /**
     * Register a callback to be called only once when connected to the Custom Tabs Service.
     */
    public interface ConnectionCallback {
        /**
         * Called when connected to the Custom Tabs Service.
         */
        void onCustomTabsConnected();
        /**
         * Called when disconnected to the Custom Tabs Service.
         */
        void onCustomTabsDisconnected();
    }

    /**
     * To be used as a fallback to open the Uri when Custom Tabs is not available.
     */
    public interface CustomTabFallback {
        /**
         * @param activity The Activity that wants to open the Uri.
         * @param uri The uri to be opened by the fallback.
         */
        void openUri(Activity activity, Uri uri);
    }

    @Override
    public void onNavigationEvent(int navigationEvent, Bundle extras) {
        super.onNavigationEvent(navigationEvent, extras);
        LogUtils.LOGV(TAG, String.format("Status is %d", navigationEvent));
        // Only event 3, CustomTabsCallback.NAVIGATION_FAILED, is handled. The launch used the
        // percent-quoted URL; the first failure raises redirectCount to 1 and retries with that
        // URL decoded; the second raises it to 2 and retries with the HttpUrl form; later failures
        // are ignored until the next openCustomTab resets the counter.
        switch (navigationEvent) {
            //If the page failed to load, we retry with a different link
            case NAVIGATION_FAILED:
                if (redirectCount < 2) {
                    redirectCount++;
                    //treat the URI
                    String newUriDecodedOrEncoded = getURL(originalURL, articleSource);
                    LogUtils.LOGW(TAG, String.format("Failed to load page - trying %s , retry %d ",
                            newUriDecodedOrEncoded, redirectCount));
                    //launch a new custom tab
                    if (lastIntent != null && activity != null) {
                        // Needs both the last intent and a bound activity; without them the
                        // counter still advances but no tab opens.
                        lastIntent.launchUrl(activity, Uri.parse(newUriDecodedOrEncoded));
                    }
                }
                break;
            default:
                return;
        }
    }

}
