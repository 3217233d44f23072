/*
 * Stand-in for com.google.android.youtube.player.YouTubePlayer of Google's YouTube Android Player
 * API, which no registry serves. It holds only the types VideoPlayerActivity names: the player
 * and its Provider. Videos are played by the served android-youtube-player package
 * (com.pierfrancescosoffritti.androidyoutubeplayer), to which YouTubeFailureRecoveryActivity hands
 * the player view.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

    /**
     * Stand-in for the API's view or fragment that provides a player.
     */
    interface Provider {
    }
}
