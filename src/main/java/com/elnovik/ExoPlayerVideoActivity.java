/*
 * Plays the video of a full-content video block (FullContentVideoModel) full screen. The intent
 * carries the video's address under video_uri. Playback runs in the platform's VideoView with its
 * MediaController; the position is kept across pause and recreation, and a video that cannot be
 * played shows the player error and closes the screen.
 */
package com.elnovik;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.elnovik.grow.AnalyticsManager;
import com.elnovik.utilities.LogUtils;

public class ExoPlayerVideoActivity extends AppCompatActivity {
    private static final String TAG = "ExoPlayerVideoActivity";
    private static final String BUNDLE_POSITION = "bundle_position";

    private VideoView videoView;
    private ProgressBar progressBar;
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_activity);

        String videoUri = getIntent().getStringExtra("video_uri");
        if (TextUtils.isEmpty(videoUri)) {
            LogUtils.LOGW(TAG, "No video to play");
            finish();
            return;
        }
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt(BUNDLE_POSITION, 0);
        }

        videoView = (VideoView) findViewById(R.id.player_view);
        progressBar = (ProgressBar) findViewById(R.id.progress);

        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                progressBar.setVisibility(View.GONE);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                LogUtils.LOGE(TAG, "Could not play video, error " + what + "/" + extra);
                Toast.makeText(ExoPlayerVideoActivity.this, getString(R.string.error_player, String.valueOf(what)),
                        Toast.LENGTH_LONG).show();
                finish();
                return true;
            }
        });

        progressBar.setVisibility(View.VISIBLE);
        videoView.setVideoURI(Uri.parse(videoUri));
        AnalyticsManager.log("User viewed video");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoView != null) {
            videoView.seekTo(position);
            videoView.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null) {
            position = videoView.getCurrentPosition();
            videoView.pause();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(BUNDLE_POSITION, position);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }
}
