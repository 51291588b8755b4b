/*
 * Stand-in for the YouTube Android Player API's YouTubePlayer: the player interface with the
 * callbacks the app implements. YouTubePlayerView hands out the implementation.
 */
package com.google.android.youtube.player;

/**
 * Only part of the library's player is declared: play, seekTo and release, among others, are
 * absent.
 */
public interface YouTubePlayer {

    void loadVideo(String videoId);

    void pause();

    boolean isPlaying();

    void setFullscreen(boolean fullscreen);

    void setOnFullscreenListener(OnFullscreenListener listener);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean fullscreen);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    /**
     * Only two reasons here; the library also has ones such as EMBEDDING_DISABLED.
     */
    enum ErrorReason {
        NOT_PLAYABLE,
        NETWORK_ERROR
    }
}
