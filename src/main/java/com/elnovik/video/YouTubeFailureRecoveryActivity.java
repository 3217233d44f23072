/*
 * Base of the screen that plays a YouTube video (VideoPlayerActivity). Its callbacks name Google's
 * player API through the stand-in types in com.google.android.youtube.player; the playing itself
 * is done by the served android-youtube-player view with the id youtube_view that the subclass
 * sets as its content. Once that content is set, this activity hands the view its lifecycle, so
 * the player pauses with the screen and is released when it is destroyed, and watches it: when the
 * player is ready the subclass hears onInitializationSuccess, and when it fails the player error
 * is shown and the screen closes, since nothing can be played.
 */
package com.elnovik.video;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elnovik.R;
import com.elnovik.utilities.LogUtils;
import com.google.android.youtube.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

public abstract class YouTubeFailureRecoveryActivity extends AppCompatActivity {
    private static final String TAG = "YouTubeFailureRecovery";

    private YouTubePlayerView playerView;
    private boolean wasRestored;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        wasRestored = savedInstanceState != null;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        View view = findViewById(R.id.youtube_view);
        if (view instanceof YouTubePlayerView && view != playerView) {
            playerView = (YouTubePlayerView) view;
            getLifecycle().addObserver(playerView);
            playerView.addYouTubePlayerListener(new AbstractYouTubePlayerListener() {
                @Override
                public void onReady(com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer player) {
                    // The served player plays in the stand-in's place, so no stand-in player is
                    // handed over.
                    onInitializationSuccess(getYouTubePlayerProvider(), null, wasRestored);
                }

                @Override
                public void onError(com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer player,
                                    PlayerConstants.PlayerError error) {
                    onInitializationFailure(error);
                }
            });
        }
    }

    /**
     * Shows why the video cannot be played and leaves the screen.
     */
    protected void onInitializationFailure(PlayerConstants.PlayerError error) {
        LogUtils.LOGE(TAG, "Player failed: " + error);
        Toast.makeText(this, getString(R.string.error_player, error.name()), Toast.LENGTH_LONG).show();
        finish();
    }

    public abstract void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player,
                                                 boolean wasRestored);

    protected abstract YouTubePlayer.Provider getYouTubePlayerProvider();
}
