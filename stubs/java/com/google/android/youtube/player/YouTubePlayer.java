/*
 * Stand-in for the YouTube Android Player API (not served; a player, i.e. a renderer, is not
 * rebuilt here). Only the members the app calls.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

    interface Provider {
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
    }

    interface PlaybackEventListener {
        void onBuffering(boolean isBuffering);

        void onPaused();

        void onPlaying();

        void onSeekTo(int newPositionMillis);

        void onStopped();
    }

    interface PlayerStateChangeListener {
        void onAdStarted();

        void onError(ErrorReason reason);

        void onLoaded(String videoId);

        void onLoading();

        void onVideoEnded();

        void onVideoStarted();
    }

    enum ErrorReason {
        /**
         * The library's ErrorReason has more constants than these four.
         */
        BLOCKED_FOR_APP, EMBEDDING_DISABLED, USER_DECLINED_RESTRICTED_CONTENT, NOT_PLAYABLE
    }

    void cueVideo(String videoId);

    void loadVideo(String videoId);

    void pause();

    void play();

    void setPlaybackEventListener(PlaybackEventListener listener);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void setShowFullscreenButton(boolean show);
}
