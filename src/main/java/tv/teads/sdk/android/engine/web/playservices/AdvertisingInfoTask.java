/*
 * Fetches the advertising id and the limit-ad-tracking flag off the main thread and hands both to
 * a listener when it finishes. Only the first context passed to execute is used. Any failure,
 * including the Play Services library being absent at runtime, is logged and yields an empty id
 * with tracking not limited, so the listener is still called.
 */
package tv.teads.sdk.android.engine.web.playservices;

import android.content.Context;
import android.os.AsyncTask;

import androidx.core.util.Pair;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import tv.teads.logger.ConsoleLog;

class AdvertisingInfoTask extends AsyncTask<Context, Void, Pair<String, Boolean>> {

    private Listener listener;

    public AdvertisingInfoTask(final Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Pair<String, Boolean> doInBackground(final Context... contextArray) {
        final Context context = contextArray[0];
        String advertisingId = "";
        // The listener receives these defaults whenever the lookup throws.
        Boolean limitAdTracking = false;

        try {
            AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if(idInfo == null)
                throw new NullPointerException("Unable to retrieve AdvertisingId, null IdInto");

            advertisingId = idInfo.getId();
            limitAdTracking = idInfo.isLimitAdTrackingEnabled();

        } catch (Throwable throwable) {
            // Catching Throwable lets a missing-class error, and not only exceptions, fall back to
            // the defaults.
            if(throwable instanceof NoClassDefFoundError || throwable instanceof ClassNotFoundException)
                ConsoleLog.e(AdvertisingInfoTask.class.getSimpleName(), "Google Play Services is not available, did you forget to add it to your dependencies?", throwable);
            else
                ConsoleLog.e(AdvertisingInfoTask.class.getSimpleName(), "Exception while getting AdvertisingId", throwable);
        }

        return new Pair<>(advertisingId, limitAdTracking);
    }

    @Override
    protected void onPostExecute(final Pair<String, Boolean> result) {
        super.onPostExecute(result);
        final boolean limitAdTracking = result.second != null ? result.second : false;
        // Runs on the main thread, where AsyncTask delivers its result.
        listener.onAdvertisingIdReceived(result.first, limitAdTracking);
    }

    public interface Listener {
        void onAdvertisingIdReceived(final String advertisingId, final boolean limitAdTracking);
    }
}
