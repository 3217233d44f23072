/*
 * Stand-in for the in-read ad SDK's InReadAdView (tv.teads.sdk.android), which no registry
 * serves: loads a plain in-read ad for a placement id (pid) into itself, a 16:9 frame with a text
 * built from the pid, and reports it on the main looper. A pid below 1 fails.
 */
package tv.teads.sdk.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class InReadAdView extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int pid;
    private TeadsListener listener;

    public InReadAdView(Context context) {
        super(context);
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public void setListener(TeadsListener listener) {
        this.listener = listener;
    }

    public void load() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null)
                    return;
                if (pid < 1) {
                    listener.onAdFailedToLoad(new AdFailedReason(AdFailedReason.INVALID_PID, "Invalid pid " + pid));
                    return;
                }
                TextView creative = new TextView(getContext());
                creative.setGravity(Gravity.CENTER);
                creative.setText("Sponsored video · placement " + pid);
                int width = getResources().getDisplayMetrics().widthPixels;
                int height = width * 9 / 16;
                removeAllViews();
                addView(creative, new LayoutParams(LayoutParams.MATCH_PARENT, height));
                listener.onAdLoaded(height);
            }
        });
    }

    /**
     * Releases the ad: the view is emptied and reports nothing more.
     */
    public void clean() {
        handler.removeCallbacksAndMessages(null);
        removeAllViews();
        listener = null;
    }
}
