/*
 * Holds where an ad view should go, either as a weakly held ViewGroup or as an activity context
 * plus a view id that is resolved on each lookup. An active flag gates retrieval: both setters
 * turn it on, deactivate turns it off, and getViewGroup returns null while it is off. Because the
 * references are weak, the container can disappear once the host releases it.
 */
package tv.teads.sdk.android.engine.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

import tv.teads.logger.ConsoleLog;

/**
 * This represents the container where the Ad view is placed.
 */
public class AdContainer {

    private WeakReference<ViewGroup> containerRef;

    private WeakReference<Context> contextRef;
    private int viewId;
    private boolean active = false;

    public void setViewGroup(ViewGroup viewGroup) {
        this.active = true;
        containerRef = new WeakReference<>(viewGroup);
    }

    public void activate(){
        this.active = true;
    }

    public ViewGroup getViewGroup() {
        if (!active) return null;
        // A directly set ViewGroup takes precedence over the context and id pair, even after its
        // reference has been cleared and yields null.
        if (containerRef != null) return containerRef.get();
        else if (contextRef != null) {
            Context context = contextRef.get();
            // Only an Activity has a window to search, so any other context cannot resolve the id.
            if (context instanceof Activity) {
                try {
                    return findView((Activity) context, viewId);
                } catch (Exception e) {
                    ConsoleLog.w(AdContainer.class.getSimpleName(), "AdContainer findView failed, stacktrace below");
                    e.printStackTrace();
                }
            } else {
                ConsoleLog.w(AdContainer.class.getSimpleName(), "Unable to get the AdContainer view from the id, context is not an activity");
            }
        }
        return null;
    }

    public boolean isActive() {
        return active;
    }

    @Deprecated
    public void setContext(Context context, int viewId) {
        this.active = true;
        contextRef = new WeakReference<>(context);
        this.viewId = viewId;
    }

    public void deactivate(){
        this.active = false;
    }

    private ViewGroup findView(Activity activity, int containerId) {
        // Searches the whole window's view tree from the decor view's root; a match that is not a
        // ViewGroup is logged and treated as absent.
        View targetView = activity.getWindow().getDecorView().getRootView().findViewById(containerId);
        if (targetView instanceof ViewGroup) {
            return (ViewGroup) targetView;
        } else {
            if (targetView != null) {
                ConsoleLog.w(AdContainer.class.getSimpleName(), "AdContainer view is not a ViewGroup, you may want to change that.");
            } else {
                ConsoleLog.d(AdContainer.class.getSimpleName(), "AdContainer view not found, is the id present?");
            }
        }
        return null;
    }

}
