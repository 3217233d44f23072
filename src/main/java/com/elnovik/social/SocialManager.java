/*
 * Holds the social networks the user can sign in with and tells its listeners when one of them
 * logs in, fails or logs out. Listeners are called on the main thread.
 */
package com.elnovik.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Single shared instance that owns one Facebook and one Google network object. The networks report
 * sign-in outcomes through the package-private dispatch methods, and each event reaches the
 * registered listeners through a post to the main looper.
 */
public class SocialManager {

    public interface SocialListener {
        void onLoggedIn(SocialNetwork social);

        void onError(SocialNetwork social);

        void onLoggedOut(SocialNetwork social);
    }

    /**
     * Created lazily by getInstance, which is synchronized so that two threads racing on first use
     * still get the same instance.
     */
    private static SocialManager instance;

    private final FacebookSocial facebookSocial;
    private final GoogleSocial googleSocial;
    /**
     * Guarded by synchronizing on the list itself: add, remove and the snapshot taken in dispatch
     * all take this lock.
     */
    private final List<SocialListener> listeners;
    private final Handler handler;

    private SocialManager() {
        facebookSocial = new FacebookSocial();
        googleSocial = new GoogleSocial();
        listeners = new ArrayList<>();
        // Bound to the main looper, so every listener callback runs on the main thread whichever
        // thread reported the outcome.
        handler = new Handler(Looper.getMainLooper());
    }

    public static synchronized SocialManager getInstance() {
        if (instance == null) {
            instance = new SocialManager();
        }
        return instance;
    }

    public void addSocialListener(SocialListener listener) {
        synchronized (listeners) {
            // A null listener is dropped, and a listener already present is not added again, so it
            // hears each event once.
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeSocialListener(SocialListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public FacebookSocial getFacebookSocial() {
        return facebookSocial;
    }

    public GoogleSocial getGoogleSocial() {
        return googleSocial;
    }

    public boolean isFacebookLoggedIn() {
        return facebookSocial.isLoggedIn();
    }

    public boolean isGoogleLoggedIn() {
        return googleSocial.isLoggedIn();
    }

    /**
     * The network with the given name, ignoring case; null for an unknown one.
     */
    public SocialNetwork getSocialWithNetworkName(String networkName) {
        // equalsIgnoreCase returns false for a null argument, so a null name falls through to
        // null. For example, "google" matches "Google" and returns googleSocial.
        if (facebookSocial.getNetworkName().equalsIgnoreCase(networkName)) {
            return facebookSocial;
        }
        if (googleSocial.getNetworkName().equalsIgnoreCase(networkName)) {
            return googleSocial;
        }
        return null;
    }

    /**
     * Hands a result to each network; each takes only its own.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Facebook is asked first, and Google sees the result only when Facebook reports it was
        // not its own.
        if (!facebookSocial.onActivityResult(requestCode, resultCode, data)) {
            googleSocial.onActivityResult(requestCode, resultCode, data);
        }
    }

    void dispatchLoggedIn(final SocialNetwork social) {
        dispatch(new Dispatch() {
            @Override
            public void to(SocialListener listener) {
                listener.onLoggedIn(social);
            }
        });
    }

    void dispatchError(final SocialNetwork social) {
        dispatch(new Dispatch() {
            @Override
            public void to(SocialListener listener) {
                listener.onError(social);
            }
        });
    }

    void dispatchLoggedOut(final SocialNetwork social) {
        dispatch(new Dispatch() {
            @Override
            public void to(SocialListener listener) {
                listener.onLoggedOut(social);
            }
        });
    }

    private interface Dispatch {
        void to(SocialListener listener);
    }

    /**
     * Always posts rather than running inline, so delivery happens on a later main-loop turn even
     * when this is called from the main thread.
     */
    private void dispatch(final Dispatch dispatch) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The list is copied under the lock and iterated outside it. A listener can
                // therefore add or remove listeners from its own callback without disturbing this
                // loop, and no lock is held while listener code runs.
                List<SocialListener> copy;
                synchronized (listeners) {
                    copy = new ArrayList<>(listeners);
                }
                for (SocialListener listener : copy) {
                    dispatch.to(listener);
                }
            }
        });
    }
}
