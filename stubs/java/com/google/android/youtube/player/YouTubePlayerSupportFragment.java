/*
 * Stand-in for the YouTube Android Player API's support fragment (not served; a player is not
 * rebuilt here). It shows a plain view naming the video and its state, and answers the player
 * calls with the callbacks a real player gives, posted to the main thread.
 */
package com.google.android.youtube.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Player player = new Player();
    private YouTubePlayer.OnInitializedListener pendingListener;
    private TextView screen;
    private String status = "";
    private boolean started;

    /**
     * Answers onInitializationSuccess once the fragment has started.
     */
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        // The developer key is ignored and no service is contacted, so onInitializationFailure is
        // never called, unlike the library, where initialization can fail.
        pendingListener = listener;
        if (started) {
            answerInitialize();
        }
    }

    private void answerInitialize() {
        final YouTubePlayer.OnInitializedListener listener = pendingListener;
        pendingListener = null;
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInitializationSuccess(YouTubePlayerSupportFragment.this, player, false);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        screen = new TextView(getActivity());
        screen.setTextColor(0xFFFFFFFF);
        screen.setMinHeight((int) (getResources().getDisplayMetrics().widthPixels * 0.5625f));
        screen.setText(status);
        return screen;
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
        answerInitialize();
    }

    @Override
    public void onStop() {
        started = false;
        super.onStop();
    }

    private void show(String text) {
        status = text;
        if (screen != null) {
            screen.setText(text);
        }
    }

    private class Player implements YouTubePlayer {
        private PlaybackEventListener playbackListener;
        private PlayerStateChangeListener stateListener;
        private String videoId;

        @Override
        public void cueVideo(String videoId) {
            load(videoId);
        }

        @Override
        public void loadVideo(String videoId) {
            // Unlike the library's loadVideo, this does not start playback; it does the same as
            // cueVideo.
            load(videoId);
        }

        private void load(final String id) {
            videoId = id;
            show("Loading " + id);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (stateListener != null) {
                        // onLoading and onLoaded come back to back in one posted task with nothing
                        // actually loaded, where the library's player reports them as the video
                        // loads.
                        stateListener.onLoading();
                        show("Loaded " + id);
                        stateListener.onLoaded(id);
                    }
                }
            });
        }

        @Override
        public void play() {
            show("Playing " + videoId);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (stateListener != null) {
                        stateListener.onVideoStarted();
                    }
                    if (playbackListener != null) {
                        playbackListener.onPlaying();
                    }
                }
            });
        }

        @Override
        public void pause() {
            show("Paused " + videoId);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (playbackListener != null) {
                        playbackListener.onPaused();
                    }
                }
            });
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            playbackListener = listener;
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }

        @Override
        public void setShowFullscreenButton(boolean show) {
            // the stand-in has no full-screen button
        }
    }
}
