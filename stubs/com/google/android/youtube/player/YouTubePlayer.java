/*
 * Stand-in for the YouTube Android Player API, which no package registry serves: the player
 * interface with only the members that this app calls.
 */
package com.google.android.youtube.player;

/**
 * Carries only two player methods and an empty ErrorReason, both fuller in the real API.
 */
public interface YouTubePlayer {

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void play();

    interface Provider {
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    enum ErrorReason {
    }
}
