/*
 * Plays a YouTube video whose URL arrives in the "VIDEO_URL" intent extra. onCreate inflates the
 * layout, finds the player view, and reads the URL. playVideo then extracts a video id and
 * registers a listener that loads the video once the player reports ready. When no id can be
 * found, control goes to the inherited onInitializationFailure handler. The overrides typed
 * against the Google YouTube player API do nothing, or return null.
 */
package com.elnovik.video;

import android.os.Bundle;

import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.utilities.LogUtils;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import java.net.MalformedURLException;
import java.net.URL;

public class VideoPlayerActivity extends YouTubeFailureRecoveryActivity {

    private String videoUrl;

    private YouTubePlayerView youTubePlayerView;
    private YouTubePlayer youTubePlayer;
    private YouTubePlayer player;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_controls_demo);
        youTubePlayerView = (YouTubePlayerView) findViewById(R.id.youtube_view);
        // Assumes the launching intent carries extras; getExtras() would otherwise return null
        // here.
        videoUrl = getIntent().getExtras().getString("VIDEO_URL");
        // Lets the view initialize the embedded player by itself, which then fires the onReady
        // listener added in playVideo.
        youTubePlayerView.setEnableAutomaticInitialization(true);
        playVideo();

    }
    private void playVideo() {

        try {
            final String youtubeId = extractYoutubeId(videoUrl);

            if (youtubeId != null) {
                youTubePlayerView.addYouTubePlayerListener(new AbstractYouTubePlayerListener() {
                    @Override
                    public void onReady(YouTubePlayer youTubePlayer) {
                        // Starts playback from second 0 of the extracted id.
                        youTubePlayer.loadVideo(youtubeId, 0);
                    }
                });
                AnalyticsManager.log("User viewed video");
            } else {
                // A URL with no usable id is reported as an invalid request parameter through the
                // parent's failure path instead of loading anything.
                onInitializationFailure(PlayerConstants.PlayerError.INVALID_PARAMETER_IN_REQUEST);
            }


        }catch (MalformedURLException e){
            e.printStackTrace();
        }

    }

    private String extractYoutubeId(String url) throws MalformedURLException {
        String query = null;
        String id = null;
        try {
            query = new URL(url).getQuery();
            if (query != null) {
                String[] params = query.split("&");
                for (String row : params) {
                    String[] pair = row.split("=");
                    if (pair[0].equals("v")) {
                        id = pair[1];
                    }
                }
            }
            if (id == null) {
                String path = new URL(url).getPath();
                if (url.contains("embed")) {
                    id = path.substring(path.lastIndexOf("/") + 1);
                } else if(url.contains("youtu.be")){
                    id = path.substring(path.lastIndexOf("/") + 1);
                } else {
                    id = path.substring(path.lastIndexOf("/") + 1);
                }
            }

        } catch (Exception ex) {
                LogUtils.LOGE("Exception",ex.toString());
        }
        return id;
    }

    @Override
    public void onInitializationSuccess(com.google.android.youtube.player.YouTubePlayer.Provider provider, com.google.android.youtube.player.YouTubePlayer player, boolean wasRestored) {
    }

    @Override
    protected com.google.android.youtube.player.YouTubePlayer.Provider getYouTubePlayerProvider() {
        return null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
